/*
 * Backs an Android spinner with a Vector of LabeledChoice items, rendering each row from
 * row_spinner and recording the chosen index as selectedPosition, where -1 means none. As its own
 * OnItemSelectedListener it updates that index on each selection. As a Parcelable it saves the
 * index and the list so the adapter can be restored. Out-of-range positions never index the list:
 * getItem returns null, getItemId returns -1 and getLabel returns a placeholder.
 */
package app.hosts;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.LabeledChoice;

import com.mivilin.ignitionpro.android.R;

import java.util.List;
import java.util.Vector;

public class DomainSpinnerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, Parcelable {
    public static final Creator<DomainSpinnerAdapter> CREATOR = new Creator<DomainSpinnerAdapter>() {
        public DomainSpinnerAdapter createFromParcel(Parcel source) {
            return new DomainSpinnerAdapter(source);
        }

        public DomainSpinnerAdapter[] newArray(int size) {
            return new DomainSpinnerAdapter[size];
        }
    };
    private Vector<LabeledChoice> domains;
    private int selectedPosition;

    public DomainSpinnerAdapter() {
        this.domains = new Vector<>();
        this.selectedPosition = -1;
    }

    /**
     * Reads in the order writeToParcel writes: the selected index first, then the list.
     */
    private DomainSpinnerAdapter(Parcel in) {
        this.selectedPosition = in.readInt();
        this.domains = new Vector<>();
        in.readList(this.domains, null);
    }

    private boolean isValidPosition(int position) {
        return position < this.domains.size() && position >= 0;
    }

    /**
     * A null list is ignored; otherwise the items are copied into a new Vector, and
     * selectedPosition is left unchanged.
     */
    public void setDomains(List<LabeledChoice> domainList) {
        if (domainList != null) {
            this.domains = new Vector<>(domainList);
        }
    }

    /**
     * Uses each item's own selected flag rather than selectedPosition, and returns the first such
     * index or -1.
     */
    public int findSelectedPosition() {
        for (int i = 0; i < this.domains.size(); i++) {
            if (this.domains.elementAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return this.domains.size();
    }

    public View getDropDownView(int position, View view, ViewGroup container) {
        LayoutInflater li = LayoutInflater.from(container.getContext());
        if (view == null) {
            view = li.inflate(R.layout.row_spinner, null);
            // The white background is set only on a freshly inflated row.
            view.setBackgroundColor(container.getContext().getResources().getColor(R.color.solid_white));
        }
        // The arrow is visible (0) only on the row at selectedPosition; other rows get 4,
        // invisible, which keeps its space.
        TextView tv = (TextView) view.findViewById(R.id.spinnerRowText);
        ((ImageView) view.findViewById(R.id.spinnerArrow)).setVisibility(position == this.selectedPosition ? 0 : 4);
        tv.setText(getLabel(position));
        return view;
    }

    public long getItemId(int position) {
        if (!isValidPosition(position)) {
            return -1;
        }
        return (long) position;
    }

    public View getView(int position, View view, ViewGroup container) {
        LayoutInflater li = LayoutInflater.from(container.getContext());
        if (view == null) {
            view = li.inflate(R.layout.row_spinner, null);
        }
        TextView tv = (TextView) view.findViewById(R.id.spinnerRowText);
        tv.setPadding(10, 10, 10, 10);
        tv.setTextColor(view.getResources().getColor(R.color.solid_black));
        tv.setText(getLabel(position));
        return view;
    }

    public LabeledChoice getItem(int position) {
        if (!isValidPosition(position)) {
            return null;
        }
        return this.domains.elementAt(position);
    }

    public String getLabel(int position) {
        LabeledChoice item = getItem(position);
        if (item == null) {
            // Placeholder text for any invalid position, for example -1 before a selection is
            // made.
            return "Select domain";
        }
        return item.getValue();
    }

    /**
     * Stores the index as given; onNothingSelected leaves the last value in place.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        this.selectedPosition = position;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Exact, case-sensitive match on each item's value; returns the first hit or -1.
     */
    public int indexOfDomain(String domain) {
        int count = this.domains.size();
        for (int i = 0; i < count; i++) {
            if (this.domains.elementAt(i).getValue().equals(domain)) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Compares with -1 only, so any other value set through setSelectedPosition counts as a
     * selection.
     */
    public boolean hasSelection() {
        return this.selectedPosition != -1;
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.selectedPosition);
        dest.writeList(this.domains);
    }
}

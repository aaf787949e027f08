/*
 * Supplies domain rows to a spinner and records the chosen position by acting as the spinner's own
 * item-selected listener. Positions outside the list give a null domain, item id -1 and a "Select
 * domain" label, so rows render even with no data. The adapter is Parcelable: the selected
 * position and the domain list are written and read in the same order. setDomains replaces the
 * list without touching the selection.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilin.ignition.android.preference.Domain;
import com.mivilin.ignitionpro.android.R;

import java.util.List;
import java.util.Vector;

/**
 * Spinner adapter for domain selection that also tracks the selected position.
 */
public class DomainAdapter extends BaseAdapter implements Parcelable, AdapterView.OnItemSelectedListener {

    private Vector<Domain> domains;
    /**
     * -1 means no selection; hasSelection tests for exactly this value.
     */
    private int selectedPosition;
	 
	public DomainAdapter() {
		domains = new Vector<Domain>();
		selectedPosition=-1;
	}
	
	/**
	 * Must read the selected position first and then the list, matching writeToParcel.
	 */
	DomainAdapter(Parcel in) {
		this.selectedPosition = in.readInt();
		domains = new Vector<Domain>();
		in.readList(domains, null);
	}

    private boolean isValidPosition(int position) {
   		// Valid positions run from 0 to size-1; an empty list has none.
   		return (position < domains.size() && position >= 0);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    /**
     * @param name	Domain name to check
     * @return		Domain index for the name 
     */
    public int indexOfName(String name) {
    	// Uses an exact, case-sensitive equals and returns the first match, or -1.
    	int count = domains.size();
    	for( int i=0; i<count; i++ ) {
    		if( domains.elementAt(i).getName().equals(name) ) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setDomains(List<Domain> dlist) {
        // A null list leaves the current domains in place. Otherwise they are copied into a new
        // Vector, and selectedPosition stays as it was, even if it now points past the end.
        if( dlist != null ) {
            domains = new Vector<Domain>(dlist);
        }
    }

    public Domain getDomain(int position) {
        // Returns null for an out-of-range position instead of throwing.
        return !isValidPosition(position) ? null : domains.elementAt(position);
    }

    public boolean hasSelection() {
        return selectedPosition != -1;
    }

    /**
     * @return		Default domain index
     */
	public int indexOfDefault() {
    	// Returns the index of the first domain marked default, or -1 if none is.
    	for( int i=0; i<domains.size(); i++ ) {
    		if( domains.elementAt(i).isDefault() ) {
    			return i;
    		}
    	}
    	return -1;
	}

	public String getDomainName(int position) {
	    Domain d = getDomain(position);
	    // The placeholder covers invalid positions, including -1 from an empty or unselected
	    // state.
	    return d == null ? "Select domain" : d.getName();
	}

    /* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return domains.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ImageView arrow;

        // The white background is set only when the row is first inflated. Recycled rows keep it.
        if( convertView == null ) {
            convertView = inflater.inflate(R.layout.row_spinner, null);
            if (Build.VERSION.SDK_INT >= 11) {
                convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.solid_white));
            }
        }

        TextView tv = (TextView)convertView.findViewById(R.id.spinnerRowText);
        arrow = (ImageView)convertView.findViewById(R.id.spinnerArrow);

        // Only the selected row shows the arrow. INVISIBLE, rather than GONE, keeps the arrow's
        // space so the text lines up across rows.
        if( position == selectedPosition ) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.INVISIBLE);
        }

        tv.setText(getDomainName(position));
        return convertView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return getDomain(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
        // Uses the position as the id, or -1 outside the list.
        return !isValidPosition(position) ? -1 : position;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.row_spinner, null);
		}
        TextView tv = (TextView)convertView.findViewById(R.id.spinnerRowText);
        // Padding and text colour are applied on every call, so recycled views always get them
        // too.
        tv.setPadding(10, 10, 10, 10);
        tv.setTextColor(convertView.getResources().getColor(R.color.solid_black));
        tv.setText(getDomainName(position));

        return convertView;
	}

    /*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(selectedPosition);
		out.writeList(domains);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> adView, View view, int position, long id) {
	    // Keeps the adapter's selection in step with the spinner, which the drop-down arrow then
	    // reflects.
	    selectedPosition = position;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Builds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<DomainAdapter> CREATOR
		        = new DomainAdapterCreator();
}

/*
 * Feeds an expandable list of host alerts split by date into Today, Yesterday and Older groups,
 * placed behind an empty group 0 whose invisible header is sized by firstGroupHeight. regroup
 * sorts a list of alerts into the three date lists around local midnight and, when asked, records
 * the result as allAlerts, the unfiltered master list. setFilterText and clearFilter rerun
 * applyFilter, which regroups the subset of allAlerts whose description or event name contains the
 * filter, ignoring case. getChildView then highlights that match in each row.
 */
package app.hosts;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import app.controller.MainController;

public class HostAlertAdapter extends BaseExpandableListAdapter implements HeaderHeightListener {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("HostAlertAdapter");
    /**
     * Background colour for the filter highlight span; it is public and static, so it applies to
     * all instances.
     */
    public static int highlightColor = -256;
    ArrayList<HostAlert> todayAlerts = new ArrayList<>();
    ArrayList<HostAlert> yesterdayAlerts = new ArrayList<>();
    ArrayList<HostAlert> olderAlerts = new ArrayList<>();
    /**
     * Holds the same list objects as the three fields, so clearing or filling those fields updates
     * the groups, while reassigning a field would break this link. Index 0 is an extra empty list
     * for the hidden header.
     */
    ArrayList[] groups = {new ArrayList(), this.todayAlerts, this.yesterdayAlerts, this.olderAlerts};
    /**
     * Index 0 stays empty; entries 1 to 3 are replaced by updateGroupTitles with string resources
     * and dates.
     */
    String[] groupTitles = {"", "Today", "Yesterday", "Older"};
    private int firstGroupHeight = 0;
    /**
     * Unfiltered master list: null until regroup runs with rebuildAllAlerts true, and reset to
     * null by clearAlerts.
     */
    private ArrayList<HostAlert> allAlerts = null;
    private String filterText = "";

    public static class HostAlertViewHolder {
        TextView dateView;
        TextView descriptionView;
        TextView groupName;
        ImageView groupIndicator;
        boolean expanded;
        TextView typeView;
    }

    public HostAlertAdapter() {
        updateGroupTitles(new Date());
    }

    private void updateGroupTitles(Date earliestTodayDate) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MainController.getInstance().getApplicationContext());
        this.groupTitles[1] = MainController.getInstance().getStringResource(R.string.alerts_interval_group_today) + " - " + dateFormat.format(earliestTodayDate);
        // Yesterday's title shows the date one day, 86,400,000 ms, before the given midnight.
        this.groupTitles[2] = MainController.getInstance().getStringResource(R.string.alerts_interval_group_yesterday) + " - " + dateFormat.format(new Date(earliestTodayDate.getTime() - 86400000));
        this.groupTitles[3] = MainController.getInstance().getStringResource(R.string.alerts_interval_group_older);
    }

    public void clearAlerts() {
        this.todayAlerts.clear();
        this.yesterdayAlerts.clear();
        this.olderAlerts.clear();
        // With allAlerts null, applyFilter does nothing until regroup is called with
        // rebuildAllAlerts true.
        this.allAlerts = null;
        notifyDataSetChanged();
    }

    public void clearFilter() {
        this.filterText = "";
        applyFilter();
    }

    /**
     * Called through HeaderHeightListener; the refresh redraws group 0 at the new height.
     */
    public void setFirstGroupHeight(int height) {
        this.firstGroupHeight = height;
        notifyDataSetChanged();
    }

    public void applyFilter() {
        boolean descriptionContainsFilter;
        // A missing or empty master list leaves the groups as they are; an empty filter restores
        // all alerts.
        if (this.allAlerts != null && this.allAlerts.size() != 0) {
            if (TextUtils.isEmpty(this.filterText)) {
                regroup(this.allAlerts, false);
                return;
            }
            ArrayList<HostAlert> filteredAlerts = new ArrayList<>();
            Iterator it = this.allAlerts.iterator();
            while (it.hasNext()) {
                HostAlert alert = (HostAlert) it.next();
                if (alert.getDescription() != null) {
                    descriptionContainsFilter = alert.getDescription().toLowerCase().contains(this.filterText.toLowerCase());
                } else {
                    descriptionContainsFilter = false;
                }
                // The description is checked first, and the event name only if the description did
                // not match. Example: filter Disk matches an event named disk full even when the
                // description is null.
                if (!descriptionContainsFilter && alert.getEventName() != null && alert.getEventName().toLowerCase().contains(this.filterText.toLowerCase())) {
                    descriptionContainsFilter = true;
                }
                if (descriptionContainsFilter) {
                    filteredAlerts.add(alert);
                }
            }
            // Passing false keeps the master list intact, so each later filter starts again from
            // all alerts.
            regroup(filteredAlerts, false);
        }
    }

    /**
     * Builds a new list from the current, possibly filtered, groups in Today, Yesterday, Older
     * order.
     */
    public ArrayList<HostAlert> getAllAlerts() {
        ArrayList<HostAlert> allAlerts2 = new ArrayList<>();
        allAlerts2.addAll(this.todayAlerts);
        allAlerts2.addAll(this.yesterdayAlerts);
        allAlerts2.addAll(this.olderAlerts);
        return allAlerts2;
    }

    /**
     * Counts the alerts currently shown after any filter, not the master list.
     */
    public int getAlertCount() {
        return this.todayAlerts.size() + this.yesterdayAlerts.size() + this.olderAlerts.size();
    }

    public String getFilterText() {
        return this.filterText;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return this.groups[groupPosition].get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return ((HostAlert) getChild(groupPosition, childPosition)).getID();
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Without a parent no inflater can be obtained, so a warning is logged and null is
        // returned.
        if (parent == null) {
            log.warning("Alert listView doesn't exist!!!", FileLogger.ZONE_W);
            return null;
        }
        HostAlert alert = (HostAlert) getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService("layout_inflater");
        HostAlertViewHolder viewHolder = null;
        // A recycled row must carry the holder set here in its tag.
        if (view == null) {
            viewHolder = new HostAlertViewHolder();
            view = inflater.inflate(R.layout.row_host_alert, null);
            viewHolder.typeView = (TextView) view.findViewById(R.id.row_alert_type);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.row_alert_hostdesc);
            viewHolder.dateView = (TextView) view.findViewById(R.id.row_alert_date);
            view.setTag(viewHolder);
        } else {
            viewHolder = (HostAlertViewHolder) view.getTag();
        }
        String lowerFilter = this.filterText != null ? this.filterText.toLowerCase() : "";
        String eventName = alert.getEventName();
        CharSequence eventText = eventName;
        String lowerEventName = eventName != null ? eventName.toLowerCase() : "";
        // Only the first occurrence is highlighted, using the index found in the lowercased name
        // on the original text. Example: filter err in Disk Error highlights characters 5 to 8.
        if (!TextUtils.isEmpty(lowerFilter) && !TextUtils.isEmpty(eventText) && lowerEventName.contains(lowerFilter)) {
            int foundIndex = lowerEventName.indexOf(lowerFilter);
            Spannable newText = Spannable.Factory.getInstance().newSpannable(eventText);
            newText.setSpan(new BackgroundColorSpan(highlightColor), foundIndex, foundIndex + lowerFilter.length(), 33);
            eventText = newText;
        }
        viewHolder.typeView.setText(eventText);
        String description = alert.getDescription();
        CharSequence descriptionText = description;
        String lowerDescription = description != null ? description.toLowerCase() : "";
        if (!TextUtils.isEmpty(lowerFilter) && !TextUtils.isEmpty(descriptionText) && lowerDescription.contains(lowerFilter)) {
            int foundIndex2 = lowerDescription.indexOf(lowerFilter);
            Spannable newText2 = Spannable.Factory.getInstance().newSpannable(descriptionText);
            newText2.setSpan(new BackgroundColorSpan(highlightColor), foundIndex2, foundIndex2 + lowerFilter.length(), 33);
            descriptionText = newText2;
        }
        viewHolder.descriptionView.setText(descriptionText);
        // Groups 2 and 3 (Yesterday, Older) show the date; Today shows only the time.
        viewHolder.dateView.setText(groupPosition > 1 ? alert.getDateString() : alert.getTimeString());
        return view;
    }

    public int getChildrenCount(int groupPosition) {
        return this.groups[groupPosition].size();
    }

    public Object getGroup(int groupPosition) {
        return this.groups[groupPosition];
    }

    public int getGroupCount() {
        return this.groups.length;
    }

    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        HostAlertViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService("layout_inflater");
        if (view == null) {
            viewHolder = new HostAlertViewHolder();
            view = inflater.inflate(R.layout.row_host_alert_group, null);
            viewHolder.groupName = (TextView) view.findViewById(R.id.lbl_alert_group_name);
            viewHolder.groupIndicator = (ImageView) view.findViewById(R.id.img_alert_group_collapse_indicator);
            viewHolder.expanded = true;
            view.setTag(viewHolder);
        } else {
            viewHolder = (HostAlertViewHolder) view.getTag();
        }
        // Group 0 is invisible (4) and as tall as firstGroupHeight. Other groups are visible (0)
        // at full width, and a group with no children is shrunk to 1 pixel high.
        if (groupPosition == 0) {
            view.setLayoutParams(new AbsListView.LayoutParams(-1, this.firstGroupHeight));
            view.setVisibility(4);
        } else {
            if (getChildrenCount(groupPosition) > 0) {
                view.setLayoutParams(new AbsListView.LayoutParams(-1, (int) parent.getResources().getDimension(R.dimen.smallRowHeight)));
            } else {
                view.setLayoutParams(new AbsListView.LayoutParams(-1, 1));
            }
            view.setVisibility(0);
        }
        viewHolder.groupName.setText(this.groupTitles[groupPosition]);
        viewHolder.groupIndicator.setImageResource(isExpanded ? R.drawable.ic_expanded : R.drawable.ic_collapsed);
        return view;
    }

    /**
     * Child ids come from each alert's ID, and group ids come from positions.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void regroup(ArrayList<HostAlert> alerts, boolean rebuildAllAlerts) {
        this.todayAlerts.clear();
        this.yesterdayAlerts.clear();
        this.olderAlerts.clear();
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so cal holds today's
        // local midnight.
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        updateGroupTitles(cal.getTime());
        long today = cal.getTimeInMillis();
        long yesterday = today - 86400000;
        Iterator it = alerts.iterator();
        while (it.hasNext()) {
            HostAlert alert = (HostAlert) it.next();
            // Example: with today's midnight as T, an alert at T minus one hour is at least T -
            // 86,400,000 and goes to Yesterday; one at exactly T goes to Today.
            if (alert.getDate().getTime() >= today) {
                this.todayAlerts.add(alert);
            } else if (alert.getDate().getTime() >= yesterday) {
                this.yesterdayAlerts.add(alert);
            } else {
                this.olderAlerts.add(alert);
            }
        }
        // The master list is taken after grouping, so it holds exactly the alerts passed in,
        // reordered by group.
        if (rebuildAllAlerts) {
            this.allAlerts = getAllAlerts();
        }
        notifyDataSetChanged();
    }

    public void removeAlertById(long id) {
        boolean found = false;
        // Removes only the first alert with this ID, found by scanning each group in order.
        for (int i = 0; !found && i < this.groups.length; i++) {
            ArrayList group = this.groups[i];
            for (int j = 0; !found && j < group.size(); j++) {
                if (((HostAlert) group.get(j)).getID() == id) {
                    if (this.allAlerts != null) {
                        // List.remove(Object) drops the first element equal to this alert.
                        this.allAlerts.remove(group.get(j));
                    }
                    group.remove(j);
                    found = true;
                }
            }
        }
        if (!found) {
            log.error("Acknowledged host alert was not found in the list!", FileLogger.ZONE_X + FileLogger.DEBUG);
        } else {
            // allAlerts already lost the alert above; it stays the unfiltered master list, so
            // alerts hidden by an active filter are kept.
            notifyDataSetChanged();
        }
    }

    /**
     * text must be non-null; surrounding whitespace is trimmed before filtering.
     */
    public void setFilterText(String text) {
        this.filterText = text.trim();
        applyFilter();
    }
}

/*
 * Feeds an ExpandableListView with hosts grouped by their group id, and turns row clicks into host
 * actions for a HostSelectListener. The adapter keeps the full host list and rebuilds a filtered
 * list, the visible groups and the per-group child counts from it in applyFilter, which runs after
 * a search change or a host update. Row binding reads that filtered state, picks status icons
 * through an LRU drawable cache, and starts wake-on-LAN through the connection controller.
 * Progress animations go through a Handler on the creating thread's looper. Collapsed group ids
 * are stored in preferences, offset by the selected profile id, and the adapter state can be
 * written to a Parcel and read back.
 */
package app.hosts;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.errors.AppInfo;
import app.prefs.AppSettings;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Expandable list adapter for {@link Host} items, grouped by their host group.
 */
public class HostAdapter extends BaseExpandableListAdapter implements
        AlertActionListener, View.OnClickListener, Parcelable,
        ExpandableListView.OnChildClickListener, AdapterView.OnItemSelectedListener, HeaderHeightListener,
        AdapterView.OnItemClickListener {

    /**
     * Static, so one tag logger is shared by every adapter instance.
     */
    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("HostAdapter");

    /**
     * Host objects that are currently filtered by the search.
     */
    private List<Host> filteredHosts;
    /**
     * Host objects.
     * <p>
     * Keep all the hosts, truncation only on display, in order to be able to
     * filter.
     */
    private List<Host> hosts;

    /**
     * Groups currently shown; the first entry is a placeholder header.
     */
    private ArrayList<GroupItem> groups;
    /**
     * Number of filtered hosts per group id.
     */
    private HashMap<Integer, Integer> groupChildCounts = new HashMap<>();

    /**
     * Adapter name given by the creator; it is written to and read back from the Parcel.
     */
    private String name;
    private HostSelectListener actionListener;
    /**
     * Host id of the row whose operations panel is open, or null. getChildView compares it
     * ignoring case, so recycled rows show the panel only for that host.
     */
    private String selectedHostId;
    /**
     * Raw search text. applyFilter trims it in place, so it only holds the trimmed form after a
     * filter pass has run.
     */
    private String searchText = "";
    /**
     * Public and static, so changing it alters the highlight of every adapter's search matches
     * from the next bind on.
     */
    static public int highlightColor = Color.YELLOW;
    /**
     * Resource ids are looked up by name at runtime and are 0 when the name is missing;
     * showOperations, hideOperations and getChildView check for 0 before using operationsId and
     * innerLayoutId.
     */
    private int operationsId;
    private int innerLayoutId;
    private int wolIconId;
    private int detailsIconId;
    private int fileManageIconId;
    private int bgaContainerId;
    private int bgaIconId;
    private int bgaRedDotId;
    /**
     * Told about group expand and collapse after the adapter has handled the event itself.
     */
    private GroupToggleListener listener;
    /**
     * Refreshed by each full applyFilter pass from the remote control permission; it controls
     * whether the file manage and bga controls are shown.
     */
    private boolean proFeaturesEnabled = false;
    /**
     * When true, onGroupCollapsed and onGroupExpanded write the group's state into the
     * CollapsedGroupIDs preference.
     */
    private boolean persistCollapse = false;
    /**
     * Read by animationHandler; while false, queued progress drawables are not started.
     */
    private boolean active = true;
    /**
     * Keyed by drawable resource id. A cached Drawable instance is handed to every row that asks
     * for that id.
     */
    private LruCache<Integer, Drawable> iconCache;
    private Resources resources = null;
    /**
     * Cached label for the ungrouped group (id -1), together with labelTimestamp, the time it was
     * fetched.
     */
    private String ungroupedLabel = null;
    private long labelTimestamp = 0;
    /**
     * Height given to the invisible placeholder group at position 0, set through
     * setFirstGroupHeight.
     */
    private int groupHeaderHeight = 0;

    public HostAdapter(Activity parent, String adapterName) {
        super();

        name = adapterName;
        searchText = "";
        // Only hosts is wrapped as a synchronized list; filteredHosts, groups and groupChildCounts
        // are plain collections.
        hosts = Collections.synchronizedList(new ArrayList<Host>());
        filteredHosts = new ArrayList<>();

        // Needs the activity's resources and memory class; loadDrawable depends on both the cache
        // and the resources set here.
        initIconCache(parent);

        groups = new ArrayList<>();
        // Position 0 always holds a blank GroupItem (id 0, empty name) that getGroupView draws as
        // an invisible spacer.
        groups.add(new GroupItem());
        groupChildCounts = new HashMap<>();

        operationsId = parent.getResources().getIdentifier("hostOperations",
                "id", parent.getPackageName());
        innerLayoutId = parent.getResources().getIdentifier(
                "layoutHostList_inner", "id", parent.getPackageName());
        wolIconId = parent.getResources().getIdentifier("icon_wol_start", "id",
                parent.getPackageName());
        detailsIconId = parent.getResources().getIdentifier("icon_details",
                "id", parent.getPackageName());
        fileManageIconId = parent.getResources().getIdentifier(
                "icon_filemanage", "id", parent.getPackageName());
        bgaContainerId = parent.getResources().getIdentifier("bga_container", "id", parent.getPackageName());
        bgaIconId = parent.getResources().getIdentifier("icon_bga", "id", parent.getPackageName());
        bgaRedDotId = parent.getResources().getIdentifier("bga_reddot", "id", parent.getPackageName());

    }

    /**
     * Reads the fields in the same order writeToParcel writes them: name, searchText, hosts,
     * filteredHosts, groups. Changing one side without the other breaks restore. The icon cache is
     * built only when MainController already has a context; otherwise getChildView builds it on
     * first bind.
     */
    private HostAdapter(Parcel in) {
        name = in.readString();
        searchText = in.readString();
        hosts = Collections.synchronizedList(new ArrayList<Host>());
        filteredHosts = new ArrayList<>();
        groups = new ArrayList<>();

        in.readList(hosts, null);
        in.readList(filteredHosts, null);
        // addGroup runs here for each restored host before the written group list is read in
        // below.
        for (Host host : hosts) {
            addGroup(host.groupId, host.groupName);
        }

        if (MainController.getInstance().getContext() != null) {
            initIconCache(MainController.getInstance().getContext());
        }

        in.readTypedList(groups, GroupItem.CREATOR);
    }

    public static final Parcelable.Creator<HostAdapter> CREATOR = new Parcelable.Creator<HostAdapter>() {
        public HostAdapter createFromParcel(Parcel in) {
            return new HostAdapter(in);
        }

        public HostAdapter[] newArray(int size) {
            return new HostAdapter[size];
        }
    };

    /**
     * Used by hideOperations so the panel stays visible while the slide-out runs and only takes
     * the given visibility once the animation ends.
     */
    private Animation.AnimationListener createHideListener(final View v, final int visibility) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(visibility);
            }
        };
    }

    /**
     * Maps hostStatus to an icon resource. In demo mode only status 1 gets the online icon and all
     * others the offline one. Otherwise 1 is online, 4 is in session, 2, 3, 5 and 99 get the
     * expired icon, and any other value, including 0, gets the offline icon. For example, status 3
     * yields R.drawable.ic_expired.
     */
    public static int statusIconFor(Host h) {

        if (AppInfo.isDemoMode()) {
            switch (h.hostStatus) {
                case 1:
                    return R.drawable.ic_online;
                default:
                    return R.drawable.ic_offline;
            }
        } else {
            h.isFreeProduct();
            switch (h.hostStatus) {
                case 1:
                    return R.drawable.ic_online;

                case 2:
                case 3:
                case 5:
                case 99:
                    return R.drawable.ic_expired;

                case 4:
                    // in session
                    return R.drawable.ic_insession_animated_vector;

                default:
                    return R.drawable.ic_offline;
            }
        }
    }

    /**
     * A group row's id and display name. Its Parcelable form is the id followed by the name, and
     * the adapter restores it with readTypedList through CREATOR.
     */
    public static class GroupItem implements Parcelable {

        public int groupId;
        public String groupName;

        private GroupItem() {
            this.groupId = 0;
            this.groupName = "";
        }

        private GroupItem(int groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
        }

        /**
         * Equality uses groupId alone, so groups.contains in addGroup treats two items with the
         * same id and different names as one group.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof GroupItem) {
                GroupItem group = (GroupItem) o;
                if (group.groupId == this.groupId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.groupId);
            dest.writeString(this.groupName);
        }

        private GroupItem(Parcel in) {
            this.groupId = in.readInt();
            this.groupName = in.readString();
        }

        public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() {
            public GroupItem createFromParcel(Parcel in) {
                return new GroupItem(in);
            }

            public GroupItem[] newArray(int size) {
                return new GroupItem[size];
            }
        };
    }

    /**
     * Removes the id from the stored collapsed set and writes the set back only when it was there,
     * so nothing is written when nothing changed.
     */
    private void expandGroup(int groupId) {
        HashSet<Integer> collapsed = loadCollapsedGroups();
        if (collapsed.remove(groupId)) {
            saveCollapsedGroups(collapsed);
        }
    }

    /**
     * A host without a description is rejected by putHost as well as a null host.
     */
    private boolean isInvalidHost(Host host) {
        return (host == null || host.hostDescription == null);
    }

    /**
     * Adds the id to the stored collapsed set and writes it back only when it was not already
     * present.
     */
    private void collapseGroup(int groupId) {
        HashSet<Integer> collapsed = loadCollapsedGroups();

        if (collapsed.add(groupId)) {
            saveCollapsedGroups(collapsed);
        }
    }

    /**
     * Each id is stored with the selected profile id added to it, separated by semicolons, and
     * loadCollapsedGroups subtracts it again. With profile 7 and collapsed groups 12 and 30, the
     * preference becomes "19;37;".
     */
    private void saveCollapsedGroups(HashSet<Integer> collapsed) {
        Long profileId = (Long) AppSettings.getInstance().getValue("SelectedProfile");

        StringBuilder sb = new StringBuilder();
        for (int id : collapsed) {
            sb.append(id + profileId);
            sb.append(";");
        }

        MainController.getInstance().setPreference("CollapsedGroupIDs", sb.toString());
    }

    /**
     * Starts a wake-on-LAN for the host in the view's tag and returns true only when the wake
     * command was accepted. It returns false without doing anything when there is no host, the
     * host is not WOL ready, its status is not 0, there is no controller, or the controller
     * already reports it as wakeable.
     */
    private boolean triggerWol(View v) {
        Host host = (Host) v.getTag();
        MainController c = MainController.getInstance();

        SiteConnectionController cc = c.getConnectionController(false);
        if (host == null || !host.isWOLReady() || host.hostStatus != 0 ||
                cc == null || cc.isHostWakeable(host)) {
            // do nothing without a controller, without WOL readiness, unless offline, or while another wol is running
            return false;
        }

        // Disabled before the icon lookup, so a second tap can't send another wake while this one
        // is being set up; the view stays disabled on every later path.
        v.setEnabled(false);

        ImageView statusIcon = null;

        // if views were recycled, look up the status icon of the enclosing row
        if (v.getId() == R.id.statusIcon) {
            statusIcon = (ImageView) v;
        }
        // Walks at most three ancestor levels, searching each ViewGroup for the row's status icon.
        // A parent that is not a ViewGroup is not searched.
        if (statusIcon == null) {
            ViewParent parent = v.getParent();
            int i = 0;
            do {
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) parent;
                    statusIcon = vg.findViewById(R.id.statusIcon);
                    if (statusIcon == null) {
                        parent = parent.getParent();
                    }
                }
                i++;
            } while (parent != null && statusIcon == null && i < 3);
        }

        if (statusIcon != null) {
            // Resets the host's WOL command time difference to 0 before the wake command is sent.
            host.setWOLCommandTimeDiff(0L);
            int result = cc.wakeUpHost(host.getHostId());
            // Result codes 0 and 4 count as accepted. Any other code is logged in decimal and hex,
            // marks the host as neither wolable nor WOL ready, and redraws the list.
            if (result == 0 || result == 4) {
                // Starts the controller's status check with this adapter as the second argument,
                // then swaps in the progress drawable and tints it.
                cc.checkWolStatus(host, this);
                statusIcon.setImageResource(R.drawable.wake_on_lan_progress);
                statusIcon.setColorFilter(ContextCompat.getColor(statusIcon.getContext(), R.color.lmiBlueDarker), PorterDuff.Mode.MULTIPLY);
                // The start of the progress animation is queued to animationHandler instead of run
                // here, so it is skipped while the adapter is inactive.
                Message.obtain(animationHandler, 0, statusIcon.getDrawable()).sendToTarget();
                return true;
            } else {
                LOG.error(String.format("WOL error: %d (0x%X) ", result, result), FileLogger.ZONE_W + FileLogger.DEBUG);
                host.setWolable(false);
                host.setWOLReady(false);
                notifyDataSetChanged();
            }
        }
        return false;
    }

    /**
     * Only hosts with a status other than 1 or 4 are handed to the controller's WOL status check,
     * and only when a controller exists.
     */
    private void checkWolState(Host host) {
        if (host.hostStatus != 1 && host.hostStatus != 4) {
            SiteConnectionController cc = MainController.getInstance().getConnectionController(false);
            if (cc != null) {
                cc.checkWolStatus(host, this);
            }
        }
    }

    /**
     * Toggles the row's operations panel. A hidden panel is shown, slid in when animate is set,
     * and its host becomes the selected one. A visible panel is hidden and the selection cleared,
     * so tapping the same row twice closes it.
     */
    private void showOperations(View v, Host host, boolean animate) {
        if (operationsId != 0) {
            View opView = v.findViewById(operationsId);
            if (opView != null) {
                if (opView.getVisibility() != View.VISIBLE) {
                    opView.setVisibility(View.VISIBLE);
                    if (animate) {
                        Animation anim = AnimationUtils.loadAnimation(opView.getContext(), R.anim.slide_in_left);
                        opView.startAnimation(anim);
                    }
                    selectedHostId = host.hostId;
                } else {
                    hideOperations(v, animate);
                    selectedHostId = null;
                }
            }
        }
    }

    /**
     * Does nothing if the panel is already GONE. With animate, the slide-out runs and
     * createHideListener sets GONE when it ends.
     */
    private void hideOperations(View v, boolean animate) {
        if (operationsId != 0) {
            View opView = v.findViewById(operationsId);
            if (opView != null && opView.getVisibility() != View.GONE) {
                if (animate) {
                    Animation anim = AnimationUtils.loadAnimation(opView.getContext(), R.anim.slide_out_right);
                    anim.setAnimationListener(createHideListener(opView, View.GONE));
                    opView.startAnimation(anim);
                } else {
                    opView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds filteredHosts, groups and groupChildCounts from hosts, then redraws. An empty host
     * list, or a list of one host in group -4, -3 or -2, returns early and leaves the previous
     * filtered state and groups untouched.
     */
    public void applyFilter() {

        if (hosts.size() == 0) {
            return;
        }

        if (hosts.size() == 1) {
            Host host = hosts.get(0);
            if (host.groupId == -4 ||
                    host.groupId == -3 ||
                    host.groupId == -2) {
                return;
            }
        }

        filteredHosts.clear();
        groups.clear();
        groupChildCounts.clear();
        // The placeholder has to be re-added first after the clear so real groups start at
        // position 1.
        groups.add(new GroupItem());

        searchText = searchText.trim();

        // The preference value is unboxed directly. When it is false, hosts with status 0 are left
        // out even if they match the search.
        boolean showOffline = (boolean) MainController.getInstance().getPreference("shouldShowOfflineComputer");

        // A host matches when the search is empty, or when its description or group name contains
        // the search text, compared in lower case. Hosts pass through in list order, so groups
        // appear in the order their first matching host is met. Example: with search "lab", a host
        // described "Lab-PC" in group 5 and a host "Home" in group "Lab room" both match.
        for (Host host : hosts) {
            boolean showHost = searchText.length() == 0;
            if (!showHost && host.hostDescription != null) {
                showHost = host.hostDescription.toLowerCase()
                        .contains(searchText.toLowerCase());
            }
            if (!showHost && host.groupName != null) {
                showHost = host.groupName.toLowerCase()
                        .contains(searchText.toLowerCase());
            }
            if (showHost) {
                showHost = showOffline || host.getHostStatus() != 0;
            }
            if (showHost) {
                filteredHosts.add(host);
                addGroup(host.groupId, host.groupName);

                // Counts matches per group id. Two matching hosts in group 5 and one in group 9
                // give {5=2, 9=1}; the placeholder has no entry, so getChildrenCount reports 0 for
                // it.
                Integer count = groupChildCounts.get(host.groupId);
                groupChildCounts.put(host.groupId,
                        (count == null) ? 1 : ++count);

            }
        }

        proFeaturesEnabled = MainController.hasRemoteControlPermission();

        this.notifyDataSetChanged();
    }

    /**
     * Scans filteredHosts in order and returns the host that is the childPosition-th one, counting
     * from 0, with the group's id. It returns null when the group has fewer matching hosts. Each
     * call is a linear scan of the filtered list.
     */
    public Host getChild(int groupPosition, int childPosition) {
        Host host = null;
        int id = this.getGroup(groupPosition).groupId;

        int i = -1;
        for (Host amRhHost : filteredHosts) {
            if (amRhHost.groupId == id) {
                i++;
                if (i == childPosition) {
                    host = amRhHost;
                    break;
                }
            }
        }

        return host;
    }

    /**
     * Goes to the cache first, then to loadDrawable, and starts the drawable when it is
     * Animatable. Because cached instances are shared, starting one starts it for every row
     * showing that icon.
     */
    public Drawable getAnimatedDrawable(int resId) {

        Integer key = resId;
        Drawable d = iconCache.get(key);

        if (d == null) {
            d = loadDrawable(resId);
        }
        if (d instanceof Animatable) {
            ((Animatable) d).start();
        }

        return d;
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Searches the full host list, not the filtered one, and returns the first host whose id
     * matches, or null.
     */
    public Host findHost(long hostId) {
        Host res = null;

        for (Host h : hosts) {
            if (h.getHostId() == hostId) {
                res = h;
                break;
            }
        }

        return res;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Inverse of saveCollapsedGroups: each non-empty, semicolon-separated entry is parsed and the
     * selected profile id subtracted. Entries that are not valid int numbers are skipped, so a
     * damaged preference yields a smaller set rather than an error. With profile 7, "19;37;" gives
     * {12, 30}.
     */
    public HashSet<Integer> loadCollapsedGroups() {
        HashSet<Integer> alreadyCollapsed = new HashSet<>();
        Long profileId = (Long) AppSettings.getInstance().getValue("SelectedProfile");
        String ids = (String) MainController.getInstance().getPreference("CollapsedGroupIDs");
        if (ids != null) {
            for (String value : ids.split(";")) {
                if (value != null && !value.isEmpty()) {
                    try {
                        alreadyCollapsed.add((int) (Integer.valueOf(value) - profileId));
                    } catch (NumberFormatException ex) {
                        // ignore wrong data in the column
                    }
                }
            }
        }

        return alreadyCollapsed;
    }

    public String getSelectedHostId() {
        return selectedHostId;
    }

    /**
     * True when any host in the full list, filtered or not, has status 5.
     */
    public boolean hasExpiredHost() {
        for (Host h : hosts) {
            if (h.hostStatus == 5) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null context leaves both the resources and the cache unchanged. Later calls refresh the
     * cached Resources but keep an existing cache, so the size is fixed by the first successful
     * call.
     */
    public final void initIconCache(Context context) {
        if (context == null) {
            return;
        }
        // Cache the resources object and size the icon cache from the device memory class
        resources = context.getResources();
        int cacheSize = 0;

        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();

        // get cache size to about one eighth the per proc app max memory size
        cacheSize = 1024 * 1024 * memoryClass / 8;

        if (iconCache == null) {
            iconCache = new LruCache<Integer, Drawable>(cacheSize) {
                @Override
                protected int sizeOf(Integer key, Drawable value) {
                    return 1;
                }

                @Override
                protected void entryRemoved(boolean evicted, Integer key, Drawable oldValue, Drawable newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                }
            };
        }
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void onAlertAcknowledged(long hostId) {
        notifyDataSetChanged();
    }

    /**
     * Stores the height used for the placeholder row at group position 0 and redraws so the new
     * height takes effect.
     */
    @Override
    public void setFirstGroupHeight(int height) {
        groupHeaderHeight = height;
        notifyDataSetChanged();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the host id as the child id, which hasStableIds relies on.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getHostId();
    }

    /**
     * Binds one host row: it reuses or inflates the row, sets the state and listeners of each
     * action icon from the host's status and product flags, then the status icon, label with
     * search highlight, text colours, operations panel and trailing divider. Any exception during
     * binding is logged and the row is returned as bound so far.
     */
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;
        Host host = getChild(groupPosition, childPosition);

        // A missing controller or any failure while asking it leaves wolPending false; the error
        // is only logged.
        SiteConnectionController cc = MainController.getInstance().getConnectionController(false);
        boolean wolPending = false;
        try {
            wolPending = cc.isHostWakeable(host);
        } catch (Exception e) {
            LOG.error("Can't get the WOL state of host ! Host: " + host.hostId + " - " + host.hostDescription, FileLogger.ZONE_W + FileLogger.DEBUG);
        }

        LayoutInflater layoutInflater;

        layoutInflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            // A new row gets a ViewHolder of looked-up child views stored as its tag, and recycled
            // rows read it back. A view id of 0 from a missing resource name makes that holder
            // field null and the related block below is skipped.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                rowView = layoutInflater.inflate(R.layout.row_hostlist, null);

                if (innerLayoutId != 0) {
                    viewHolder.rowContainer = (LinearLayout) rowView
                            .findViewById(innerLayoutId);
                }

                viewHolder.statusIcon = (ImageView) rowView
                        .findViewById(R.id.statusIcon);

                viewHolder.hostnameLabel = (TextView) rowView
                        .findViewById(R.id.hostnameLabel);
                viewHolder.statusLabel = (TextView) rowView.findViewById(R.id.hostStatusLabel);

                viewHolder.remoteControlIcon = rowView
                        .findViewById(R.id.icon_remotecontroll);

                viewHolder.fileManageIcon = rowView.findViewById(fileManageIconId);
                viewHolder.bgaContainer = rowView.findViewById(bgaContainerId);
                viewHolder.bgaIcon = rowView.findViewById(bgaIconId);
                viewHolder.bgaRedDot = rowView.findViewById(bgaRedDotId);

                viewHolder.wolIcon = (ImageView) rowView
                        .findViewById(wolIconId);

                viewHolder.detailsIcon = (ImageView) rowView
                        .findViewById(detailsIconId);

                viewHolder.divider = rowView.findViewById(R.id.divider_for_last_row);
                viewHolder.isGroupRow = false;
                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            if (viewHolder.rowContainer != null) {
                // The row container carries the host so onChildClick and onItemClick can recover
                // it from the clicked row.
                viewHolder.rowContainer.setTag(host);
            }

            if (viewHolder.wolIcon != null) {
                // The WOL icon shows only for status 0 hosts that are WOL ready, and is disabled
                // while a wake is pending. The tag and listener are set only when it is enabled.
                if (host.hostStatus == 0 && host.isWOLReady()) {
                    viewHolder.wolIcon.setVisibility(View.VISIBLE);
                    viewHolder.wolIcon.setEnabled(!wolPending);
                    if (viewHolder.wolIcon.isEnabled()) {
                        viewHolder.wolIcon.setTag(host);
                        viewHolder.wolIcon
                                .setOnClickListener(this);
                    }
                } else {
                    viewHolder.wolIcon.setVisibility(View.GONE);
                }
            }

            if (viewHolder.detailsIcon != null) {
                // The details icon is disabled for status 5 and tagged with the host otherwise.
                viewHolder.detailsIcon.setEnabled(host.hostStatus != 5);
                if (viewHolder.detailsIcon.isEnabled()) {
                    viewHolder.detailsIcon.setTag(host);
                    viewHolder.detailsIcon
                            .setOnClickListener(this);
                }
            }

            if (viewHolder.remoteControlIcon != null) {
                // In demo mode the remote control icon only receives its tag and listener; its
                // visibility and enabled state are left as they are.
                if (AppInfo.isDemoMode()) {

                    viewHolder.remoteControlIcon.setTag(host);
                    viewHolder.remoteControlIcon
                            .setOnClickListener(this);
                } else {

                    viewHolder.remoteControlIcon.setVisibility(View.VISIBLE);

                    // Outside demo mode, statuses 4 and 1 enable the remote control icon and wire
                    // it to onClick; every other status disables it.
                    switch (host.hostStatus) {
                        case 4:
                        case 1: {
                            viewHolder.remoteControlIcon.setEnabled(true);
                            viewHolder.remoteControlIcon.setTag(host);
                            viewHolder.remoteControlIcon
                                    .setOnClickListener(this);

                            break;
                        }

                        default: {
                            viewHolder.remoteControlIcon.setEnabled(false);
                        }
                    }
                }
            }

            if (viewHolder.fileManageIcon != null) {
                // File management is shown only for non-Linux hosts when pro features are enabled.
                // A free-product host keeps it visible but disabled.
                if (!host.isLinux() && proFeaturesEnabled) {
                    viewHolder.fileManageIcon.setVisibility(View.VISIBLE);

                    if (host.isFreeProduct()) {
                        viewHolder.fileManageIcon.setEnabled(false);
                    } else {

                        switch (host.hostStatus) {
                            case 1:
                            case 4:
                                // This repeats the outer isLinux test, so for statuses 1 and 4 the
                                // break is always reached; every other status falls to default and
                                // disables the icon.
                                if (!host.isLinux()) {
                                    viewHolder.fileManageIcon.setEnabled(true);
                                    viewHolder.fileManageIcon.setTag(host);
                                    viewHolder.fileManageIcon.setOnClickListener(this);
                                    break;
                                }
                            default:
                                viewHolder.fileManageIcon.setEnabled(false);
                        }
                    }
                } else {
                    viewHolder.fileManageIcon.setVisibility(View.GONE);
                }
            }

            if (viewHolder.bgaContainer != null) {
                // The bga controls are hidden for Linux or Mac hosts or when pro features are off,
                // and otherwise follow the same free-product and status 1/4 rules as file
                // management.
                if (host.isLinux() || host.isMac() || !proFeaturesEnabled) {
                    viewHolder.bgaContainer.setVisibility(View.GONE);
                } else {
                    viewHolder.bgaContainer.setVisibility(View.VISIBLE);
                    if (host.isFreeProduct()) {
                        viewHolder.bgaIcon.setEnabled(false);
                        viewHolder.bgaRedDot.setVisibility(View.GONE);
                    } else {
                        switch (host.hostStatus) {
                            case 1:
                            case 4:
                                viewHolder.bgaIcon.setEnabled(true);
                                viewHolder.bgaIcon.setTag(host);
                                viewHolder.bgaIcon.setOnClickListener(this);

                                // The red dot stays hidden once bgaUsed2 is set, and also when the
                                // preference is missing, because the fallback is true. onClick
                                // sets it on the first bga tap.
                                if ((boolean) MainController.getInstance().getPreferenceOr("bgaUsed2", true)) {
                                    viewHolder.bgaRedDot.setVisibility(View.GONE);
                                } else {
                                    viewHolder.bgaRedDot.setTag(host);
                                    viewHolder.bgaRedDot.setVisibility(View.VISIBLE);
                                    viewHolder.bgaRedDot.setOnClickListener(this);
                                }
                                break;
                            default:
                                viewHolder.bgaIcon.setEnabled(false);
                                viewHolder.bgaRedDot.setVisibility(View.GONE);

                        }
                    }
                }
            }

            // Covers adapters restored from a Parcel before any context was available.
            if (iconCache == null) {
                initIconCache(parent.getContext());
            }

            if (viewHolder.statusIcon != null) {
                viewHolder.statusIcon.setImageDrawable(getAnimatedDrawable(statusIconFor(host)));
                viewHolder.statusIcon.clearColorFilter();
            }

            CharSequence label = host.hostDescription;
            CharSequence status = host.hostStatusString;

            // For statuses 1 and 4 the host is registered with the controller through setWolHost.
            // For an offline, WOL-ready host the status icon is replaced with the wolable icon, or
            // with the tinted progress animation while a wake is pending.
            switch (host.hostStatus) {
                case 1:
                case 4:
                    if (cc != null) {
                        cc.setWolHost(host);
                    }
                    break;
                default:
                    if (host.isWOLReady() && host.hostStatus == 0) {

                        if (!wolPending) {
                            viewHolder.statusIcon.setImageDrawable(getAnimatedDrawable(R.drawable.ic_wolable));
                            viewHolder.statusIcon.clearColorFilter();
                        } else {
                            viewHolder.statusIcon.setImageResource(R.drawable.wake_on_lan_progress);
                            viewHolder.statusIcon.setColorFilter(ContextCompat.getColor(viewHolder.statusIcon.getContext(), R.color.lmiBlueDarker), PorterDuff.Mode.MULTIPLY);
                            Message.obtain(animationHandler, 0, viewHolder.statusIcon.getDrawable()).sendToTarget();
                        }
                    }
            }

            // Only the first match in the lower-cased description is highlighted. The span is
            // placed on the original label, so the offsets assume lower-casing keeps the length.
            // Example: search "pc" in "Lab-PC" gives pos 4 and a span over positions 4 to 6.
            String hostDescriptionString = "";
            if (label != null) {
                hostDescriptionString = host.hostDescription.toLowerCase();
            }
            String searchedString = "";
            if (searchText != null) {
                searchedString = searchText.toLowerCase();
            }
            if (!TextUtils.isEmpty(searchedString) && !TextUtils.isEmpty(hostDescriptionString) && hostDescriptionString.contains(searchedString)) {
                int pos = hostDescriptionString.indexOf(searchedString);
                Spannable spanText = (Spannable) Spannable.Factory.getInstance().newSpannable(label);
                spanText.setSpan(new BackgroundColorSpan(highlightColor), pos, pos + searchedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                label = spanText;
            }

            viewHolder.hostnameLabel.setText(label);

            if (viewHolder.statusLabel != null) {
                viewHolder.statusLabel.setText(status);
            }

            // Names and statuses of hosts with status 1 or 4 are black; all others are medium
            // gray.
            switch (host.hostStatus) {
                case 1:
                case 4:
                    viewHolder.hostnameLabel.setTextColor(parent.getResources().getColor(R.color.lmiBlack, null));
                    if (viewHolder.statusLabel != null) {
                        viewHolder.statusLabel.setTextColor(parent.getResources().getColor(R.color.lmiBlack, null));
                    }
                    break;
                default:
                    viewHolder.hostnameLabel.setTextColor(parent.getResources().getColor(R.color.lmiMediumGray, null));
                    if (viewHolder.statusLabel != null) {
                        viewHolder.statusLabel.setTextColor(parent.getResources().getColor(R.color.lmiMediumGray, null));
                    }
                    break;
            }

            // The panel visibility is reset on every bind, without animation, so a recycled row
            // does not keep the panel of the host it showed before.
            if (operationsId != 0) {
                View opView = rowView.findViewById(operationsId);

                if (opView != null) {
                    if (selectedHostId != null && selectedHostId.equalsIgnoreCase(host.hostId)) {
                        opView.setVisibility(View.VISIBLE);
                    } else {
                        opView.setVisibility(View.GONE);
                    }
                }
            }

            if (viewHolder.divider != null) {
                // Only the last child of the last group shows the bottom divider.
                boolean showDivider = isLastChild && (groupPosition == getGroupCount() - 1);
                viewHolder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            LOG.errorWithThrowable("Exception caught in HostAdapter.getView()!", e, FileLogger.ZONE_W);
        }

        return rowView;
    }

    /**
     * Looks up the count built by applyFilter for the group's id, and gives 0 for ids with no
     * entry, such as the placeholder.
     */
    public int getChildrenCount(int groupPosition) {
        Integer count = groupChildCounts.get(this.getGroup(groupPosition).groupId);
        if (count != null) {
            return count;
        }
        return 0;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Any lookup failure, including a position outside the list, returns -1 instead of throwing.
     */
    @Override
    public long getGroupId(int groupPosition) {
        long returnGroupID;
        try {
            GroupItem item = groups.get(groupPosition);
            returnGroupID = item != null ? item.groupId : -1;
        } catch (Exception nre) {
            returnGroupID = -1;
        }
        return returnGroupID;
    }

    /**
     * Binds a group header. Position 0 is the invisible placeholder sized to groupHeaderHeight;
     * every other group gets the small row height from resources, the group name with the first
     * search match highlighted, and an indicator for its expanded state.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;

        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = layoutInflater.inflate(R.layout.row_hostlist_group, null);
            viewHolder.groupNameView = (TextView) rowView.findViewById(R.id.lbl_host_group_name);
            viewHolder.groupIndicator = (ImageView) rowView
                    .findViewById(R.id.img_host_group_collapse_indicator);
            viewHolder.divider = null;
            viewHolder.isGroupRow = true;
            viewHolder.groupSeparator = rowView.findViewById(R.id.groupHeaderBottomSeparator);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        GroupItem group = getGroup(groupPosition);

        if (groupPosition == 0) {
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, groupHeaderHeight));
            rowView.setVisibility(View.INVISIBLE);
        } else {
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)parent.getResources().getDimension(R.dimen.smallRowHeight)));
            rowView.setVisibility(View.VISIBLE);
        }

        // Unlike applyFilter, this reads searchText as stored, so the highlight uses the text as
        // the user typed it when no filter pass has trimmed it yet.
        if (searchText != null && !searchText.isEmpty() && group.groupName != null && group.groupName.toLowerCase().contains(searchText.toLowerCase())) {
            int pos = group.groupName.toLowerCase().indexOf(searchText.toLowerCase());
            Spannable spanText = (Spannable) Spannable.Factory.getInstance().newSpannable(group.groupName);
            spanText.setSpan(new BackgroundColorSpan(highlightColor), pos, pos + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.groupNameView.setText(spanText);
        } else {
            viewHolder.groupNameView.setText(group.groupName);
        }

        viewHolder.groupIndicator.setImageResource(isExpanded ? R.drawable.ic_expanded : R.drawable.ic_collapsed);

        if (viewHolder.groupSeparator != null) {
            // The bottom separator appears only on the last group while that group is collapsed,
            // since otherwise its last child draws the divider.
            boolean showDivider = !isExpanded && (groupPosition == getGroupCount() - 1);
            viewHolder.groupSeparator.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // N.B. this must be true for expandablelistview's group state data
        // binding by Id to actually work.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Empty means no host passed the current filter, even when the full host list has entries.
     */
    @Override
    public boolean isEmpty() {
        return filteredHosts.isEmpty();
    }

    /**
     * Sets the host's status to 1, then redraws because updateHostStatus itself does not notify.
     */
    @Override
    public void onAlertRemoved(long hostId) {
        updateHostStatus(hostId, 1);
        notifyDataSetChanged();
    }


    /**
     * Needs initIconCache to have run, since it reads both iconCache and resources. Only non-null
     * drawables are stored.
     */
    public Drawable loadDrawable(int resId) {
        Integer key = resId;
        Drawable result = iconCache.get(key);
        if (result == null) {
            result = resources.getDrawable(resId, null);

            if (result != null) {
                iconCache.put(key, result);
            }
        }
        return result;
    }

    /**
     * Finds the clicked row's host from the holder's status icon tag, then the row container tag,
     * then the remote control tag. Outside demo mode it toggles that row's operations panel and
     * hides the others; in demo mode a status 1 host goes straight to action 4. It returns false,
     * so the list still handles the click, and exceptions go to CrashReporter.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

        try {
            LOG.debug("onChildClick() View: " + v + " Id: " + v.getId() + " " + id + " Adapter: " + parent + " Pos: " + groupPosition + " / " + childPosition, FileLogger.ZONE_W + FileLogger.ZONE_X);
            ViewHolder vh = (ViewHolder) v.getTag();
            Host h = null;

            if (vh.statusIcon != null) {
                h = (Host) vh.statusIcon.getTag();
            }
            if (h == null && vh.rowContainer != null) {
                h = (Host) vh.rowContainer.getTag();
            }
            if (h == null && vh.remoteControlIcon != null) {
                h = (Host) vh.remoteControlIcon.getTag();
            }

            if (!AppInfo.isDemoMode()) {
                updateOperationsVisibility(parent, v, h, true);
            } else if (h != null) {
                if (h.hostStatus == 1 && actionListener != null) {
                    actionListener.onHostSelected2(4, h);
                }
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }

        return false;
    }

    /**
     * Dispatches on the clicked view's id. Details sends action 2, file manage 3, remote control 4
     * and both bga views 6, each with the host from the view's tag. File manage, remote control
     * and bga go on only for hosts with status 1 or 4 and a set listener.
     */
    @Override
    public void onClick(View v) {
        LOG.trace("OnClick(View: " + v + ") Id: " + v.getId(), FileLogger.ZONE_W + FileLogger.ZONE_X);

        if (v.getId() == detailsIconId) {
            if (actionListener == null) {
                return;
            }
            actionListener.onHostSelected2(2, (Host) v.getTag());
        } else if (v.getId() == fileManageIconId) {
            // A file manage tap first tries a wake-on-LAN and stops when one was started; remote
            // control and bga do this only in offline mode.
            if (triggerWol(v)) {
                return;
            }

            Host h = (Host) v.getTag();
            if (h == null) {
                return;
            }
            switch (h.hostStatus) {
                case 1:
                case 4:
                    break;
                default:
                    return;
            }

            if (actionListener == null) {
                return;
            }
            actionListener.onHostSelected2(3, (Host) v.getTag());
        } else if (v.getId() == R.id.icon_remotecontroll) {
            if (AppInfo.isOfflineMode() && triggerWol(v)) {
                return;
            }

            Host h = (Host) v.getTag();
            if (h == null) {
                return;
            }
            switch (h.hostStatus) {
                case 1:
                case 4:
                    break;
                default:
                    return;
            }

            if (actionListener == null) {
                return;
            }
            actionListener.onHostSelected2(4, (Host) v.getTag());
        } else if (v.getId() == bgaIconId || v.getId() == bgaRedDotId) {
            if (AppInfo.isOfflineMode() && triggerWol(v)) {
                return;
            }

            // The red dot is hidden for good by this preference, and right away by making the
            // tapped dot invisible.
            MainController.getInstance().setPreference("bgaUsed2", true);
            if (v.getId() == bgaRedDotId) {
                v.setVisibility(View.INVISIBLE);
            }

            Host h = (Host) v.getTag();
            if (h == null) {
                return;
            }
            switch (h.hostStatus) {
                case 1:
                case 4:
                    break;
                default:
                    return;
            }

            if (actionListener == null) {
                return;
            }
            actionListener.onHostSelected2(6, (Host) v.getTag());
        } else if (v.getId() == wolIconId) {
            triggerWol(v);
        }
    }

    // Remember the collapsed state in the preferences if it matters
    @Override
    public void onGroupCollapsed(int groupPosition) {

        // Looks up the group only for valid positions and persists its state only when
        // persistCollapse is on, before the superclass and the external listener are told.
        if (groupPosition < groups.size()) {

            if (persistCollapse) {
                GroupItem gi = groups.get(groupPosition);
                if (gi != null) {
                    collapseGroup(gi.groupId);
                }
            }
        }

        super.onGroupCollapsed(groupPosition);

        if (listener != null) {
            listener.onGroupCollapsed(groupPosition);
        }
    }

    // Remember the expansion state in the preferences if it matters
    @Override
    public void onGroupExpanded(int groupPosition) {

        // Mirrors onGroupCollapsed: the id is removed from the stored collapsed set before the
        // superclass and listener are notified.
        if (groupPosition < groups.size()) {

            if (persistCollapse) {
                GroupItem gi = groups.get(groupPosition);
                if (gi != null) {
                    expandGroup(gi.groupId);
                }
            }
        }

        super.onGroupExpanded(groupPosition);

        if (listener != null) {
            listener.onGroupExpanded(groupPosition);
        }

    }

    /**
     * Same host lookup and demo-mode branching as onChildClick, for plain list item clicks.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        try {
            LOG.debug("onChildClick() View: " + v + " Id: " + v.getId() + " " + id + " Adapter: " + adapterView + " Pos: "
                    + position, FileLogger.ZONE_W + FileLogger.ZONE_X);
            ViewHolder vh = (ViewHolder) v.getTag();
            Host h = null;

            if (vh.statusIcon != null) {
                h = (Host) vh.statusIcon.getTag();
            }
            if (h == null && vh.rowContainer != null) {
                h = (Host) vh.rowContainer.getTag();
            }
            if (h == null && vh.remoteControlIcon != null) {
                h = (Host) vh.remoteControlIcon.getTag();
            }

            if (!AppInfo.isDemoMode()) {
                updateOperationsVisibility(adapterView, v, h, true);
            } else if (h != null) {
                if (h.hostStatus == 1 && actionListener != null) {
                    actionListener.onHostSelected2(4, h);
                }
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // A null view means there is nothing to select, so the current panels are left alone.
        if (view == null) {
            return;
        }

        try {
            LOG.debug("onItemSelected() View: " + view + " v.getId: " + view.getId()
                    + " position:" + position + " Id: " + id, FileLogger.ZONE_W
                    + FileLogger.ZONE_X);
            // as items are recycled, the host is read from the row's view holder
            ExpandableListView lv = (ExpandableListView) parent;
            Host h = null;
            // The adapter position is turned into an index among the visible children. A group
            // row, or a row with no holder, gives a null host, so updateOperationsVisibility hides
            // every panel and clears the selection.
            View ll = lv.getChildAt(position - lv.getFirstVisiblePosition());
            if (ll == null || ll.getTag() == null || ((ViewHolder) ll.getTag()).isGroupRow) {
                h = null;
            } else {
                h = (Host) ((ViewHolder) ll.getTag()).statusIcon
                        .getTag();
            }
            updateOperationsVisibility(lv, view, h, true);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        LOG.trace("onNothingSelected()", FileLogger.ZONE_W + FileLogger.ZONE_X);
    }

    /**
     * Adds or replaces a single host and refilters straight away.
     */
    public synchronized void addHost(Host host) {
        putHost(host, true, false);
    }

    /**
     * Stores a host without touching groups or counts beyond what addGroup does, refilters when
     * update is set, and always asks for the host's WOL state at the end. Hosts that fail
     * isInvalidHost are dropped silently.
     */
    public synchronized void putHost(Host host, boolean update, boolean clear) {
        if (isInvalidHost(host)) {
            return;
        }

        // group ids below -1 are separator entries, only their group is added
        if (host.groupId < -1) {
            addGroup(host.groupId, host.groupName);
            return;
        }

        int indexOf;
        // With clear set, the equality search is skipped and the host is always appended; the list
        // itself is not emptied here, so clearHosts has to run first to avoid duplicates.
        if (clear) {
            indexOf = 0;
        } else {
            // Relies on Host.equals to find an entry that is already stored; a match is replaced
            // in place at the same position.
            indexOf = hosts.indexOf(host);
        }

        if (clear || indexOf < 0) {
            hosts.add(host);
            addGroup(host.groupId, host.groupName);
        } else {
            // Replace the existing entry with the updated host
            hosts.set(indexOf, host);
        }

        if (update) {
            applyFilter();
        }

        checkWolState(host);
    }

    /**
     * Appends a group unless one with the same id is already present; an existing group's name is
     * never changed. Ids -1 to -4 take their names from MainController messages and ignore the
     * name passed in.
     */
    public synchronized void addGroup(Integer groupId, String groupName) {
        switch (groupId) {
            case -1: {
                // the label is cached for ten seconds
                long timestamp = System.currentTimeMillis();
                // The ungrouped label is fetched again once it is more than 10000 ms old. A label
                // fetched at t=5000 is reused up to t=15000 and fetched again at t=15001.
                if (ungroupedLabel == null || labelTimestamp < (timestamp - 10000)) {
                    ungroupedLabel = MainController.getInstance().getMessage(301);
                    labelTimestamp = timestamp;
                }
                groupName = ungroupedLabel;
                break;
            }
            case -2: {
                groupName = MainController.getInstance().getMessage(233);
                break;
            }
            case -3: {
                groupName = MainController.getInstance().getMessage(347);
                break;
            }
            case -4: {
                groupName = MainController.getInstance().getMessage(256);
                break;
            }
        }

        GroupItem gi = new GroupItem(groupId, groupName);

        if (!groups.contains(gi)) {
            groups.add(gi);
        }
    }

    /**
     * Runs putHost without refiltering for each host, then filters once at the end, so a large
     * batch triggers a single rebuild and redraw.
     */
    public synchronized void addHosts2(List<Host> hosts, boolean clear) {
        LOG.trace("addHosts() size:" + hosts.size(), FileLogger.ZONE_W + FileLogger.DEBUG);

        for (Host host : hosts) {
            putHost(host, false, clear);
        }

        applyFilter();
    }

    /**
     * Sets the status of the host with the given id, if it differs.
     */
    public void updateHostStatus(long hostId, int status) {
        // Changes only the stored host object and does not redraw; callers such as onAlertRemoved
        // call notifyDataSetChanged themselves.
        Host h = findHost(hostId);
        if (h != null) {
            if (h.hostStatus != status) {
                LOG.info("Host state changed in HostAdapter.", FileLogger.ZONE_W + FileLogger.DEBUG);
                h.setHostStatus(status);
            }
        }
    }

    public void clearSearch() {
        this.searchText = "";

        applyFilter();
    }

    /**
     * Resets the state to the placeholder group only, without calling notifyDataSetChanged, so the
     * list shows the change on its next redraw.
     */
    public void clearHosts() {
        LOG.debug("clearHosts", FileLogger.ZONE_W + FileLogger.DEBUG);
        groups.clear();
        groupChildCounts.clear();
        groups.add(new GroupItem());

        hosts.clear();
        filteredHosts.clear();
    }

    /**
     * Field order here has to match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(searchText);
        dest.writeList(hosts);
        dest.writeList(filteredHosts);
        dest.writeTypedList(groups);
    }

    public void setGroupToggleListener(GroupToggleListener listener) {
        this.listener = listener;
    }

    public void setActionListener(HostSelectListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Enables saving the collapsed state of groups in the preferences.
     */
    public void setPersistCollapse(boolean persistCollapse) {
        this.persistCollapse = persistCollapse;
    }

    /**
     * A null argument throws on length(). Every call refilters and records that search was used in
     * the client use summary.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        if (searchText.length() >= 0) {
            applyFilter();

            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                    .putBoolean(LMITrackHelper.PROP_CSUS_SEARCH_USED, true);
        }
    }

    /**
     * Child rows fill the host fields and group rows fill groupNameView, groupIndicator and
     * groupSeparator. isGroupRow tells them apart when a row is read back from a view's tag.
     */
    private static class ViewHolder {

        LinearLayout rowContainer;
        TextView hostnameLabel;
        TextView statusLabel;
        ImageView statusIcon;
        View remoteControlIcon;
        View fileManageIcon;
        View bgaContainer;
        View bgaIcon;
        View bgaRedDot;
        ImageView wolIcon;
        ImageView detailsIcon;
        TextView groupNameView;
        ImageView groupIndicator;
        View divider;
        boolean isGroupRow;
        View groupSeparator;
    }

    /**
     * This method modifies the adapter items at runtime, and as such, must be
     * run on the UI Thread.
     */
    public void updateOperationsVisibility(AdapterView<?> parent, View selectedView, Host selectedHost, boolean animate) {
        // Only the list's currently visible children are visited; rows scrolled away get their
        // panel state from getChildView on their next bind.
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);

                // The matching row is toggled through showOperations rather than always opened, so
                // selecting the open row again closes it.
                if (view == selectedView && selectedView != null && selectedHost != null) {
                    showOperations(view, selectedHost, animate);
                } else {
                    hideOperations(view, animate);
                }
            }
        }

        // Without a view or host the selection is cleared even if no panel was open.
        if (selectedView == null || selectedHost == null) {
            selectedHostId = null;
        }
    }

    public boolean hasHosts() {
        return !hosts.isEmpty();
    }

    /**
     * Checks the wake state of every host again and redraws the rows.
     */
    public synchronized void refreshStatus() {
        // Holds the adapter lock while every stored host, filtered or not, is passed to
        // checkWolState, then redraws once.
        for (Host host : hosts) {
            checkWolState(host);
        }
        notifyDataSetChanged();
    }

    /**
     * While inactive (the list is not started), the progress animations of the rows are not
     * started.
     */
    public void setActive(boolean active) {
        // Only affects animations queued after the change; a drawable already started keeps
        // running.
        this.active = active;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the adapter. Messages carry the progress drawable in obj, and only AnimationDrawable
     * instances are started.
     */
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (active && msg.obj instanceof AnimationDrawable) {
                ((AnimationDrawable) msg.obj).start();
            }
        }
    };

}

/*
 * Backs a ViewPager in which each page holds a stack of fragment layers and only the top layer of
 * a page is shown. Each layer is a FragmentInfo holding a fragment class name, arguments and a
 * layer id. The fragment shown for a layer is registered in the FragmentManager under "CFPA:" plus
 * that id, and fragments are matched back to layers by that suffix. Pager callbacks and
 * removePage2 queue add, attach, detach and remove operations on one shared FragmentTransaction,
 * which finishUpdate or clearAll commits. The add, replace and remove methods change the page list
 * and call notifyDataSetChanged, so the pager asks getItemPosition again and rebuilds what
 * changed. setPrimaryItem also sends focus-lost and focus-received notifications to the top
 * fragments and records which layer was notified, so the same fragment is not told twice.
 */
package app.hosts;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;

import app.controller.MainController;
import app.device.FmContextParams;
import app.dialog.CustomFragment;
import app.dialog.FileListFragment;
import app.dialog.TaskFragment;
import app.errors.DeviceInfo;

public class CustomFragmentPagerAdapter extends PagerAdapter {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("CustomFragmentPagerAdapter");

    /**
     * Static and not final. While it is false, every trace guarded by it is skipped, including the
     * string building for its arguments.
     */
    private static boolean DEBUG_ENABLED = false;

    /**
     * The single open transaction shared by instantiateItem, destroyItem and removePage2.
     * beginTransaction opens it only when it is null, and commitTransaction commits it and sets it
     * back to null, so operations queued between pager updates are committed together.
     */
    private FragmentTransaction transaction = null;

    /** Last fragment which had an active focus **/
    private Fragment primaryFragment = null;

    /** List of pages, with (element -> p#,l#) meaning */
    private ArrayList<ArrayList<FragmentInfo>> pages = new ArrayList<ArrayList<FragmentInfo>>();

    /**
     * Despite its name, this holds the activity itself. It is used only for its class loader when
     * a fragment class is instantiated by name.
     */
    private final androidx.fragment.app.FragmentActivity activityFragmentManager;
    /**
     * Taken once from MainController at construction and used for every tag lookup and
     * transaction, instead of the activity's own manager.
     */
    private final FragmentManager fragmentManager;
    /**
     * Guarded by this adapter's monitor through isSwiped and setSwiped. While it is true,
     * setPrimaryItem still switches the primary fragment but sends no focus notifications.
     */
    private boolean swiped = false;

    /** Information about who has or had an active focus **/
    int focusedPage = -1;
    /**
     * A page and layer of -1 with a null tag means no layer is recorded as focused. A focus-lost
     * notification clears all three, and so does replacing the focused layer.
     */
    int focusedLayer = -1;
    String focusedTag = null;

    /** Information about who was notified about the focus loss last time **/
    int lastNotifiedPage = -1;
    /**
     * A successful focus-received notification resets all three to -1 and null, so a later loss is
     * delivered even for the same position.
     */
    int lastNotifiedLayer = -1;
    String lastNotifiedTag = null;

    /**
     * Whether the current page has received the focus notification.
     **/
    private boolean pendingFocus = false;

    /**
     * The activity argument only supplies the class loader. Every lookup goes through the
     * FragmentManager that MainController reports as current when the adapter is built.
     */
    public CustomFragmentPagerAdapter(androidx.fragment.app.FragmentActivity fm) {
        log.trace("CustomFragmentPageAdapter(" + fm.toString() + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        this.activityFragmentManager = fm;
        this.fragmentManager = MainController.getInstance().getCurrentFragmentManager();
        if (DEBUG_ENABLED) {
            log.trace("CustomFragmentPageAdapter()", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
    }

    /**
     * Same as getFragment(position, true). It returns the top-layer fragment found by tag, or a
     * newly instantiated one that has not been added to the manager yet.
     */
    private Fragment getOrCreateFragment(int position) {
        return getFragment(position, true);
    }

    /**
     * Key of the top layer of a page. For the page at index 2 holding 3 layers this is
     * makePageKey(2, 2) = 202. An empty or missing page gives layer -1, so page 2 would then yield
     * 199.
     */
    private int getLastPageKey(int index1) {
        return makePageKey(index1, getLayerCount(index1) - 1);
    }

    /**
     * Packs page and layer into one int as page * 100 + layer, so (3, 4) gives 304. Keys stay
     * distinct only while the layer index is below 100, which the 100-layer limit in addPageAt and
     * addPageToPosition2 keeps.
     */
    private int makePageKey(int index1, int index2) {
        return index1 * 100 + index2;
    }

    /**
     * Builds the FragmentManager tag for a layer id: id 42 gives "CFPA:42". containerId appears
     * only in the trace. The colon is what the endsWith(":" + id) lookups rely on, so id 2 does
     * not match a tag ending in ":12".
     */
    private static String makeFragmentTag2(int containerId, long itemId) {
        String tag = "CFPA:" + itemId;
        if (DEBUG_ENABLED) {
            log.trace("makeFragmentTag(" + containerId + "," + itemId + ") = " + tag, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return tag;
    }

    /**
     * Commits the open transaction if there is one, and clears it even when commit throws, so a
     * failed transaction is dropped rather than retried. Returns true whenever a transaction was
     * present, whether or not the commit succeeded. complain only controls the warning when there
     * is none.
     */
    private synchronized boolean commitTransaction(boolean complain) {
        boolean didSomething = false;
        if (this.transaction != null) {
            try {
                this.transaction.commit();
                log.warning("Transaction is committed successfully.", FileLogger.ZONE_W + FileLogger.ZONE_V);
            } catch (Exception e) {
                log.error("Committing transaction failed. " + e.toString(), FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
            transaction = null;
            didSomething = true;
        } else if (complain) {
            log.warning("There is no transaction to commit.", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return didSomething;
    }

    /**
     * Opens a transaction only when none is open, and returns true in that case. When one is
     * already open it returns false and callers keep queueing onto the existing one, so false does
     * not mean that no transaction exists.
     */
    private boolean beginTransaction() {
        boolean didSomething = false;
        if (this.transaction == null) {
            log.debug("Beginning new transaction.", FileLogger.ZONE_W + FileLogger.ZONE_V);
            transaction = fragmentManager.beginTransaction();
            didSomething = true;
        } else {
            log.warning("Transaction has already beginned.", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return didSomething;
    }

    /**
     * Walks every layer of every page, not only the top ones, and collects the fragments found
     * under each layer's stored tag that are TaskFragments. Null pages and layers without a
     * matching fragment are skipped.
     */
    private ArrayList<TaskFragment> getPageFragments() {
        ArrayList<TaskFragment> list = new ArrayList<TaskFragment>();

        for (ArrayList<FragmentInfo> pageLayers : pages) {
            if (pageLayers == null) {
                continue;
            }
            for (FragmentInfo fi : pageLayers) {
                Fragment fragment = fragmentManager.findFragmentByTag(fi.tag);

                if (fragment != null && fragment instanceof TaskFragment) {
                    list.add((TaskFragment) fragment);
                }
            }
        }
        return list;
    }

    // ---- UPDATE/PUBLIC INTERFACE TO THE FRAGMENTS ---- /
    public Fragment getFragment(int position, boolean createIfNotFound) {
        if (DEBUG_ENABLED) {
            log.trace("getItem(" + position + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        Fragment fragment = null;
        // The top layer of the page is resolved first. A missing or empty page leaves fragment
        // null.
        FragmentInfo fragmentInfo = getItemInfo2(position);
        if (fragmentInfo != null) {
            fragment = fragmentManager.findFragmentByTag(fragmentInfo.tag);
            // A new instance is made only when no fragment has the stored tag and createIfNotFound
            // is set. The FragmentManager's factory builds it with the activity's class loader and
            // it is given the stored arguments, but it is not added to any transaction here. If
            // this throws, the error is logged and null is returned.
            if (fragment == null && createIfNotFound) {
                log.warning("Fragment instantiation directly from getItem(" + position + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
                try {
                    fragment = fragmentManager.getFragmentFactory().instantiate(activityFragmentManager.getClassLoader(), fragmentInfo.fragmentName);
                    fragment.setArguments(fragmentInfo.arguments);
                } catch (Exception e) {
                    log.errorWithThrowable("Cannot instantiate fragment: " + fragmentInfo.fragmentName.toString(), e,
                            FileLogger.ZONE_V);
                }
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("getItem() = " + ((fragment != null) ? fragment.toString() : "null"), FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return fragment;
    }

    /** Returns the unique identifier for item at the given position.<br> */
    public long getItemId2(int position1, int position2) {
        // 9999999999999999 is the marker returned when the page or layer index is out of range.
        // Callers that turn it into a tag look up "CFPA:9999999999999999".
        long layerId = 9999999999999999L;
        ArrayList<FragmentInfo> page = null;

        // Both indices are checked in both directions, so negative or too large values return the
        // marker instead of throwing.
        if (pages != null && pages.size() > position1 && position1 > -1) {
            page = pages.get(position1);
            if (page != null && page.size() > position2 && position2 > -1) {
                FragmentInfo fi = page.get(position2);
                layerId = fi.layerId;
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("getItemId(" + position1 + "," + position2 + ") = " + layerId, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return layerId;
    }

    // returns the last layer's FragmentInfo
    public FragmentInfo getItemInfo2(int arg0) {
        FragmentInfo item = null;
        ArrayList<FragmentInfo> page;
        // Only the top (last) layer of a page is returned. An out-of-range index, a null page and
        // an empty page all give null.
        if (arg0 >= 0 && arg0 < pages.size()) {
            page = pages.get(arg0);
            if (page != null && page.size() > 0) {
                item = page.get(page.size() - 1);
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("getItemInfo(" + arg0 + ") = " + (item != null ? item.layerId + "/" + item.tag + "/"
                    + item.getFragmentName() : "null"), FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return item;
    }

    /**
     * Public API to get a fragment tag of the last layer on a page
     *
     * @param pageNumber Number of the page to get the fragment tag.
     * @return The requested tag, or null
     */
    public String getLastFragmentTag2(int pageNumber) {
        // An empty or missing page gives lastLayer -1, so getFragmentTag2 returns null and logs
        // its warning.
        int lastLayer = getLayerCount(pageNumber) - 1;
        String tag = getFragmentTag2(pageNumber, lastLayer);
        if (DEBUG_ENABLED) {
            log.trace("getLastFragmentTag(" + pageNumber + ") = " + tag, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return tag;
    }

    /**
     * Public API to get the unique identifier for the last layer on a page.
     *
     * @return The identifier or 9999999999999999 if page or layer cannot be found.
     */
    public long getLastItemId2(int pageNumber) {
        if (DEBUG_ENABLED) {
            log.trace("getLastItemId(" + pageNumber + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        // For an empty or missing page the layer index is -1, so the 9999999999999999 marker comes
        // back.
        long layerId = getItemId2(pageNumber, getLayerCount(pageNumber) - 1);
        if (DEBUG_ENABLED) {
            log.trace("getLastItemId() = " + layerId, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return layerId;
    }

    /**
     * Public API to get the fragment id of the last layer on a page.
     *
     * @param pageNumber Number of the page to get the layer id.
     * @return The requested ID, or -1
     */
    public long getLastLayerId(int pageNumber) {
        if (DEBUG_ENABLED) {
            log.trace("getLastLayerID(" + pageNumber + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        // Unlike getLastItemId2, a missing layer here yields -1, together with the warning that
        // getLayerId logs.
        int layerNumber = getLayerCount(pageNumber) - 1;
        long layerId = getLayerId(pageNumber, layerNumber);
        if (DEBUG_ENABLED) {
            log.trace("getLastLayerID() = " + layerId, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return layerId;
    }

    /** Public API to get the amount of layers for a page.
     *
     * @param pageNumber  Number of the page whose layers count is asked.
     * @return count of the layers, or 0
     */
    public int getLayerCount(int pageNumber) {
        ArrayList<FragmentInfo> page = null;
        int count = 0;
        // Null entries, which addPageAt leaves when padding the list, count as zero layers, the
        // same as an out-of-range page.
        if (pageNumber > -1 && pageNumber < pages.size()) {
            page = pages.get(pageNumber);
        }
        if (page != null) {
            count = page.size();
        }
        if (DEBUG_ENABLED) {
            log.trace("getCount(" + pageNumber + ") = " + count, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return count;
    }

    /** Public API to get the fragment id.
     * @param pageNumber  Number of the page to get the layer id.
     * @param layerNumber Number of the layer to get the identifier.
     * @return The requested ID, or -1
     */
    public long getLayerId(int pageNumber, int layerNumber) {
        // -1 marks a missing page or layer. The warning below is logged for it, so a call for an
        // empty page always leaves a log entry.
        long layerId = -1L;
        ArrayList<FragmentInfo> page = null;
        FragmentInfo fi = null;

        if (pages != null && pageNumber > -1 && pages.size() > pageNumber) {
            page = pages.get(pageNumber);
            if (page != null && layerNumber > -1 && page.size() > layerNumber) {
                fi = page.get(layerNumber);
                layerId = fi.layerId;
            }
        }
        if (layerId == -1L) {
            log.warning("getLayerID() Wrong call!", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        if (DEBUG_ENABLED) {
            log.trace("getLayerID(" + pageNumber + "," + layerNumber + ") = " + layerId, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return layerId;
    }

    /** Public API to get the pageNumber for a fragment id.
     * @param layerId    The identifiere id whose page we are looking for
     * @return The requested pageNumber, or -1 if there is no fragment with that id
     */
    public int getPositionByLayerId(long layerId) {
        int found = -1;
        // Scans every layer, not only the top one, so a page is found even when the id belongs to
        // a covered layer. The loop conditions stop at the first match, which gives the lowest
        // page index.
        for (int i = 0; i < pages.size() && found == -1; i++) {
            ArrayList<FragmentInfo> page = pages.get(i);
            if (page != null) {
                for (int j = 0; j < page.size() && found == -1; j++) {
                    FragmentInfo fi = page.get(j);
                    if (fi != null) {
                        if (fi.layerId == layerId) {
                            found = i;
                        }
                    }
                }
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("getPositionByLayerID(" + layerId + ") = " + found, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return found;
    }

    /** Returns the position of fragment or -1 if not found
     * @param fragment the instantiated fragment that is requested */
    public int getPositionOfFragment2(Fragment fragment) {
        int found = -1;
        for (int i = 0; i < pages.size() && found == -1; i++) {
            ArrayList<FragmentInfo> page = pages.get(i);
            if (page != null) {
                for (int j = 0; j < page.size() && found == -1; j++) {
                    FragmentInfo fi = page.get(j);
                    if (fi != null) {
                        // Compares the fragment's tag with ":" plus each layer id, on every layer
                        // of every page. A fragment without a tag never matches, so -1 results.
                        if (fragment.getTag() != null && fragment.getTag().endsWith(":" + fi.layerId)) {
                            found = i;
                        }
                    }
                }
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("getPositionOfFragment(" + fragment + ") = " + found, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return found;
    }

    public boolean isSwiped() {
        synchronized (this) {
            return swiped;
        }
    }

    public boolean notifyFocusLostLast(int position, boolean force, String caller) {
        // An empty page gives layer -1. notifyLayerOnPageAboutFocusLost rejects that with an error
        // log and returns false.
        return notifyLayerOnPageAboutFocusLost(position, getLayerCount(position) - 1, force, caller);
    }

    /**
     * Notifies the last layer of the given page about the received focus.
     * @param position The position of the page
     * @param force When it should be notified repeatedly, the force flag must be set to true
     * @param caller Name of the caller
     */
    public boolean notifyFocusReceivedLast(int position, boolean force, String caller) {
        // As with focus lost, an empty page gives layer -1, which is rejected and returns false.
        return notifyLayerOnPageAboutFocusReceived2(position, getLayerCount(position) - 1, force, caller);
    }

    /**
     * Sends focus lost to a layer by calling isValidPasscode(caller) on its CustomFragment, then
     * records the layer as last notified and clears the focused record. A repeat for the same
     * page, layer and tag is skipped unless force is set. With lastNotified (1, 0, "CFPA:7"), a
     * second call for (1, 0) does nothing, but if that layer now resolves to "CFPA:9" it is
     * notified again. Returns true whenever the record was updated.
     */
    public boolean notifyLayerOnPageAboutFocusLost(int pageNumber, int layerNumber, boolean force, String caller) {
        boolean notified = false;
        if (pageNumber >= 0 && layerNumber >= 0) {
            // The tag is rebuilt from the layer id rather than read from FragmentInfo, so it has
            // the same form that instantiateItem registered.
            long fragmentId = getItemId2(pageNumber, layerNumber);
            String tag = makeFragmentTag2(0, fragmentId);
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null && fragment instanceof CustomFragment) {
                boolean notifyDueNewItem = false;
                // With the same page and layer, a null lastNotifiedTag also counts as already
                // notified.
                if ((lastNotifiedPage != pageNumber) || (lastNotifiedLayer != layerNumber)) {
                    notifyDueNewItem = true;
                }else if (lastNotifiedTag == null || lastNotifiedTag.equals(tag)){
                    notifyDueNewItem = false;
                }else{
                    notifyDueNewItem = true;
                }
                if (force || notifyDueNewItem) {
                    log.debug("Notify the " + layerNumber + ". layer of " + pageNumber + ". page (which is a "
                            + fragment.getClass().getSimpleName() + " with " + tag + " tag) about focus lost.",
                            FileLogger.ZONE_W + FileLogger.ZONE_V);
                    if (DEBUG_ENABLED && force) {
                        log.debug("FORCED!", FileLogger.ZONE_W + FileLogger.ZONE_V);
                    }
                    // Only an active fragment is called, unless force is set. The bookkeeping
                    // below runs either way, so an inactive fragment is still recorded as notified
                    // and true is returned.
                    if (((CustomFragment) fragment).isActive() || force) {
                        ((CustomFragment) fragment).isValidPasscode(caller);
                    } else if (DEBUG_ENABLED) {
                        // Fragment was not focused, don't perform notify
                        log.warning("notifyLayerOnPageAboutFocusLost() Fragment wasn't focused.", FileLogger.ZONE_W + FileLogger.ZONE_V);
                    }
                    lastNotifiedPage = pageNumber;
                    lastNotifiedLayer = layerNumber;
                    lastNotifiedTag = tag;
                    // Clearing the focused record means a later focus-received call for this same
                    // layer is not treated as a repeat.
                    focusedPage = -1;
                    focusedLayer = -1;
                    focusedTag = null;
                    notified = true;
                }
            }else if(!DeviceInfo.isAvailable()){
                log.error("notifyLayerOnPageAboutFocusLost() CustomFragmentForPager with '" + tag + "' tag not found.",
                        FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        } else {
            log.error("notifyLayerOnPageAboutFocusReceived() Invalid page or layer index.", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return notified;
    }

    /**
     * Sends focus received by calling isValidRsaId(caller) on the layer's CustomFragment and
     * returns its result. Before that, it sends focus lost to any different layer still recorded
     * as focused. A repeat for the focused page, layer and tag is skipped unless force is set, and
     * returns false. On success the layer becomes the focused record and the last-notified record
     * is cleared.
     */
    public boolean notifyLayerOnPageAboutFocusReceived2(int pageNumber, int layerNumber, boolean force, String caller) {
        log.trace("notifyLayerOnPageAboutFocusReceived(" + pageNumber + "," + layerNumber + "," + force + "," + caller + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        boolean notified = false;
        if (pageNumber >= 0 && layerNumber >= 0) {

            if (FileLogger.debugEnabled) {
                logPages();
            }

            long fragmentId = getItemId2(pageNumber, layerNumber);
            String tag = makeFragmentTag2(0, fragmentId);
            // Exec pending tasks first
            try {
                // Runs already committed transactions first, so a fragment they add can be found
                // by tag below. A failure here is only logged, and the lookup still proceeds.
                fragmentManager.executePendingTransactions();
            } catch (Exception e) {
                log.error("notifyLayerOnPageAboutFocusReceived(), in executePendingTransactions:   Exception: " + e.toString(),
                        FileLogger.ZONE_W + FileLogger.ZONE_V);
            }

            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null && fragment instanceof CustomFragment) {
                boolean notifyDueNewItem = false;
                if (!(this.focusedPage == pageNumber) || !(focusedLayer == layerNumber)) {
                    notifyDueNewItem = true;
                } else if (focusedTag == null || focusedTag.equals(tag)) {
                    notifyDueNewItem = false;
                } else {
                    notifyDueNewItem = true;
                }

                if (force || notifyDueNewItem) {
                    // The previous layer is told it lost focus only when this really is a
                    // different item. A forced repeat for the same item does not trigger it.
                    if (notifyDueNewItem && (this.focusedPage != -1) && (focusedLayer != -1)) {
                        notifyLayerOnPageAboutFocusLost(this.focusedPage, focusedLayer, false,
                                caller + " notifyLayerOnPageAboutFocusReceived");
                    }

                    log.debug("Notify the " + layerNumber + ". layer of " + pageNumber + ". page (which is a "
                            + fragment.getClass().getSimpleName() + " with " + tag + " tag) about focus received.",
                            FileLogger.ZONE_W + FileLogger.ZONE_V);
                    if (DEBUG_ENABLED && force) {
                        log.debug("FORCED!", FileLogger.ZONE_W + FileLogger.ZONE_V);
                    }

                    // A fragment for which isNotStartedYet is true is not called unless forced.
                    // notified stays false, which through setPrimaryItem leaves pendingFocus
                    // false, so a later pass tries again.
                    if (((CustomFragment) fragment).isNotStartedYet() && !force) {
                        log.warning("notifyLayerOnPageAboutFocusReceived() Fragment (" + tag
                                + ") is in paused state, can't notify!", FileLogger.ZONE_W + FileLogger.ZONE_V);
                    } else {
                        // An already active fragment counts as notified without being called
                        // again, so the focused record below is still refreshed.
                        if (((CustomFragment) fragment).isActive() && !force) {
                            log.warning("notifyLayerOnPageAboutFocusReceived() Fragment is already focused.",
                                    FileLogger.ZONE_W + FileLogger.ZONE_V);
                            notified = true;
                        }else {
                            notified = ((CustomFragment) fragment).isValidRsaId(caller);
                        }
                        if (notified){
                            this.focusedPage = pageNumber;
                            focusedLayer = layerNumber;
                            focusedTag = tag;
                            // Clearing the last-notified record lets the next focus-lost call for
                            // this same position pass its repeat check.
                            lastNotifiedPage = -1;
                            lastNotifiedLayer = -1;
                            lastNotifiedTag = null;
                        }
                    }
                } else {
                    log.debug("notifyLayerOnPageAboutFocusReceived() The same fragment (" + tag
                            + ") was notified last time.", FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
            } else {
                log.error("notifyLayerOnPageAboutFocusReceived() CustomFragmentForPager with '" + tag + "' tag not found.",
                        FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        } else if (!DeviceInfo.isAvailable()) {
            log.error("notifyLayerOnPageAboutFocusReceived() Invalid page or layer index.", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return notified;
    }

    public void notifyPagesChanged() {
    }

    /** Remove page from an ID/layer position.
     *  @param position is the position identifying the page
     *  @param layer is the layer identifying the fragment
     *  @return if successful or not
     *  */
    public boolean removePage2(int position, int layer) {
        log.trace("removePage(" + position + ", " + layer + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        boolean didSomething = false;

        // Only the upper bounds are checked here, so position and layer must not be negative.
        if (pages != null && pages.size() > position) {
            ArrayList<FragmentInfo> page = pages.get(position);
            if (page != null && page.size() > layer) {
                FragmentInfo item = page.get(layer);
                if (item != null) {
                    // The layer is removed first, and an emptied page is dropped from the list, so
                    // the pages after it shift down by one. clearAll walks backwards, which keeps
                    // its remaining indices valid across this shift.
                    page.remove(item);
                    if (page.size() == 0) {
                        pages.remove(position);
                    }
                    // The pager is told about the change before the fragment is dealt with. The
                    // fragment removal below is only queued.
                    notifyDataSetChanged();

                    // Call limited forced destroy from fragment manager
                    Fragment fragment = fragmentManager.findFragmentByTag(item.tag);
                    if (fragment != null) {
                        if (fragment instanceof CustomFragment) {
                            // Before removal, an active CustomFragment gets the same
                            // isValidPasscode call that focus loss uses.
                            boolean shouldStartRemove = ((CustomFragment) fragment).isActive();
                            if (shouldStartRemove) {
                                ((CustomFragment) fragment).isValidPasscode("CustomFragmentPagerAdapter.removePage()");
                            }
                        }
                        // If a transaction is already open, beginTransaction returns false and the
                        // removal joins it. It stays pending until commitTransaction runs from
                        // finishUpdate or clearAll.
                        didSomething = beginTransaction();
                        transaction.remove(fragment);
                        log.debug("### SUCCESSFUL FORCED REMOVAL OF A FRAGMENT, TAG: " + item.tag + " ###",
                                FileLogger.ZONE_W + FileLogger.ZONE_V);
                    } else {
                        log.debug("There is no need to force remove a fragment, tag: " + item.tag + " ###",
                                FileLogger.ZONE_W + FileLogger.ZONE_V);
                    }
                    // The second notifyDataSetChanged happens only when this call opened the
                    // transaction itself.
                    if (didSomething) {
                        this.notifyDataSetChanged();
                    }
                    // The result is true whenever the layer was taken off the list, whether or not
                    // a fragment had to be removed.
                    didSomething = true;
                }
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("removePage() = " + didSomething, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return didSomething;
    }

    public boolean replaceLastPage(int pageNumber, String fragmentTag, Bundle fragmentArguments) {
        log.trace("replacelastPage(" + pageNumber + ", " + fragmentTag + "," + fragmentArguments + ")",
                FileLogger.ZONE_W + FileLogger.ZONE_V);
        // An empty or missing page gives -1 here, so a replacement then happens only if some layer
        // carries id -1.
        long lastLayerId = getLastLayerId(pageNumber);

        boolean replaced = replacePageByLayerId(lastLayerId, fragmentTag, fragmentArguments);

        if (DEBUG_ENABLED) {
            log.trace("replacelastPage() = " + replaced, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return replaced;
    }

    /**
     * Replaces the layer at the given position; the new layer gets a fresh layer id.
     */
    public boolean replacePage2(int position, int layer, String fragmentTag, Bundle fragmentArguments) {
        log.trace("replacePage(" + position + ", " + layer + ", " + fragmentTag + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);

        boolean replaced = false;
        ArrayList<FragmentInfo> page = null;
        // Negative indices are not checked, so position and layer must be in range.
        if (pages != null && position < pages.size()){
            page = pages.get(position);
            if (page != null && layer < page.size()){
                // The replacement layer gets a fresh id, so lookups by the old id no longer find
                // this layer.
                FragmentInfo newFi = new FragmentInfo(fragmentTag, fragmentArguments, FragmentInfo.nextLayerId());
                page.set(layer, newFi);
                replaced = true;
            }
        }

        if (replaced) {
            // reset focus state if replaced page's unique id was the focused page.
            if (focusedPage == position && focusedLayer == layer){
                focusedPage = -1;
                focusedLayer = -1;
                focusedTag = null;
            }

            // The old fragment is not touched here. Its layer id is gone, so getItemPosition
            // returns -2 (PagerAdapter.POSITION_NONE) for it and ViewPager destroys it, while
            // instantiateItem builds the new layer's fragment.
            notifyDataSetChanged();
        }

        if (DEBUG_ENABLED) {
            log.trace("replacePage() = " + replaced, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return replaced;
    }

	/**
	 * Searches all layers of all pages for the id and replaces the first match through
	 * replacePage2, which also calls notifyDataSetChanged. Returns false when no layer has that
	 * id.
	 */
	public boolean replacePageByLayerId(long layerId, String fragmentTag, Bundle fragmentArguments){
		log.trace("replacePage(" + layerId + ", " + fragmentTag + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);

		boolean replaced = false;
		for (int i = 0; i < pages.size() && replaced == false; i++) {
			ArrayList<FragmentInfo> page = pages.get(i);
			if (page != null) {
				for (int j = 0; j < page.size() && replaced == false; j++) {
					FragmentInfo fi = page.get(j);
					if (fi.layerId == layerId) {
                        replaced = replacePage2(i, j, fragmentTag, fragmentArguments);
					}
				}
			}
		}

		if (DEBUG_ENABLED) {
			log.trace("replacePage() = " + replaced, FileLogger.ZONE_W + FileLogger.ZONE_V);
		}
		return replaced;
	}

    /**
     * True suppresses the focus notifications in setPrimaryItem. It is written under the same
     * monitor that isSwiped reads under.
     */
    public void setSwiped(boolean newSwiped) {
        synchronized (this) {
            if (DEBUG_ENABLED) {
                log.info("Set swiped to " + newSwiped + ".", FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
            swiped = newSwiped;
        }
    }

    /**
     * Finds the first layer, on any page and at any depth, whose id forms the suffix of the
     * fragment's tag, and removes it through removePage2, which also queues the fragment's
     * removal. Returns false for a null fragment, a fragment without a tag, or no match.
     */
    public boolean removeFragment2(Fragment fragment) {
        log.trace("removeFragment(" + fragment + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        boolean didSomething = false;
        if (fragment != null) {
            String tag = fragment.getTag();
            if (tag != null) {
                for (int i = 0; i < pages.size() && didSomething == false; i++) {
                    ArrayList<FragmentInfo> page = pages.get(i);
                    if (page != null && page.size() > 0) {
                        for (int j = 0; j < page.size() && didSomething == false; j++) {
                            FragmentInfo fi = page.get(j);
                            if (fi != null) {
                                if (tag.endsWith(":" + this.getItemId2(i,j))) {
                                    didSomething = removePage2(i, j);
                                }
                            }
                        }
                    }
                }
            } else {
                log.error("Fragment has no tag!!", FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
            if (DEBUG_ENABLED) {
                log.info("removeFragment() = " + didSomething, FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        }
        return didSomething;
    }

    /**
     * Called by ViewPager for a fragment that leaves the pager. If its layer is still on the page
     * at that position, for example covered by a newer top layer, it is detached and stays in the
     * FragmentManager, so instantiateItem can attach it again later. Otherwise it is removed.
     * Either way the operation is only queued on the shared transaction.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        log.trace("destroyItem(" + container.getId() + "," + position + "," + object.toString() + ")",
                FileLogger.ZONE_W + FileLogger.ZONE_V);
        if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            FragmentInfo fragmentInfo = null;

            String tag = fragment.getTag();
            // position is the index ViewPager had for the fragment. If the page list has shrunk
            // below it, no layer is found and the fragment is removed.
            if (pages != null && pages.size() > position && tag != null) {
                ArrayList<FragmentInfo> page = pages.get(position);
                if (page != null) {
                    int itemNumber = 0;
                    while (fragmentInfo == null && itemNumber < page.size()) {
                        FragmentInfo item = page.get(itemNumber);
                        if (tag.endsWith(":" + item.layerId)) {
                            fragmentInfo = item;
                        }
                        itemNumber++;
                    }
                }
            }

            // An active CustomFragment gets isValidPasscode before it is taken out, the same call
            // that focus loss uses.
            boolean shouldStartRemove = ((fragment instanceof CustomFragment) && ((CustomFragment) fragment).isActive());
            if (shouldStartRemove)
                ((CustomFragment) fragment).isValidPasscode("CustomFragmentPagerAdapter.destroyItem()");
            if (fragmentInfo != null) {
                if (DEBUG_ENABLED) {
                    log.trace("Detaching fragment with tag/layerID: " + getLastItemId2(position) + " (" + fragment + ")",
                            FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
                beginTransaction();
                transaction.detach(fragment);
            } else {
                if (DEBUG_ENABLED) {
                    log.trace("Removing fragment with tag/layerID: " + getLastItemId2(position) + " (" + fragment + ")",
                            FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
                beginTransaction();
                transaction.remove(fragment);
            }
            if (DEBUG_ENABLED) {
                log.trace("destroyItem()", FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        }
    }

    /**
     * Commits whatever instantiateItem, destroyItem or removePage2 queued since the last commit.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (DEBUG_ENABLED) {
            log.trace("finishUpdate(" + container.getId() + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        if (commitTransaction(false)) {
            // Pending transactions are run at once only if the activity's last pause was more than
            // 5000 ms ago. Otherwise the committed transaction is left for the FragmentManager to
            // run later.
            if ( MainActivityImpl.lastPauseTime < System.currentTimeMillis() - 5000) {
                try {
                    fragmentManager.executePendingTransactions();
                } catch (Exception e) {
                    log.error("finishUpdate() Exception: " + e.toString(), FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Null padding entries left by addPageAt count as pages too.
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (DEBUG_ENABLED) {
            log.trace("getItemPosition(" + object.toString() + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        // The result has three cases. It is the new page index when the fragment's recorded
        // position changed, and PagerAdapter.POSITION_UNCHANGED when it did not. It is -2
        // (POSITION_NONE) when the fragment is no longer the top layer of any page, which makes
        // ViewPager destroy it.
        int position = getFragmentPosition2(object,false);
        if (DEBUG_ENABLED) {
            log.trace("getItemPosition() = " + position, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return position;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (DEBUG_ENABLED) {
            log.trace("getPageTitle(" + position + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }

        String strRet = null;
        // The title comes from the top layer's "fm_params" argument. FMLocalParams gives the
        // this-device string, FMFilesParams gives the cloud string, and FmContextParams gives its
        // "machine" value. Arguments with no "fm_params" also give the cloud string. Any other
        // type, a null "machine" value, null arguments or a missing page fall through to the
        // numeric key.
        FragmentInfo fi = getItemInfo2(position);
        if (fi != null) {
            Bundle args = fi.arguments;
            if (args != null) {

                Object fmParams = args.get("fm_params");
                if (fmParams != null) {
                    if (fmParams instanceof FMLocalParams) {
                        strRet = MainController.getInstance().getStringResource(R.string.fm_root_this_device);
                    } else if (fmParams instanceof FMFilesParams) {
                        strRet = MainController.getInstance().getStringResource(R.string.fm_root_cloud);
                    } else if (fmParams instanceof FmContextParams) {
                        strRet = ((FmContextParams) fmParams).getParamByKey("machine");
                    }
                } else {
                    strRet = MainController.getInstance().getStringResource(R.string.fm_root_cloud);
                }
            }
        }

        if (strRet == null) {
            // The fallback is the page key of the top layer, left-padded with zeros to three
            // characters. Page 0 with one layer has key 0, so its title is "000". Page 1 with two
            // layers gives "101".
            strRet = "" + getLastPageKey(position);
            while (strRet.length() < 3) {
                strRet = "0" + strRet;
            }
        }
        if (DEBUG_ENABLED) {
            log.trace("getPageTitle() = " + strRet, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return strRet;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        log.trace("instantiateItem(" + container.getId() + "," + position + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        // The top layer's id decides the tag. A missing page gives the 9999999999999999 marker.
        long itemId = getLastItemId2(position);
        Fragment fragment = null;
        FragmentInfo fi = null;

        // the last layer of the page
        if (position >= 0 && position < pages.size()) {
            int layer = getLayerCount(position) - 1;
            ArrayList<FragmentInfo> page = pages.get(position);
            if (page != null ) {
                if (layer < page.size()){
                    // The recorded position is refreshed on every instantiation.
                    // getFragmentPosition2 compares against it to choose between the new index and
                    // POSITION_UNCHANGED.
                    fi = page.get(layer);
                    // Set the current position
                    fi.position = position;
                }
            }
        }

        String tag;
        // Opens the shared transaction, or joins the one already open. finishUpdate commits it.
        this.beginTransaction();
        try {
            tag = makeFragmentTag2(container.getId(), itemId);
            // Look for it in the fragment manager
            fragment = (Fragment) fragmentManager.findFragmentByTag(tag);
            // A fragment that still has this tag in the manager, such as one detached earlier by
            // destroyItem, is attached again instead of being recreated.
            if (fragment != null) {
                if (DEBUG_ENABLED) {
                    log.trace("Attaching item #" + itemId + ": f=" + fragment, FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
                this.transaction.attach(fragment);
            } else {
                // Otherwise a new instance is built and added to the pager container under the
                // tag. The tag is stored in the FragmentInfo so that removePage2 and
                // getPageFragments can find the fragment later.
                fragment = getOrCreateFragment(position);
                if (DEBUG_ENABLED) {
                    log.trace("Adding item #" + itemId + ": f=" + fragment, FileLogger.ZONE_W + FileLogger.ZONE_V);
                }

                this.transaction.add(container.getId(), fragment, tag);

                if (fi != null) {
                    fi.setTag(tag);
                }

            }
        }catch (Exception e) {
            // Any exception here is only logged, and the method still returns the fragment it has,
            // which may be null.
            log.error("Error while instantiating a fragment for pager: " + e.getMessage(), FileLogger.ZONE_W);
        }

        // Every fragment other than the current primary one starts with menu visibility and the
        // user-visible hint turned off. setPrimaryItem turns them on for the primary fragment.
        if (fragment != null && fragment != primaryFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        if (DEBUG_ENABLED) {
            log.trace("instantiateItem() = " + fragment.toString(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object key) {
        // The pager item object is the fragment itself, so a view belongs to it exactly when it is
        // that fragment's root view.
        return ((key instanceof Fragment) && (((Fragment) key).getView() == view));
    }

    @Override
    public void notifyDataSetChanged() {
        if (DEBUG_ENABLED) {
            log.info("notifyDataSetChanged()...", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        super.notifyDataSetChanged();
        if (DEBUG_ENABLED) {
            log.info("...notifyDataSetChanged()", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }

    }
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // The saved state is not restored, the pages are only refreshed
        notifyDataSetChanged();
    }

    @Override
    public Parcelable saveState() {
        log.trace("saveState()", FileLogger.ZONE_W + FileLogger.ZONE_V);
        // Stores the pager's own state, the page count, and each page's layer list under
        // "LayersOnPage" plus its index. putParcelableArrayList requires FragmentInfo to be
        // Parcelable. restoreState does not read this bundle back.
        Bundle bundle = new Bundle();
        bundle.putParcelable("SuperState", super.saveState());
        bundle.putInt("PageCount", pages.size());
        for (int i = 0; i < pages.size(); i++) {
            bundle.putParcelableArrayList("LayersOnPage" + i, pages.get(i));
        }
        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        log.trace("setPrimaryItem(" + container.getId() + "," + position + "," + object + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        // ViewPager calls this each time it populates, passing the current item. When the primary
        // fragment changes, the old one loses menu visibility and the user-visible hint, the new
        // one gains them, and the old one's page index is kept for the focus-lost notification.
        Fragment fragment = (Fragment) object;
        boolean swipeEvent = false;
        int lastFocusedPage = -1;
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                // Looked up before primaryFragment is reassigned. It stays -1 if the old fragment
                // no longer belongs to any page.
                lastFocusedPage = getPositionOfFragment2(primaryFragment);
            }

            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                // Exceptions from setUserVisibleHint are ignored, so the primary switch still
                // completes.
                try {
                    fragment.setUserVisibleHint(true);
                } catch(Exception e){
                    // ignored
                }

            }
            primaryFragment = fragment;
            String addinfo = "";
            if (fragment != null) {
                addinfo = " (" + fragment.getClass().getSimpleName() + ")";
            }
            log.logBanner("PAGER CHANGED TO PAGE NR. " + position + addinfo);
            swipeEvent = true;
        }

        /*
         * Notify when the page changed or the current page hasn't received the focus yet
         */
        if ( !isSwiped() && MainController.getInstance().isMainScreenActive() && (swipeEvent || !pendingFocus)){
            // Focus is sent only while not swiped and while the main screen is active, and only
            // when the page changed or the last focus-received attempt returned false. For
            // example, if the fragment was isNotStartedYet, pendingFocus stayed false, so the next
            // call for the same page tries again.
            if (lastFocusedPage != -1){
                notifyFocusLostLast(lastFocusedPage, false, "CustomFragmentPagerAdapter.setPrimaryItem");
            }
            // The result is stored. True means the current page got its notification, so later
            // passes for the same page skip it until the page changes.
            pendingFocus = notifyFocusReceivedLast(position, false, "CustomFragmentPagerAdapter.setPrimaryItem");
        }

    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (DEBUG_ENABLED) {
            log.trace("startUpdate(" + container.getId() + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
    }

    /* ---- BACKEND METHODS ---- */

    /**
     * Inserts a new page with a single layer at the given position.
     * @return new layerId if adding page was successful, -1 if not
     */
    public long addPageToPosition2(String fragmentTag, Bundle fragmentArguments, int target_position) {
        log.trace("addNewPageToPosition(" + fragmentTag + "," + fragmentArguments + " target_position=" + target_position + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        long layerId = -1L;
        // target_position may equal pages.size() to append. Any value below 0 or above the size is
        // rejected: -1 is returned and nothing changes.
        if (target_position < 0 || pages.size() < target_position) {
            log.warning("INVALID TARGET POSITION!!!" + " in addPageToPosition() target_position= " + target_position + " mPages.size()=" + pages.size(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        } else {
            ArrayList<FragmentInfo> newEmptyPage = new ArrayList<FragmentInfo>();
            // The new page shifts the pages at and after target_position up by one. Because the
            // page is freshly created, the 100-layer check below always passes and the page gets
            // exactly one layer.
            pages.add(target_position, newEmptyPage);
            if (newEmptyPage.size() < 100) {
                layerId = FragmentInfo.nextLayerId();
                FragmentInfo item = new FragmentInfo(fragmentTag, fragmentArguments, layerId);
                newEmptyPage.add(item);
                notifyDataSetChanged();

                if (DEBUG_ENABLED) {
                    log.trace("Successful addNewPageToPosition() position=" + target_position + " layerId=" + layerId, FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
            }
        }
        return layerId;
    }

    public long addPage2(String fragmentTag, Bundle fragmentArguments) {
        log.trace("addPage(" + fragmentTag + "," + fragmentArguments + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        // Passing getCount() as the position makes addPageAt pad the list by one entry and place a
        // new page at the end, so this always creates a new page rather than a new layer.
        long layerID = addPageAt(fragmentTag, fragmentArguments, this.getCount());
        if (DEBUG_ENABLED) {
            log.trace("addPage() = " + layerID, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return layerID;
    }


    /**
     * Pushes a new top layer onto the page at position, creating the page if it is missing.
     * Positions past the end are padded with null entries first: with 2 pages and position 4,
     * indices 2 and 3 become null and a new page is made at 4. Returns the new layer id, or -1
     * when the page already has 100 layers.
     */
    public long addPageAt(String fragmentTag, Bundle fragmentArguments, int position) {
        log.trace("addPage(" + fragmentTag + "," + fragmentArguments + "," + position + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        while (pages.size() <= position) {
            pages.add(null);
        }
        ArrayList<FragmentInfo> page = pages.get(position);
        if (page == null) {
            page = new ArrayList<FragmentInfo>();
            pages.set(position, page);
        }
        long layerId = -1L;
        // The cap of 100 layers keeps layer indices below 100, which makePageKey needs for
        // distinct keys.
        if (page.size() < 100) {
            layerId = FragmentInfo.nextLayerId();
            FragmentInfo item = new FragmentInfo(fragmentTag, fragmentArguments, layerId);
            page.add(item);
            notifyDataSetChanged();
            if (DEBUG_ENABLED) {
                log.trace("addPage() = " + layerId, FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        }

        return layerId;
    }

    /**
     * Removes every page, last first, together with its fragments.
     */
    public void clearAll() {
        // Walks pages and layers from the end, so removing a layer or an emptied page never shifts
        // an index still to be visited. With pages of 2 and 1 layers it removes (1,0), then (0,1),
        // then (0,0). Null entries have no layers and stay in the list.
        for (int position = pages.size() - 1; position >= 0; position--) {
            for (int layer = getLayerCount(position) - 1; layer >= 0; layer--) {
                removePage2(position, layer);
            }
        }
        // Commits the removals queued by removePage2 at once instead of waiting for finishUpdate.
        commitTransaction(false);
    }

    /**
     * Called when the activity is destroyed: forgets the pages, the open transaction and the
     * focused fragment, so nothing is committed or restored through this adapter afterwards.
     */
    public void release() {
        pages.clear();
        transaction = null;
        primaryFragment = null;
    }

    public void dispatchPagesResumed()  {

        // Calls startTask on each TaskFragment found on any layer of any page. FileListFragments
        // whose isLocalPanel is true are skipped.
        for (TaskFragment fragment : getPageFragments()) {
            if (fragment instanceof FileListFragment && ((FileListFragment)fragment).isLocalPanel()) {
                continue;
            }
            fragment.startTask();
        }
    }

    public void logPages() {
        log.trace("PageAdapter: " + this.toString(), FileLogger.ZONE_W + FileLogger.ZONE_V);

        // Each layer is logged as [page,layer] with its id, class name and arguments. A null page
        // still advances the page counter, so the logged indices match the list.
        int k = 0;
        int l = 0;

        for (ArrayList<FragmentInfo> pageLayers : pages) {
            l = 0;
            if (pageLayers == null) {
                k++;
                continue;
            }
            for (FragmentInfo fi : pageLayers) {
                log.debug("   [" + k + "," + l + "] : " + fi.layerId + " " + fi.fragmentName + " " + String.valueOf(fi.arguments), FileLogger.ZONE_W + FileLogger.ZONE_V);
                l++;
            }
            k++;
        }
    }

    /**
     * Finds a fragment's position by its tag/unique ID
     * Updates associated FragmentInfo's position property on change
     * @param object the fragment to look for
     * @param forceUpdate to change FragmentInfo's position property to
     *                    detected position independently if it matches it yet or no
     * @return position of the fragment, POSITION_UNCHANGED if it didn't change, or -2 if not found
     */
    public int getFragmentPosition2(Object object, boolean forceUpdate) {
        if (DEBUG_ENABLED) {
            log.trace("getFragmentPosition(" + object.toString() + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }

        // -2 equals PagerAdapter.POSITION_NONE. It stays the result when the object is not a
        // Fragment or is not the top layer of any page.
        int foundPosition = -2;
        if (object instanceof Fragment) {
            String tag = ((Fragment) object).getTag();
            for (int i = 0; i < pages.size() && foundPosition == -2; i++) {
                ArrayList<FragmentInfo> page = pages.get(i);
                if (page != null && page.size() > 0) {
                    // Only the top layer of each page is compared, so a fragment covered by a
                    // newer layer is reported as not found.
                    int lastLayer = page.size() - 1;
                    FragmentInfo fi = page.get(lastLayer);
                    if (fi != null) {
                        if (tag.endsWith(":" + this.getItemId2(i, lastLayer))) {
                            // The first match decides the result. A fragment recorded at position
                            // 3 whose page moved to 2 gets 2 back and its FragmentInfo updated.
                            // One still at 3 gives POSITION_UNCHANGED unless forceUpdate is set.
                            if (forceUpdate || (fi.position != i)) {
                                log.debug("Fragment found and its position (" + i + ") changed (from: " + fi.position + ")", FileLogger.ZONE_V);
                                fi.position = i;
                                foundPosition = i;
                            } else {
                                log.debug("Fragment found and its position (" + i + ") didn't changed.", FileLogger.ZONE_V);
                                foundPosition = POSITION_UNCHANGED;
                            }
                        }
                    }
                }
            }
            if (DEBUG_ENABLED) {
                log.trace("getFragmentPosition(" + tag + ") = " + foundPosition, FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        }
        return foundPosition;
    }

    /** Returns the fragment tag at the given position.<br> */
	public String getFragmentTag2(int position1, int position2) {
        String tag = null;
        ArrayList<FragmentInfo> page = null;

        // Returns the tag stored in the layer's FragmentInfo. Out-of-range indices, and a layer
        // whose tag is null, return null and log a warning.
        if (pages != null && position1 > -1 && pages.size() > position1) {
            page = pages.get(position1);
            if (page != null && position2 > -1 && page.size() > position2) {
                FragmentInfo fi = page.get(position2);
                tag = fi.tag;
            }
        }
        if (tag == null) {
            log.warning("getFragmentTag() Wrong call!", FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        if (DEBUG_ENABLED) {
            log.trace("getFragmentTag(" + position1 + "," + position2 + ") = " + tag, FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
        return tag;
    }
}

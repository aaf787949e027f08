/*
 * Backs a file-browser list view: it holds one panel's entries and selection, draws each row with
 * a type icon or media thumbnail and an optional transfer progress bar, and can be written into a
 * Parcel. Changes to the entry list and selection, such as clearing, filling and sorting, are
 * queued as tasks in uiTasks. They run later on the current screen's handler when notifySmart
 * posts runPendingUpdate, with posts spaced at least 75 ms apart. Only after that queue empties is
 * notifyDataSetChanged called and the list scrolled to the folder named in the breadcrumb.
 * Transfer progress arrives by path through fileStarted2, fileProgressed2 and fileFinished2, which
 * keep one ProgressTracker per normalized path under the progressMap lock; getView binds a tracker
 * to the visible row, and the tracker redraws at most every 150 ms. Panel refreshes through
 * MainController.getIgnitionLib() are spaced by loadBalancedRefresh2, and snapshotSelection copies
 * the selection for later name and folder queries.
 */
package app.hosts;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import android.util.LruCache;

import app.controller.MainController;
import app.dialog.FileListFragment;
import app.bga.FileManager;
import app.filetransfer.MediaStoreFileSource;
import app.filetransfer.FileUtils;
import app.files.FileComparator;

import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.ui.adapter.BreadCrumb;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import static com.mivilin.ignition.android.util.FileLogger.VERBOSE;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_N;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_W;

/**
 * Implements both the list adapter contract (getCount, getItem, getItemId, getView) and
 * Parcelable, so one instance can be bound to a ListView and also written into a Parcel.
 */
public class FileListModel extends BaseAdapter implements Parcelable {

    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FileAdapter");

    /**
     * Rebuilds a model through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<FileListModel> CREATOR = new Parcelable.Creator<FileListModel>() {
        @Override
        public FileListModel createFromParcel(Parcel source) {
            return new FileListModel(source);
        }

        @Override
        public FileListModel[] newArray(int size) {
            return new FileListModel[size];
        }
    };
    /**
     * Whether runPendingUpdate has shown the non-cancelable progress dialog for an unfinished
     * drain; it hides the dialog and clears this once a drain completes.
     */
    private boolean progressShown = false;
    /**
     * Entries in display order; changed mostly inside queued UI tasks, and read by getView,
     * getCount and getItem.
     */
    private ArrayList<LMIFile> files = new ArrayList<LMIFile>();
    /**
     * Live selection; folderCount counts the directories and drives in it, and each add or remove
     * path adjusts that count alongside the list.
     */
    private ArrayList<LMIFile> selectedFiles;
    /**
     * Copy of the selection taken by snapshotSelection; getSelectedNames and getSelectedFolders
     * read this copy, not the live list.
     */
    private ArrayList<LMIFile> selectedSnapshot;
    private String currentPath;
    private String fragmentTag;
    private Long panelId;
    private LruCache<Integer, Bitmap> bitmapCache;
    private Resources resources;
    /**
     * Sort settings passed to FileComparator; sortFiles stores new values only when its queued
     * task runs.
     */
    private int sortType = 1;
    private boolean sortAscending = true;
    private ContentResolver contentResolver;
    /**
     * One tracker per transfer, keyed by FileUtils.normalizePath of the full path; every access
     * locks on the map itself.
     */
    private HashMap<String, ProgressTracker> progressMap = new HashMap<String, ProgressTracker>();
    /**
     * Time of the last posted redraw and whether a delayed one is pending; notifySmart uses both
     * to space redraws at least 75 ms apart.
     */
    private volatile long lastNotifyTime = 0;
    private volatile boolean notifyScheduled = false;
    /**
     * Pending list and selection changes, run in insertion order on the handler thread by
     * runPendingUpdate; queueing with clear set drops any task not yet run.
     */
    protected Vector<FlaggedTask> uiTasks = new Vector<FlaggedTask>();
    /**
     * Tasks run right after a completed UI drain and the data-set notification.
     */
    protected Vector<FlaggedTask> loadTasks = new Vector<FlaggedTask>();
    /**
     * Throttle state for loadBalancedRefresh2, written both by callers and by its background
     * thread.
     */
    private volatile long lastRefreshTime = 0;
    private volatile boolean refreshScheduled = false;
    private boolean showSize = false;
    private boolean loading = false;
    private String subtitle;
    private Long sizeHint;
    /**
     * Number of directories and drives in selectedFiles; hasSelectedFolders tests it against zero.
     */
    private int folderCount;
    private Long taskId;
    /**
     * Set through setRefreshRequired or setOpenBlocked and cleared by openRegisteredFile;
     * needsRefresh reports it.
     */
    private boolean refreshRequired = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them: path, panel id, fragment tag,
     * subtitle, size hint, showSize as an int, then the entry and selection lists. Sort settings
     * and progress trackers start at their defaults and the snapshot starts empty. The bitmap
     * cache is built only when an activity is available; otherwise getView builds it on first
     * bind.
     */
    private FileListModel(Parcel source) {
        contentResolver = MainController.getInstance().getApplicationContext().getContentResolver();
        selectedFiles = new ArrayList<LMIFile>();
        selectedSnapshot = new ArrayList<LMIFile>();
        currentPath = source.readString();
        panelId = source.readLong();
        fragmentTag = source.readString();
        subtitle = source.readString();
        sizeHint = source.readLong();
        // Any positive int restores showSize as true; writeToParcel writes 1 or 0.
        showSize = source.readInt() > 0;
        files = new ArrayList<LMIFile>();
        selectedFiles = new ArrayList<LMIFile>();

        source.readList(files, null);
        source.readList(selectedFiles, null);
        if (MainController.getInstance().getAppCompatActivity() != null) {
            initBitmapCache(MainController.getInstance().getAppCompatActivity());
        }
    }

    /**
     * Creates an empty model; entries arrive later through setFiles or loadDriveList, and the
     * bitmap cache is left to getView when no activity exists yet.
     */
    public FileListModel(boolean showSize, String fragmentTag, String subtitle, long sizeHint) {
        this.contentResolver = MainController.getInstance().getApplicationContext().getContentResolver();
        this.selectedFiles = new ArrayList<LMIFile>();
        this.selectedSnapshot = new ArrayList<LMIFile>();
        this.showSize = showSize;
        this.fragmentTag = fragmentTag;
        this.subtitle = subtitle;
        this.sizeHint = sizeHint;
        if (MainController.getInstance().getAppCompatActivity() != null) {
            this.initBitmapCache(MainController.getInstance().getAppCompatActivity());
        }
    }

    /**
     * With ui false the selection is cleared at once; with ui true the clear is queued behind
     * pending list changes and a throttled redraw is requested. folderCount is left to the caller
     * in both cases.
     */
    private void resetSelection(boolean ui) {
        if (!ui) {
            selectedFiles.clear();
        } else {
            addUiTask(new FlaggedTask() {
                @Override
                public void run() {
                    selectedFiles.clear();
                }
            }, false);
            notifySmart();
        }
    }

    /**
     * Picks a drawable in two passes. Directories get the folder icon; drives are matched on
     * getType, and anything still on the common icon, whether a plain file or a drive type no
     * branch matched, is then matched on getFileType. A value neither pass knows keeps the common
     * icon. For example, a drive of type 4 gets the network icon, while a drive of type 1 falls
     * through to the file-type table.
     */
    public static int getIconRes(LMIFile file) {
        int result = R.drawable.ic_ft_common;

        if (file.isDirectory()) {
            result = R.drawable.ic_folder_normal;
        } else {
            int fileType = file.getType();

            if (file.isDrive()) {
                // These three types are tested before the switch; type 17 maps to the folder icon
                // even though the entry is a drive.
                if (fileType == 0) {
                    result = R.drawable.ic_drive_pen;
                } else if (fileType == 16) {
                    result = R.drawable.ic_drive_floppy;
                } else if (fileType == 17) {
                    result = R.drawable.ic_folder_normal;
                } else {
                    switch (fileType) {
                        case 2: {
                            // if name is A: or B:, then floppy, otherwise usb pen
                            if (file.getName().toLowerCase().startsWith("a:") || file.getName().toLowerCase().startsWith("b:")) {
                                result = R.drawable.ic_drive_floppy;
                            } else {
                                result = R.drawable.ic_drive_pen;
                            }
                        }
                        break;
                        case 6:
                            result = R.drawable.ic_drive_pen;
                            break;
                        case 3:
                        case 13:
                            result = R.drawable.ic_drive_hard;
                            break;
                        case 4:
                            result = R.drawable.ic_drive_network;
                            break;
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            result = R.drawable.ic_drive_optical;
                            break;
                        default:
                            break;
                    }
                }
            }

            // files and drives of other types get the file type icon
            if (result == R.drawable.ic_ft_common) {
                int ft = file.getFileType();
                switch (ft) {
                    case 7:
                        result = R.drawable.ic_ft_word;
                        break;
                    case 8:
                        result = R.drawable.ic_ft_rtf;
                        break;
                    case 9:
                        result = R.drawable.ic_ft_excel;
                        break;
                    case 13:
                        result = R.drawable.ic_ft_numbers;
                        break;
                    case 12:
                        result = R.drawable.ic_ft_keynote;
                        break;
                    case 15:
                        result = R.drawable.ic_ft_openoffice;
                        break;
                    case 14:
                        result = R.drawable.ic_ft_pages;
                        break;
                    case 17:
                        result = R.drawable.ic_ft_pdf;
                        break;
                    case 10:
                        result = R.drawable.ic_ft_ppt;
                        break;
                    case 11:
                        result = R.drawable.ic_ft_txt;
                        break;
                    case 16:
                        result = R.drawable.ic_ft_html;
                        break;
                    case 2:
                        result = R.drawable.ic_ft_zip;
                        break;
                    case 3:
                        result = R.drawable.ic_ft_rar;
                        break;
                    case 4:
                        result = R.drawable.ic_ft_7zip;
                        break;
                    case 5:
                        result = R.drawable.ic_ft_gz;
                        break;
                    case 1:
                        result = R.drawable.ic_ft_exe;
                        break;
                    case 6:
                        result = R.drawable.ic_ft_dmg;
                        break;
                    case 19:
                        result = R.drawable.ic_ft_movie;
                        break;
                    case 18:
                        result = R.drawable.ic_ft_photo;
                        break;
                    case 20:
                        result = R.drawable.ic_ft_sound;
                        break;
                    default:

                        break;
                }
            }
        }

        return result;
    }

    /**
     * Runs queued tasks from the head while holding the list's lock, so add calls from other
     * threads wait. A task that reports isDone() after running stays at the head and ends the pass
     * with false, so it runs again on the next pass; otherwise it is removed and the next one
     * runs. True means the list emptied.
     */
    private boolean drainTasks(Vector<FlaggedTask> list) {
        synchronized (list) {
            while (list.size() > 0) {
                FlaggedTask task = list.get(0);
                task.run();

                if (task.isDone()) {
                    return false;
                } else {
                    list.remove(task);
                }
            }

            return true;
        }
    }

    private boolean drainLoadTasks() {
        return drainTasks(loadTasks);
    }

    private boolean drainUiTasks() {
        return drainTasks(uiTasks);
    }

    /**
     * Both paths are split with the breadcrumb's splitter, which String.split treats as a regular
     * expression, and the breadcrumb segment just past the depth of absPath is returned. With a
     * "/" splitter, breadcrumb "/a/b/c" and absPath "/a" split into four and two parts, so the
     * result is "b". Equal depth gives the empty string; a breadcrumb shallower than absPath gives
     * null, which scrollToCurrentFolder treats as a jump to the top.
     */
    private String relativeCrumbPart(BreadCrumb breadCrumb, String absPath) {
        String breadPath = breadCrumb.getPath();

        String bAgain[] = breadPath != null ? breadPath.split(breadCrumb.getRegularSplitter()) : new String[0];
        String aAgain[] = absPath != null ? absPath.split(breadCrumb.getRegularSplitter()) : new String[0];

        int bLen = bAgain.length;
        int aLen = aAgain.length;

        if (bLen > 0 && aLen >= 0 && bLen > aLen) {
            String part = bAgain[aLen];
            // An empty segment comes from a leading splitter, for example when absPath is null and
            // has zero parts, so the first real segment is used instead: "/a/b" with a null
            // absPath gives "a".
            if (part.length() == 0) {
                part = bLen > 1 ? bAgain[1] : "";
            }
            return part;
        } else if (bLen == aLen) {
            return "";
        } else {
            return null;
        }
    }

    /**
     * Queues a task that appends each drive whose type is listed in arrCommonTypes, named by its
     * text or, when that is null or empty, by its path; other types are skipped. With ui true the
     * list and selection are cleared first and any queued task not yet run is dropped; with ui
     * false the drives are appended to whatever the list already holds. A sort task follows, so
     * drives appear sorted after the next drain.
     */
    private void loadDrives(final LMIDrive arrDrivesEncodedSrc[], boolean ui) {
        // Must stay in ascending order, because Arrays.binarySearch gives undefined results on an
        // unsorted array.
        final int arrCommonTypes[] = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

        if (ui) {
            clearFiles(ui);
        }

        final LMIDrive arrDrivesEncoded[] = arrDrivesEncodedSrc;

        addUiTask(new FlaggedTask() {
            @Override
            public void run() {
                if (arrDrivesEncoded != null) {
                    for (LMIDrive drive : arrDrivesEncoded) {
                        int driveType = drive.getType();
                        if (Arrays.binarySearch(arrCommonTypes, driveType) >= 0) {
                            String name = drive.getText();
                            if (name == null || name.isEmpty()) {
                                name = drive.getPath();
                            }

                            files.add(new LMIFile(
                                    driveType,
                                    name,
                                    null,
                                    drive.getPath(),
                                    null,
                                    0L,
                                    0L,
                                    false,
                                    0,
                                    0L,
                                    null,
                                    null,
                                    0L,
                                    null,
                                    null,
                                    0L));
                        }
                    }
                }
            }
        }, false);

        setLoading(true);

        sortFiles(sortType, sortAscending);
    }

    /**
     * Runs on the handler thread. When the UI queue empties, the adapter is notified, load tasks
     * run, the list scrolls to the current folder and a progress dialog raised earlier is hidden.
     * When a task stops the drain, the dialog is shown once for the panel and the same runnable is
     * posted again, so the drain retries until it completes.
     */
    private void runPendingUpdate(Handler handler, Runnable run) {
        if (drainUiTasks()) {
            notifyDataSetChanged();
            drainLoadTasks();
            scrollToCurrentFolder();
            if (progressShown) {
                progressShown = false;
                FileManager fm = FileManager.getInstance();
                fm.getUiCallback().showOrHideNonCancelableProgressDialog(false, fm.getPanelId(this));
            }
        } else {
            if (!progressShown) {
                progressShown = true;
                FileManager fm = FileManager.getInstance();
                fm.getUiCallback().showOrHideNonCancelableProgressDialog(true, fm.getPanelId(this));
            }
            handler.post(run);
        }
    }

    /**
     * Decodes the resource on a cache miss and stores it, so later calls for the same id return
     * the same Bitmap until the cache drops and recycles it. Needs initBitmapCache to have run,
     * since bitmapCache and resources are unset before that.
     */
    public Bitmap getBitmap(int resId) {
        Bitmap bitmap = bitmapCache.get(resId);

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resId);
            bitmapCache.put(resId, bitmap);
        }

        return bitmap;
    }

    /**
     * Removes a selected item, or adds an unselected one unless it is a file with a tracked
     * transfer that FileManager does not report as paused. Returns false only for that refused
     * case. Folders and drives adjust folderCount in both directions; a refused item never changes
     * it, because only plain files can be refused. Acts on the live list at once, unlike the
     * queued changes.
     */
    public boolean toggleSelection(LMIFile item) {
        boolean success;

        if (selectedFiles.contains(item)) {
            success = true;
            selectedFiles.remove(item);
            if (item.isDirectory() || item.isDrive()) {
                folderCount--;
            }
        } else {
            boolean inProgress = false;

            if (!item.isDirectory() && !item.isDrive()) {
                String itemPath = item.getFullPath();
                if (itemPath == null) {
                    // Rows without a full path are resolved against the panel's current folder.
                    itemPath = resolvePath(item.getName());
                }

                inProgress = hasProgress(itemPath) && !FileManager.getInstance().isEntryPaused(getCurrentPath(), itemPath);
            } else {
                folderCount++;
            }

            if (!inProgress) {
                selectedFiles.add(item);
                success = true;
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Same queueing rules as addUiTask, for tasks run after a completed UI drain.
     */
    public void addLoadTask(FlaggedTask task, boolean clear) {
        synchronized (loadTasks) {
            if (clear) {
                loadTasks.clear();
            }
            loadTasks.add(task);
        }
    }

    /**
     * With clear true, tasks not yet drained are discarded before this one is added; clearFiles
     * relies on this to drop stale fills. Locks the same list drainTasks locks.
     */
    public void addUiTask(FlaggedTask task, boolean clear) {
        synchronized (uiTasks) {
            if (clear) {
                uiTasks.clear();
            }

            uiTasks.add(task);
        }
    }

    /**
     * Joins the panel path, turned into a folder path by FileManager.toFolderPath, with the name.
     * If the library has no path for the panel the result is null; if the name is null the bare
     * panel path is returned.
     */
    public String resolvePath(String fileName) {
        long panelId = FileManager.getInstance().getPanelId(this);
        String panelPath = MainController.getIgnitionLib().fmGetPathOfPanel(panelId);

        if (panelPath != null) {
            if (fileName != null) {
                return FileManager.toFolderPath(panelPath) + fileName;
            }
        }

        return panelPath;
    }

    /**
     * Drops selected entries no longer in files, decrementing folderCount for folders and drives.
     * The index advances only when an entry is kept, because a removal shifts the next entry into
     * the current slot. Runs immediately, not through the queue.
     */
    public void pruneSelection() {
        int i = 0;
        while (i < selectedFiles.size()) {
            LMIFile file = selectedFiles.get(i);
            if (files.contains(file)) {
                i++;
            } else {
                selectedFiles.remove(i);
                if (file.isDirectory() || file.isDrive()) {
                    folderCount--;
                }
            }
        }
    }

    /**
     * Queued with clear true, so pending tasks that have not run are discarded and the list is
     * emptied first on the next drain. With ui true the selection and folderCount are reset inside
     * the same task; with false the selection stays for setFiles to narrow.
     */
    public void clearFiles(final boolean ui) {
        addUiTask(new FlaggedTask() {
            @Override
            public void run() {
                files.clear();

                if (ui) {
                    resetSelection(false);
                    folderCount = 0;
                }
            }
        }, true);
    }

    /**
     * Returns false when the item was not selected, leaving folderCount unchanged; contains and
     * remove both rely on LMIFile.equals.
     */
    public boolean deselectFile(LMIFile item) {
        boolean success;

        if (selectedFiles.contains(item)) {
            selectedFiles.remove(item);
            if (item.isDirectory() || item.isDrive()) {
                folderCount--;
            }
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Ends tracking for a transfer. Returns true only when a tracker existed and FileManager still
     * holds an entry for it under the current path; that entry's stale records are then cleared
     * and a redraw is requested. A finish for an unknown path is logged as an error and returns
     * false.
     */
    public boolean fileFinished2(String fileFullPath, boolean ui) {
        LOG.debug("fileFinished(" + fileFullPath + "," + ui + ") #FPU#", ZONE_W + VERBOSE + ZONE_N);
        synchronized (progressMap) {
            boolean result = false;
            fileFullPath = FileUtils.normalizePath(fileFullPath);
            if (progressMap.containsKey(fileFullPath)) {
                progressMap.remove(fileFullPath);
                LOG.debug("fileProgressed() file removed #FPU#", ZONE_W + VERBOSE + ZONE_N);
                FileManager fileManager = FileManager.getInstance();
                if (fileManager.containsEntry(getCurrentPath(), fileFullPath)) {
                    fileManager.clearStaleEntries(getCurrentPath(), fileFullPath);
                    notifySmart();
                    result = true;
                } else {
                    LOG.debug("fileFinished() no need to call smartPostNotifyDataSetChanged() #FPU#", ZONE_W + VERBOSE + ZONE_N);
                }
            } else {
                LOG.error("fileFinished() hasn't been started #FPU#", ZONE_W + VERBOSE + ZONE_N);
            }
            return result;
        }
    }

    /**
     * Updates the tracker for the path, or creates one with a redraw when no start was recorded.
     * The nested fileStarted2 call locks progressMap again, which Java allows because monitors are
     * reentrant. The entry is paused in FileManager after every update.
     */
    public void fileProgressed2(String fileFullPath, int prc, long progBytes) {
        LOG.debug("fileProgressed(" + fileFullPath + "," + prc + "," + progBytes + ") #FPU#", ZONE_W + VERBOSE + ZONE_N);

        synchronized (progressMap) {
            String normalizedPath = FileUtils.normalizePath(fileFullPath);
            if (progressMap.containsKey(normalizedPath)) {
                ProgressTracker fileProgressTracker = progressMap.get(normalizedPath);
                // Not forced, so the bar and size text redraw at most once per 150 ms, though the
                // values are stored on every call.
                fileProgressTracker.update2(prc, progBytes, false);
            } else {
                fileStarted2(fileFullPath, prc, progBytes, true);
            }
            FileManager.getInstance().pauseEntry(getCurrentPath(), normalizedPath);
        }
    }

    /**
     * Records a tracker for a new path with the given percent and byte count; a second start for
     * the same path keeps the existing tracker and logs a warning. A redraw is requested only for
     * a new tracker and only with notify set, while pauseEntry is called in every case.
     */
    public void fileStarted2(String fileFullPath, int prc, long progBytes, boolean notify) {
        LOG.debug("fileStarted(" + fileFullPath + "," + prc + "," + progBytes + "," + notify
                + ") #FPU#", ZONE_W + VERBOSE + ZONE_N);
        synchronized (progressMap) {
            fileFullPath = FileUtils.normalizePath(fileFullPath);
            if (!progressMap.containsKey(fileFullPath)) {
                progressMap.put(fileFullPath, new ProgressTracker(prc, progBytes, fileFullPath));
                LOG.debug("fileProgressed() file recorded #FPU#", ZONE_W + VERBOSE + ZONE_N);
                if (notify) {
                    notifySmart();
                } else {
                    LOG.debug("fileProgressed() _notify was disabled", ZONE_W + VERBOSE + ZONE_N);
                }
            } else {
                LOG.warning("fileProgressed() already started #FPU#", ZONE_W + VERBOSE + ZONE_N);
            }
            FileManager.getInstance().pauseEntry(getCurrentPath(), fileFullPath);
        }
    }

    /**
     * Starts tracking at zero percent and zero bytes.
     */
    public void startFile(String fileFullPath, boolean notify) {
        fileStarted2(fileFullPath, 0, 0, notify);
    }

    public Bitmap getCachedIcon(int resId) {
        Bitmap bitmap = bitmapCache.get(resId);         // eloszor keresse ki, hogy esetleg benne van-e
        if (bitmap == null) {
            bitmap = getBitmap(resId);
        }
        return bitmap;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Returns null for an index at or past the end instead of throwing; getView and
     * isItemInProgress handle that null.
     */
    @Override
    public LMIFile getItem(int index) {
        LMIFile file = null;

        if (files.size() > index) {
            file = files.get(index);
        }

        return file;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    /**
     * Finds the first entry with the same name whose type equals the probe's or is 21, 22 or 24;
     * other types are skipped before the name test. When nothing matches, 0 is returned, so
     * scrollToCurrentFolder then selects the first row. The probe built there has type 23.
     */
    public int indexOfFile(LMIFile file) {
        path:
        for (LMIFile i : files) {
            if (i.getType() != file.getType() &&
                    !(i.getType() == 21) &&
                    !(i.getType() == 22) &&
                    !(i.getType() == 24)) {
                continue path;
            }
            if (file.getName().equals(i.getName())) {
                return files.indexOf(i);
            }
        }

        return 0;
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    /**
     * Reads the snapshot, not the live selection: select three files, call snapshotSelection, then
     * clear the selection, and this still returns three names while getSelectedCount returns 0.
     */
    public String[] getSelectedNames() {
        String names[] = new String[selectedSnapshot.size()];
        int i = 0;
        for (LMIFile file : selectedSnapshot) {
            names[i] = file.getName();
            i++;
        }

        return names;
    }

    /**
     * Unlike getSelectedNames, this copies the live selection.
     */
    public LMIFile[] getSelectedArray() {
        return selectedFiles.toArray(new LMIFile[selectedFiles.size()]);
    }

    /**
     * Filters the snapshot for directories and drives, keeping the snapshot's order.
     */
    public ArrayList<LMIFile> getSelectedFolders() {
        ArrayList<LMIFile> selectedFolders = new ArrayList<LMIFile>();

        LMIFile file;
        for (int i = 0; i < selectedSnapshot.size(); i++) {
            file = selectedSnapshot.get(i);
            if (file.isDirectory() || file.isDrive()) {
                selectedFolders.add(file);
            }
        }

        return selectedFolders;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * Null when no transfer is tracked or none for this path; the path is normalized the same way
     * the tracker keys were.
     */
    public ProgressTracker getProgress(final String fileFullPath) {
        synchronized (progressMap) {
            if (progressMap.size() > 0) {
                return progressMap.get(FileUtils.normalizePath(fileFullPath));
            }
        }

        return null;
    }

    /**
     * Resources are refreshed on every call, but the cache itself is created only once, so later
     * calls with another context keep the first size.
     */
    public final void initBitmapCache(final Context ctx) {
        resources = ctx.getResources();
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();

        if (bitmapCache == null) {
            // an eighth of the memory class
            final int cacheSize = 1024 * 1024 * memClass / 8;
            bitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }

                // Recycles a bitmap that is evicted or replaced, so a Bitmap returned earlier by
                // getBitmap must not be drawn after it leaves the cache.
                @Override
                protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    if (oldValue != null) {
                        oldValue.recycle();
                    }
                }
            };
        }
    }

    public boolean hasSelectedFolders() {
        return folderCount != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An index past the end yields a null item and so false.
     */
    public boolean isItemInProgress(final int index) {
        final LMIFile file = getItem(index);

        return isFileInProgress(file);
    }

    /**
     * Unlike getView, this checks directories and drives too, resolving a missing full path
     * against the panel folder.
     */
    public boolean isFileInProgress(final LMIFile file) {
        if (file != null) {
            String filePath = file.getFullPath();
            if (filePath == null) {
                filePath = resolvePath(file.getName());
            }
            return hasProgress(filePath);
        } else {
            return false;
        }
    }

    public boolean hasProgress(final String fileFullPath) {
        synchronized (progressMap) {
            return progressMap.containsKey(FileUtils.normalizePath(fileFullPath));
        }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row: name, date or progress bar, size, the more-options button, the icon or media
     * thumbnail and the selection background. Recycled rows keep their ViewHolder in the view tag.
     * Without a parent nothing is inflated, so null is returned and the error logged.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (parent != null) {
            LayoutInflater rowInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (rowView == null) {
                holder = new ViewHolder();

                // The full-screen flag is read only when a row is first inflated; recycled rows
                // keep the layout they were created with.
                rowView = rowInflater.inflate(MainController.getInstance().isFullScreen() ? R.layout.row_filelist_xlarge : R.layout.row_filelist, null);

                holder.statusIcon = (ImageView) rowView.findViewById(R.id.statusIcon);
                holder.container = (ViewGroup) rowView.findViewById(R.id.layoutFileRow);
                holder.nameText = (TextView) rowView.findViewById(R.id.lblfilename);
                holder.dateText = (TextView) rowView.findViewById(R.id.lblfiledate);
                holder.progressBar = (ProgressBar) rowView.findViewById(R.id.pbtransfer);
                holder.sizeText = (TextView) rowView.findViewById(R.id.lblfilesize);
                holder.moreButton = (ImageView) rowView.findViewById(R.id.moreOptions);
                holder.nameDateSizeBlock = (LinearLayout) rowView.findViewById(R.id.fileNameDateAndSizeBlock);
                holder.dateProgressHolder = (ViewGroup) rowView.findViewById(R.id.layoutFileDateAndProgreesHolder);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // Covers models built while no activity existed; the parent's context supplies
            // resources and the memory class.
            if (bitmapCache == null) {
                initBitmapCache(parent.getContext());
            }

            LMIFile file = getItem(position);

            if (file != null) {
                holder.nameText.setText(file.getName());

                ProgressTracker fileProgressTracker = null;

                boolean inProgress = false;
                // true when a thumbnail loader provides the icon
                boolean thumbnailLoaded = false;
                // true when this row is an image or video that uses a thumbnail loader
                boolean mediaThumbnail = false;

                int selectedResource;

                // Only plain files are looked up in progressMap, so folders and drives never show
                // a progress bar.
                if (!file.isDirectory() && !file.isDrive()) {
                    String filePath = file.getFullPath();
                    if (filePath == null) {
                        filePath = resolvePath(file.getName());
                    }
                    fileProgressTracker = getProgress(filePath);
                    inProgress = fileProgressTracker != null;
                }

                if (inProgress) {
                    // INVISIBLE rather than GONE keeps the date's space in the layout while the
                    // bar shows.
                    holder.dateText.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // The tag holds the tracker's normalized path; update2 draws only while the
                    // bar's tag still equals its file, which leaves alone a recycled row now
                    // showing another entry.
                    holder.progressBar.setTag(fileProgressTracker.fileName);
                    if (holder.dateProgressHolder != null) {
                        holder.dateProgressHolder.setVisibility(View.VISIBLE);
                    }
                    // Binding to a different bar forces an immediate redraw with the tracker's
                    // latest values.
                    fileProgressTracker.bindViews(holder.progressBar, holder.sizeText);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.progressBar.setTag(null);
                    if (file.isDrive() || file.isSpecialUserDirectory()) {
                        holder.dateText.setVisibility(View.GONE);
                        if (holder.dateProgressHolder != null) {
                            holder.dateProgressHolder.setVisibility(View.GONE);
                        }
                    } else {
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.dateText.setText(file.getCreateDate().toLocaleString());
                        if (holder.dateProgressHolder != null) {
                            holder.dateProgressHolder.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Files always show their size; folders in a size-showing list get an invisible
                // placeholder that keeps its space; drives, special directories, and any folder
                // when showSize is off remove the size view from layout.
                if (!file.isDirectory() && !file.isDrive()) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(file.getSizeAsString(inProgress));
                } else if (showSize && !file.isDrive() && !file.isSpecialUserDirectory()) {
                    holder.sizeText.setVisibility(View.INVISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }

                // The button shows only for a row not in transfer, when nothing is selected or
                // this row is the single selection, and never for drives or special directories.
                // With file A alone selected, A's row shows it and B's does not; with two
                // selected, no row does.
                boolean moreVisible = !inProgress;

                if (moreVisible) {
                    if (getSelectedCount() > 1) {
                        moreVisible = false;
                    } else if (getSelectedCount() == 1) {
                        if (!selectedFiles.contains(file)) {
                            moreVisible = false;
                        }
                    }
                }

                if (moreVisible) {
                    if (file.isDrive() || file.isSpecialUserDirectory()) {
                        moreVisible = false;
                    }
                }

                holder.moreButton.setVisibility(moreVisible ? View.VISIBLE : View.GONE);

                // A new listener is attached on every bind, so a recycled row acts on the entry at
                // its current position.
                holder.moreButton.setOnClickListener(new MoreOptionsClickListener(position));

                try {
                    // from Android Q media store images and videos get a thumbnail from the content resolver
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && MediaStoreFileSource.isMediaStorePath(file.getFullPath())) {

                        Uri uri = Uri.parse(file.getFullPath());
                        String mimeType = contentResolver.getType(uri);

                        // Rows whose type the resolver cannot report keep the plain icon.
                        if (!TextUtils.isEmpty(mimeType)) {
                            String tmp = mimeType.toLowerCase();
                            if (tmp.startsWith("image/") || tmp.startsWith("video/")) {
                                mediaThumbnail = true;
                                // a loader already started for the same uri is kept
                                synchronized (holder.lock) {
                                    if (holder.statusIcon.getTag() == null || !(holder.statusIcon.getTag() instanceof ThumbnailLoader)) {
                                        thumbnailLoaded = false;
                                    } else {
                                        ThumbnailLoader thumbnailLoader = (ThumbnailLoader) holder.statusIcon.getTag();
                                        boolean sameUri = thumbnailLoader.getUri().equals(uri);
                                        boolean currentLoaderDone = thumbnailLoader.isDone();

                                        // A running loader for another uri is canceled; one for
                                        // the same uri is kept whether finished or not, and the
                                        // icon it set or will set stays. A finished loader for
                                        // another uri is simply replaced.
                                        if (!currentLoaderDone && !sameUri) {
                                            thumbnailLoader.cancel();
                                            thumbnailLoaded = false;
                                        } else if (sameUri) {
                                            thumbnailLoaded = true;
                                        } else {
                                            thumbnailLoaded = false;
                                        }
                                    }

                                    if (!thumbnailLoaded) {
                                        // The loader is stored in the icon's tag under the holder
                                        // lock, the same lock the loader holds while delivering,
                                        // so a replacement and a delivery to this view cannot
                                        // interleave.
                                        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(uri, holder.statusIcon, holder.lock);
                                        holder.statusIcon.setTag(thumbnailLoader);
                                        thumbnailLoader.start();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.errorWithThrowable("Cannot init thumbnail loader for " + file.getFullPath(), e, VERBOSE);
                }

                // A row that is no longer a media thumbnail cancels the loader left from its
                // previous entry, so a late thumbnail cannot land on this recycled view.
                if (!mediaThumbnail) {
                    synchronized (holder.lock) {
                        if (holder.statusIcon.getTag() instanceof ThumbnailLoader) {
                            ((ThumbnailLoader) holder.statusIcon.getTag()).cancel();
                            holder.statusIcon.setTag(null);
                        }
                    }
                }

                // When a new loader has just started, the type icon still goes in now and the
                // thumbnail replaces it on arrival; only a kept loader for the same uri skips
                // this.
                if (!thumbnailLoaded) {
                    selectedResource = getIconRes(file);
                    holder.statusIcon.setImageBitmap(getCachedIcon(selectedResource));
                }

                // Blue highlight only for a selected row that is not in transfer.
                if (selectedFiles.contains(file)) {
                    if (!inProgress) {
                        holder.container.setBackgroundResource(R.drawable.row_filelist_bg_selector_blue);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.row_filelist_bg_selector);
                    }
                } else {
                    holder.container.setBackgroundResource(R.drawable.row_filelist_bg_selector);
                }
            }
        } else {
            LOG.error("ListView doesn't exist!!!", ZONE_W + VERBOSE);
            rowView = null;
        }

        return rowView;
    }

    /**
     * True for a null or non-positive id; loadBalancedRefresh2 then uses the shorter 5-second
     * spacing.
     */
    public boolean isNoPanel() {
        return panelId == null || panelId <= 0;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Looks up this model's fragment by tag and, when it has both a breadcrumb and a list view,
     * selects the row named by the breadcrumb segment just below the panel path. An empty segment
     * leaves the scroll position as it is; a null one scrolls to the top, but only when nothing is
     * selected. Called after each completed UI drain.
     */
    public void scrollToCurrentFolder() {
        FragmentManager fragmentManager = MainController.getInstance().getCurrentFragmentManager();
        Fragment fragment = fragmentManager != null ? fragmentManager.findFragmentByTag(fragmentTag) : null;
        if (fragment != null && (fragment instanceof FileListFragment)) {
            FileListFragment fileListFragment = (FileListFragment) fragment;
            BreadCrumb breadCrumb = fileListFragment.getBreadCrumb();
            ListView listView = fileListFragment.getListView();

            if (breadCrumb != null && listView != null) {
                // the breadcrumb part that follows the panel's current path
                String detailedPath = MainController.getIgnitionLib().fmGetPathOfPanel(FileManager.getInstance().getPanelId(this));
                String crumbPart = relativeCrumbPart(breadCrumb, detailedPath);

                if (crumbPart != null) {
                    if (crumbPart.length() > 0) {
                        LMIFile scrollToFile = new LMIFile(23, crumbPart, crumbPart, null, null, 0L, 0L, false, 0, 0L,
                                null, null, 0L, null, null, 0L);
                        int index = ((FileListModel) listView.getAdapter()).indexOfFile(scrollToFile);
                        listView.setSelection(index);
                    }
                } else {
                    if (getSelectedCount() == 0) {
                        listView.setSelection(0);
                    }
                }
            }
        }
    }

    /**
     * Spaces panel refreshes at least 5 s apart with no panel and 15 s apart otherwise. With a
     * panel last refreshed 4 s ago the delay is 11000 ms: a background thread sleeps that long and
     * then refreshes, and calls arriving meanwhile are dropped because refreshScheduled is set.
     * refreshTransfers selects fmRefreshByTransfer over fmRefresh.
     */
    public void loadBalancedRefresh2(boolean refreshTransfers) {
        LOG.debug("loadBalancedRefresh(" + refreshTransfers + ") #FPU#", ZONE_W + VERBOSE);

        if (!refreshScheduled) {
            // The panel id is captured now, so the delayed refresh targets the panel this model
            // had when the call was made.
            final long panelId = FileManager.getInstance().getPanelId(this);
            final long timeDifference = System.currentTimeMillis() - lastRefreshTime;
            final long MAX_DELAY_IN_MSEC = isNoPanel() ? 5000 : 15000;
            final long delay = Math.max(0, MAX_DELAY_IN_MSEC - timeDifference);
            final boolean byTransfer = refreshTransfers;
            if (delay == 0) {
                lastRefreshTime = System.currentTimeMillis();
                if (byTransfer) {
                    MainController.getIgnitionLib().fmRefreshByTransfer(panelId);
                } else {
                    MainController.getIgnitionLib().fmRefresh(panelId);
                }
            } else {
                refreshScheduled = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // An interrupted sleep still falls through to the refresh.
                            Thread.sleep(delay);
                        } catch (Exception e) {
                        }
                        // The flag is cleared before the refresh call, so a request arriving
                        // during it can schedule the next one.
                        lastRefreshTime = System.currentTimeMillis();
                        refreshScheduled = false;
                        if (byTransfer) {
                            MainController.getIgnitionLib().fmRefreshByTransfer(panelId);
                        } else {
                            MainController.getIgnitionLib().fmRefresh(panelId);
                        }
                    }
                }.start();
            }
        } else {
            LOG.debug("loadBalancedRefresh() skipped #FPU#", ZONE_W + VERBOSE);
        }
    }

    /**
     * Refreshes at once, outside the spacing of loadBalancedRefresh2 and without updating
     * lastRefreshTime.
     */
    public void refreshPanel() {
        long panelIdHallosag = FileManager.getInstance().getPanelId(this);
        MainController.getIgnitionLib().fmRefresh(panelIdHallosag);
    }

    /**
     * Copies the live selection for getSelectedNames and getSelectedFolders; later selection
     * changes do not reach the copy.
     */
    public void snapshotSelection() {
        selectedSnapshot = new ArrayList<LMIFile>(selectedFiles);
    }

    /**
     * Selects every row except drives, special user directories and files with an unpaused tracked
     * transfer. The list is built and swapped in, with its folder count, on the next UI drain.
     */
    public void reloadSelection() {
        final FileManager fileManager = FileManager.getInstance();
        final long panelId = fileManager.getPanelId(this);
        // The dialog is shown on the calling thread and hidden by the background thread right
        // after queueing, before the task runs; runPendingUpdate raises its own dialog if the
        // drain does not finish.
        fileManager.getUiCallback().showOrHideNonCancelableProgressDialog(true, panelId);
        new Thread() {
            @Override
            public void run() {
                addUiTask(new FlaggedTask() {
                    @Override
                    public void run() {
                        // Builds a fresh list instead of editing selectedFiles, so the earlier
                        // selection, including any drives, is replaced as a whole.
                        ArrayList<LMIFile> newSelection = new ArrayList<LMIFile>();
                        int folderCount = 0;
                        try {
                            boolean willBeExecuted;
                            for (LMIFile item : files) {
                                willBeExecuted = true;

                                if (item.isDrive() || item.isSpecialUserDirectory()) {
                                    willBeExecuted = false;
                                } else if (item.isDirectory()) {
                                    folderCount++;
                                } else {
                                    String fp = item.getFullPath();
                                    if (fp == null) {
                                        fp = resolvePath(item.getName());
                                    }
                                    if (hasProgress(fp) && !FileManager.getInstance().isEntryPaused(getCurrentPath(), fp)) {
                                        willBeExecuted = false;
                                    }
                                }

                                if (willBeExecuted) {
                                    newSelection.add(item);
                                }
                            }
                        } catch (Exception e) {
                            // On an exception the entries collected so far still become the
                            // selection.
                            LOG.error(e.toString(), ZONE_W + VERBOSE);
                        }

                        // The field is reached through FileListModel.this because the local
                        // folderCount shadows it.
                        selectedFiles = newSelection;
                        FileListModel.this.folderCount = folderCount;
                    }
                }, false);

                notifySmart();
                fileManager.getUiCallback().showOrHideNonCancelableProgressDialog(false, panelId);
            }
        }.start();
    }

    /**
     * Adds without the transfer check that toggleSelection makes; returns false for an item
     * already selected.
     */
    public boolean selectFile(LMIFile file) {
        boolean success;

        if (!selectedFiles.contains(file)) {
            selectedFiles.add(file);
            if (file.isDirectory() || file.isDrive()) {
                folderCount++;
            }

            success = true;
        } else {
            success = false;
        }

        return success;
    }

    /**
     * folderCount is zeroed now while the list clear waits in the queue, so until the next drain
     * hasSelectedFolders is false even though getSelectedCount may still be nonzero.
     */
    public void clearAllSelection() {
        folderCount = 0;
        resetSelection(true);
    }

    public void setPanelId(Long panelId) {
        this.panelId = panelId;
    }

    public void setCurrentPath(final String newValue) {
        this.currentPath = newValue;
    }

    /**
     * Queues three steps that run in order on the next drain: clear, fill, sort; clearFiles drops
     * any tasks still pending. With add true the selection is reset during the clear; with add
     * false it is kept but narrowed to entries of the new list, decrementing folderCount for
     * removed folders and drives. A null list leaves the model empty.
     */
    public void setFiles(final List<LMIFile> files, final boolean add) {
        clearFiles(add);

        addUiTask(new FlaggedTask() {
            @Override
            public void run() {
                if (files != null) {
                    FileListModel.this.files.addAll(files);
                    if (!add) {
                        ArrayList<LMIFile> removeItems = new ArrayList<LMIFile>();
                        for (LMIFile file : selectedFiles) {
                            // Membership uses LMIFile.equals, so an entry survives when the new
                            // listing holds an equal object, not necessarily the same instance.
                            if (!files.contains(file)) {
                                removeItems.add(file);
                                if (file.isDirectory() || file.isDrive()) {
                                    FileListModel.this.folderCount--;
                                }
                            }
                        }

                        selectedFiles.removeAll(removeItems);
                    }
                }
            }
        }, false);

        setLoading(false);

        sortFiles(sortType, sortAscending);
    }

    public void setLoading(boolean value) {
        this.loading = value;
    }

    /**
     * The sort and the new settings apply only when the queued task runs, so getSortType and
     * isSortAscending return the previous values until the next drain.
     */
    public void sortFiles(final int sortType, final boolean sortAscending) {
        addUiTask(new FlaggedTask() {
            @Override
            public void run() {
                FileListModel.this.sortType = sortType;
                FileListModel.this.sortAscending = sortAscending;

                FileComparator comparator = new FileComparator(sortType, sortAscending);
                Collections.sort(files, comparator);

            }
        }, false);

        notifySmart();
    }

    /**
     * Writes in the order the Parcel constructor reads, so adding a field needs matching changes
     * on both sides. The snapshot, trackers, sort settings and folder count are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currentPath);
        dest.writeLong(panelId);
        dest.writeString(fragmentTag);
        dest.writeString(subtitle);
        dest.writeLong(sizeHint);
        dest.writeInt(showSize ? 1 : 0);
        dest.writeList(files);
        dest.writeList(selectedFiles);
    }

    /**
     * Does nothing when FileManager reports panel id 0; otherwise fetches the panel's drives from
     * the library and passes refresh on as the ui flag of loadDrives.
     */
    public void loadDriveList(boolean refresh) {
        FileManager fileManager = FileManager.getInstance();
        long panelIdHallosagEnnel = fileManager.getPanelId(this);
        if (panelIdHallosagEnnel != 0) {
            LMIDrive arrDrivesEncoded[] = MainController.getIgnitionLib().fmGetDriveList(panelIdHallosagEnnel);
            loadDrives(arrDrivesEncoded, refresh);
        }
    }

    /**
     * Posts runPendingUpdate to the current screen's handler, at once when the last redraw is at
     * least 75 ms old, otherwise delayed by the remaining time. For a redraw 30 ms ago the delay
     * is 45 ms, and notifyScheduled blocks further posts until it fires. Without a current screen
     * or handler nothing is posted, so queued tasks wait for a later call.
     */
    public void notifySmart() {
        LOG.debug("smartPostNotifyDataSetChanged() #FPU#", ZONE_W + VERBOSE);
        if (!notifyScheduled) {
            BaseActivityImpl activity = MainController.getInstance().getCurrentScreenController();
            if (activity == null) {
                return;
            }

            final Handler handler = activity.getHandler();
            if (handler == null) {
                LOG.warning("smartPostNotifyDataSetChanged() handler not found #FPU#", ZONE_W + VERBOSE);
                return;
            }

            final long timeDifference = System.currentTimeMillis() - lastNotifyTime;
            final long MAX_DELAY_IN_MSEC = 75;
            final long delay = Math.max(0, MAX_DELAY_IN_MSEC - timeDifference);

            if (delay == 0) {
                lastNotifyTime = System.currentTimeMillis();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runPendingUpdate(handler, this);
                    }
                });
                LOG.debug("smartPostNotifyDataSetChanged() immediate update posted #FPU#", ZONE_W + VERBOSE);
            } else {
                notifyScheduled = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The time is stamped when the delayed runnable fires, so the next 75 ms
                        // window starts from this redraw.
                        lastNotifyTime = System.currentTimeMillis();
                        notifyScheduled = false;
                        runPendingUpdate(handler, this);
                    }
                }, delay);
                LOG.debug("smartPostNotifyDataSetChanged() delayed update posted #FPU#", ZONE_W + VERBOSE);
            }
        } else {
            LOG.debug("smartPostNotifyDataSetChanged() skipped #FPU#", ZONE_W + VERBOSE);
        }
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean needsRefresh() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean value) {
        refreshRequired = value;
    }

    /**
     * The drive list (empty path) or the root folder.
     */
    public boolean isAtRoot() {
        String path = getCurrentPath();
        return TextUtils.isEmpty(path) || "/".equals(path);
    }

    /**
     * The directory part of this panel's open-transfer entries in FileManager.
     */
    public String getKey() {
        return getCurrentPath();
    }

    /**
     * A file appeared in this folder that was not asked for opening: the listing must be
     * refreshed before it is used.
     */
    public void setOpenBlocked(boolean value) {
        refreshRequired = value;
    }

    /**
     * A file registered for opening arrived in this folder: list it now.
     */
    public void openRegisteredFile() {
        refreshRequired = false;
        refreshPanel();
    }

    /**
     * Redraws the list with the queued updates (throttled like notifySmart).
     */
    public void invalidateList() {
        // Redraws with the queued list updates; a reload here would list the folder again on
        // every update.
        notifySmart();
    }

    /**
     * The drive list has no folder to write to or share from.
     */
    public boolean isReadOnly() {
        return TextUtils.isEmpty(getCurrentPath());
    }

    /**
     * Uses LMIFile.equals, like every selection lookup in this class.
     */
    public boolean isSelected(LMIFile file) {
        return selectedFiles.contains(file);
    }

    /**
     * Shows or ends the progress row of an entry of this folder.
     */
    public void setEntryTransferring(String name, boolean transferring) {
        // The name is resolved against the panel path; starting requests a redraw through
        // fileStarted2, while finishing redraws only when FileManager still holds the entry.
        if (transferring) {
            startFile(resolvePath(name), true);
        } else {
            fileFinished2(resolvePath(name), true);
        }
    }

    /**
     * Caches a row's child views in the row's tag so rebinding skips findViewById; getView checks
     * dateProgressHolder for null because findViewById returns null when the inflated layout lacks
     * that view.
     */
    public static class ViewHolder {
        public ViewGroup container;
        ImageView statusIcon; // file type icon or thumbnail
        TextView nameText;
        TextView dateText;
        ProgressBar progressBar;
        ViewGroup dateProgressHolder;
        TextView sizeText;
        LinearLayout nameDateSizeBlock;
        ImageView moreButton;
        /**
         * Shared with that row's ThumbnailLoader, so swapping loaders and delivering a thumbnail
         * never interleave.
         */
        final Object lock = new Object();
    }

    /**
     * Posted to the view's handler so the bitmap is set on that view's thread; it drops its
     * references after running.
     */
    class ThumbnailImageSetter implements Runnable {
        public ThumbnailImageSetter(ImageView iv, Bitmap bmp) {
            view = iv;
            bitmap = bmp;
        }

        @Override
        public void run() {
            view.setImageBitmap(bitmap);
            view = null;
            bitmap = null;
        }

        ImageView view;
        Bitmap bitmap;
    }

    /**
     * Loads one 80 by 80 thumbnail through the content resolver on its own thread, while getView
     * keeps the instance in the icon's tag. The cancellation signal doubles as a delivered flag:
     * it is canceled after posting, so a later cancel is a no-op. done turns true when run ends,
     * however it ends.
     */
    class ThumbnailLoader extends Thread {
        public ThumbnailLoader(Uri uri, ImageView imageView, Object lock) {
            this.uri = uri;
            this.imageView = imageView;
            this.lock = lock;
            this.cancellationSignal = new CancellationSignal();
            this.done = false;
        }

        public void cancel() {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
        }

        public Uri getUri() {
            return uri;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public void run() {
            try {
                // Priority 2, one above Thread.MIN_PRIORITY, puts the thumbnail load below
                // normal-priority threads.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null && imageView != null) {
                    Bitmap thumbnail = contentResolver.loadThumbnail(
                            uri, new Size(80, 80), cancellationSignal);
                    synchronized (lock) {
                        // Checked under the holder lock, so a loader that getView canceled while
                        // the load ran never posts its bitmap.
                        if (!cancellationSignal.isCanceled()) {
                            imageView.getHandler().post(new ThumbnailImageSetter(imageView, thumbnail));
                            cancellationSignal.cancel();
                        }
                    }
                }
            } catch (Exception e) {
                LOG.errorWithThrowable("Cannot load thumbnail for " + uri.toString(), e, VERBOSE);
            } finally {
                // Releasing the view and marking done happen even after an exception, so getView
                // will replace this loader on the next bind for another uri.
                imageView = null;
                done = true;
            }
        }

        Uri uri;
        CancellationSignal cancellationSignal;
        ImageView imageView;
        final Object lock;
        volatile boolean done;
    }

    /**
     * Toggles the clicked row's entry through the fragment, opens the file operations sheet and
     * refreshes the menu; nothing happens when no fragment with this model's tag is found.
     */
    private class MoreOptionsClickListener implements View.OnClickListener {
        private int position;

        public MoreOptionsClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = MainController.getInstance().getCurrentFragmentManager();
            Fragment fragment = fragmentManager != null ? fragmentManager.findFragmentByTag(fragmentTag) : null;
            if (fragment != null && (fragment instanceof FileListFragment)) {
                FileListFragment fileListFragment = (FileListFragment) fragment;
                fileListFragment.toggleFileSelection(FileListModel.this, getItem(position), v);
                fileListFragment.showFileOperationsSheet();

                MainActivityImpl activity = MainController.getInstance().getCurrentScreenController();

                if (activity != null) {
                    activity.updateFileManagerMenu(null);
                }
            }
        }
    }

    /**
     * Holds the latest percent and byte count for one transfer and the row views it draws into;
     * both methods lock on the tracker.
     */
    private class ProgressTracker {
        private long lastUpdate = 0;
        private int progress;
        private String fileName;
        private long bytes;
        private ProgressBar progressBar;
        private TextView sizeText;

        public ProgressTracker(int progress, long bytes, String fileName) {
            this.progress = progress;
            this.bytes = bytes;
            this.fileName = fileName;
        }

        /**
         * Rebinds only when a different bar or size view arrives, then forces a redraw so the new
         * row shows current values at once; a null bar is ignored.
         */
        public void bindViews(ProgressBar progressBar, TextView sizeText) {
            synchronized (this) {
                if (progressBar != null) {
                    if (this.progressBar == null || !this.progressBar.equals(progressBar)
                            || this.sizeText == null || !this.sizeText.equals(sizeText)) {
                        this.progressBar = progressBar;
                        this.sizeText = sizeText;
                        update2(progress, bytes, true);
                    }
                }
            }
        }

        /**
         * Stores the values on every call but draws at most once per 150 ms unless forced. Updates
         * at 0, 100 and 160 ms draw at 0 and 160, the second time with the 160 ms values.
         */
        public void update2(int newProgress, long bytes, boolean force) {
            LOG.trace("update(" + newProgress + "," + bytes + "," + force
                    + ") #FPU#", ZONE_W + VERBOSE);
            synchronized (this) {
                progress = newProgress;
                this.bytes = bytes;
                long time = System.currentTimeMillis();
                long MAX_DELAY = 150;
                // Draws only into a visible, attached bar whose tag still names this tracker's
                // file, so a recycled row showing another entry is left alone.
                if (force || time > lastUpdate + MAX_DELAY) {
                    LOG.debug("update() update progress bar and text #FPU#", ZONE_W + VERBOSE);
                    if (progressBar != null
                            && progressBar.getVisibility() == View.VISIBLE
                            && fileName != null
                            && progressBar.getTag() != null
                            && fileName.equals(progressBar.getTag())
                            && progressBar.getHandler() != null) {
                        if (sizeText != null && sizeText.getHandler() != null) {
                            progressBar.setProgress(progress);
                            // The size text is set on the view's own thread through its handler,
                            // reading bytes when the post runs, so it may show a newer value than
                            // this call passed.
                            sizeText.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    sizeText.setText(LMIFile.getSizeAsString(
                                            ProgressTracker.this.bytes, true));
                                }
                            });
                        }
                    }
                    // The timestamp moves even when nothing was drawn, so the next unforced draw
                    // waits another 150 ms.
                    lastUpdate = time;
                }
            }
            LOG.trace("update() finished #FPU#", ZONE_W + VERBOSE);
        }
    }
}

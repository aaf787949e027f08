/*
 * Wraps a native file-manager controller as a single shared instance that creates file panels and
 * transfers through the native library and tracks them on the Java side. Panel ids returned by the
 * native side map to FileListModel adapters. Transfer ids are kept in an ordered list whose vector
 * is also the lock for the per-transfer notify times and the sort flag. postTransferUpdate hands
 * each update to the current screen's Handler, where finished transfers are destroyed, the list is
 * re-sorted once every transfer has a location, and listeners are notified with throttling. Open
 * transfers are also recorded per directory and file so a panel can mark its entries as
 * transferring, paused or stale.
 */
package app.bga;

import android.os.Handler;

import app.controller.MainController;
import app.device.FmContextParams;
import app.filetransfer.FileUtils;
import app.filetransfer.MediaStoreFileSource;
import app.hosts.FileListModel;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The java wrapper of the native FMController.
 */
public class FileManager {

    /**
     * Base folder for downloads: under scoped storage it is the external directory reported by
     * MainController, otherwise a fixed sdcard mount path.
     */
    public static final String downloadRoot = (MediaStoreFileSource.SCOPED_STORAGE) ? MainController.getExternalDirPath() : "/mnt/sdcard";
    /**
     * Passed to the native controller in the constructor; it is empty when
     * MediaStoreFileSource.ROOT_ALLOWED is set, otherwise it is the download root.
     */
    public static final String downloadPrefix = (MediaStoreFileSource.ROOT_ALLOWED) ? "" : downloadRoot;

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FMManager");
    private static FileManager instance = null;
    /**
     * Maps panel ids returned by the native create calls to the adapters built for them; every
     * access synchronizes on this map.
     */
    private HashMap<Long, FileListModel> panelAdapters = new HashMap<Long, FileListModel>();
    private String downloadPath;
    private FMUserInterfaceCB uiCallback;
    /**
     * Set by addTransfer and cleared only after a posted update has sorted the whole transfer
     * list.
     */
    private boolean sortPending = false;
    /**
     * Busy and failure states as last seen while the network is unavailable; each notification
     * compares against them so the menu is rebuilt only when one of them changes.
     */
    private boolean wasBusy = false;
    private boolean hadFailure = false;
    /**
     * Counts updates posted to the UI handler that have not run yet; non-forced updates are
     * dropped while it is non-zero.
     */
    protected PendingCounter busyCounter = new PendingCounter();

    /**
     * Ids of live transfers in display order; this vector is also the lock for lastNotifyTimes and
     * sortPending.
     */
    private Vector<Long> transferIds;
    /**
     * Time of the last listener notification per transfer id, used for the 150 ms throttle in
     * postTransferUpdate.
     */
    private HashMap<Long, Long> lastNotifyTimes;
    private Vector<TransferListener> listeners;
    /**
     * Open-transfer records, keyed by the normalized "directory#path" string built by makeKey.
     */
    private HashMap<String, TransferEntry> transferEntries;

    /**
     * Normalizes the path and makes sure it ends with a separator so that a file name can be
     * appended. For example, if normalizePath gives "/docs", the result is "/docs/". A path
     * already ending in "/" or "\" is kept, and a null from normalizePath becomes "/".
     */
    public static String toFolderPath(String inputPath) {
        String result = FileUtils.normalizePath(inputPath);
        if (result != null && !result.endsWith("\\") && !result.endsWith("/")) {
            result += "/";
        } else if (result == null) {
            result = "/";
        }
        return result;
    }

    /**
     * Works out and checks the download path before the native controller is created, then gives
     * the native side the callback, a port string read from MainController's raw messages, the
     * download prefix and the app cache directory. The Java-side collections are created only
     * after the native call succeeds.
     */
    private FileManager(FMUserInterfaceCB ui) {
        String port = MainController.getInstance().getRawMessage(30);
        String rootAlloweTag = downloadPrefix;
        String cacheDir = MainController.getInstance().getApplicationContext().getCacheDir().getAbsolutePath();
        this.downloadPath = buildDownloadPath();
        ensureDownloadDir();
        this.uiCallback = ui;
        // If this native call throws, create() logs the error and leaves instance null, so
        // getInstance can return null.
        MainController.getInstance().getIgnitionLib().createFMController(this.uiCallback, port, rootAlloweTag, cacheDir, "");
        this.transferIds = new Vector<Long>();
        this.lastNotifyTimes = new HashMap<Long, Long>();
        this.listeners = new Vector<TransferListener>();
        this.transferEntries = new HashMap<String, TransferEntry>();
    }

    /**
     * Returns the existing instance, or creates one with a default callback; the result is null if
     * creation failed.
     */
    public static synchronized FileManager getInstance() {
        return create(null);
    }

    /**
     * Create the file manager controller using the provided callback handler
     */
    public static synchronized FileManager create(FMUserInterfaceCB ui) {
        // Only the first successful call creates the controller; a callback passed while an
        // instance already exists is ignored.
        if (instance == null) {
            try {
                instance = new FileManager(ui == null ? new FMUserInterfaceCB() : ui);
                log.debug("New FMController created " + instance, FileLogger.VERBOSE
                        + FileLogger.ZONE_T);
            } catch (Exception ex) {
                log.error("FMController initialization failed: " + ex, FileLogger.VERBOSE);
            }
        }
        return instance;
    }

    /**
     * Tears down the native controller and drops the instance, so the next create() builds a new
     * one with a fresh transfer list.
     */
    public static synchronized void clearInstance() {
        if (instance != null) {
            log.debug("Clearing FMController instance: " + instance, FileLogger.VERBOSE
                    + FileLogger.ZONE_T);
            instance.destroyController();
            log.debug("FMController instance cleared: " + instance, FileLogger.VERBOSE
                    + FileLogger.ZONE_T);
            instance = null;
        }
    }

    /**
     * Acts only when the native side reports a live controller. Open dialogs are cancelled first,
     * then the Java transfer list is emptied and the native controller is destroyed. The sleeps
     * block the calling thread for up to 750 + 1500 = 2250 ms.
     */
    private void destroyController() {
        if (MainController.getIgnitionLib().hasLivingFMController()) {
            if (uiCallback.returnAllFMDialogsCancelled()) {
                // give the cancelled dialogs time to close
                try {
                    Thread.sleep(750);
                } catch (Exception e) {
                }
            }
            // Clears only the Java-side list without posting updates; its result decides whether
            // to wait after the native destroy.
            boolean hadTransfers = destroyAllTransfers();
            MainController.getIgnitionLib().fmDestroyFMController();
            if (hadTransfers) {
                // give the destroyed transfers time to finish
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
            }
        }
    }

    public FMUserInterfaceCB getUiCallback() {
        return uiCallback;
    }

    /**
     * Returns null when no adapter is registered for the id, for example after removePanelAdapter.
     */
    public FileListModel getPanelAdapter(long panelId) {
        synchronized (panelAdapters) {
            return panelAdapters.get(panelId);
        }
    }

    /**
     * Retrieve the panel id for the provided adapter.
     *
     * @param model Ignition file adapter
     * @return id of the panel obtained from the native library
     */
    public long getPanelId(FileListModel model) {
        // Returns 0 when the model is not registered, the same id the create*Panel methods treat
        // as failure. The scan compares by identity and keeps the last match it finds.
        long panelId = 0;
        synchronized (panelAdapters) {
            for (HashMap.Entry<Long, FileListModel> entry : panelAdapters.entrySet()) {
                if (entry.getValue() == model) {
                    panelId = entry.getKey();
                }
            }
        }
        return panelId;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Queries the native side for each tracked id and stops at the first transfer that is neither
     * ended nor failed; ids with no progress info are skipped.
     */
    public boolean hasActiveTransfers() {
        synchronized (transferIds) {
            for (int i = 0; i < transferIds.size(); i++) {
                FMTransferProgressInfo fmTransferProgressInfo = MainController
                        .getIgnitionLib()
                        .fmGetTransferProgressInfo(transferIds.get(i));
                if (fmTransferProgressInfo != null && !fmTransferProgressInfo
                        .isEnded() && !fmTransferProgressInfo.isFailed()) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Stops at the first transfer whose info reports failure. The helper calls take the
     * transferIds lock again, which works because Java monitors are reentrant.
     */
    public boolean hasFailedTransfers() {
        synchronized (transferIds) {
            boolean retVal = false;
            for (int i = 0; i < getTransferCount() && !retVal; i++) {
                FMTransferProgressInfo info = getTransferInfo(getTransferIdAt(i));
                if (info != null) {
                    retVal = info.isFailed();
                }
            }

            return retVal;
        }
    }

    /**
     * Asks the native library for a copy or move transfer, where -1 means it was refused. On
     * success the id is tracked, addTransfer posts an immediate forced update, and a usage counter
     * is increased.
     */
    public boolean createCopyMoveTransfer(int function,
                                          long sourcePanel,
                                          String sourcePath,
                                          String[] sourceNames,
                                          long destinationPanel,
                                          String destinationPath) {

        FmContextParams fmEventParams = new FmContextParams(null);
        long transferId =
                MainController.getIgnitionLib().fmCreateCopyMoveTransfer(function,
                        fmEventParams,
                        sourcePanel,
                        sourcePath,
                        sourceNames,
                        destinationPanel,
                        destinationPath);

        if (transferId != -1) {
            addTransfer(transferId);

            // The usage counter is increased only when the transfer was actually created.
            LMITrackHelper.increase(LMITrackHelper.getSingleClientUseSummaryProperties(false),
                    LMITrackHelper.PROP_CSUS_FM_COUNT);
        }

        return transferId != -1;
    }

    /**
     * Creates a transfer that opens a file. On success it records an entry keyed by the panel path
     * and the full file path, so destroyTransfer can later clear the panel's transferring mark.
     * The entry is registered before addTransfer posts the first update.
     */
    public boolean createOpenTransfer(String sourcePanelPath,
                                      long sourcePanel,
                                      String sourcePath,
                                      String filename,
                                      String destinationPath) {

        FMLocalParams fmEventParams = new FMLocalParams(null);
        long transferId = MainController.getIgnitionLib().fmCreateOpenTransfer(sourcePanel,
                sourcePath,
                filename,
                destinationPath,
                fmEventParams);

        if (transferId != -1) {
            // For example, sourcePath "/docs" and filename "a.txt" give the entry path
            // "/docs/a.txt", provided normalizePath keeps "/docs" as it is.
            registerOpenTransfer(sourcePanelPath,
                    FileManager.toFolderPath(sourcePath) + filename,
                    sourcePanel, transferId);
            addTransfer(transferId);
        }

        return transferId != -1;
    }

    /**
     * Indexes at or past the end are ignored, and i must not be negative. With postTransferUpdate
     * true, a forced update is posted before the id is dropped from both the list and the notify
     * times.
     */
    public void removeTransferAt(int i, boolean postTransferUpdate) {
        synchronized (transferIds) {
            if (i < (getTransferCount())) {
                if (postTransferUpdate) {
                    // The posted Runnable runs on the UI thread after the removal below, so
                    // getTransferInfo returns null for this id and listeners receive null info.
                    postTransferUpdate(transferIds.get(i), true);
                }
                lastNotifyTimes.remove(transferIds.get(i));
                transferIds.remove(i);
            }
        }
    }

    /**
     * Removes by value and returns false when the id is not tracked; destroyTransfer relies on
     * that result to skip a second native destroy.
     */
    public boolean removeTransfer(long transferId, boolean postTransferUpdate) {
        synchronized (transferIds) {
            int i = transferIds.indexOf(Long.valueOf(transferId));
            boolean ret = false;
            if (i != -1) {
                removeTransferAt(i, postTransferUpdate);
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Drops only the Java-side adapter mapping; nothing is sent to the native library here.
     */
    public boolean removePanelAdapter(long panelId) {
        synchronized (panelAdapters) {
            return panelAdapters.remove(Long.valueOf(panelId)) != null;
        }
    }

    /**
     * Registers a listener for transfer updates; a listener already registered is not added again.
     *
     * @param tl the listener to add
     */
    public void addTransferListener(TransferListener tl) {
        // The duplicate check runs under the listeners lock, which is also held while notifying,
        // so adding a listener waits until a notification round has finished.
        synchronized (listeners) {
            if (!listeners.contains(tl)) {
                listeners.add(tl);
                log.debug("**** New transferListener added (" + tl.getClass().getSimpleName() + ")." +
                                " Current number of the listeners: " + listeners.size(),
                    FileLogger.ZONE_W + FileLogger.ZONE_X);
            }
        }
    }

    /**
     * Removing a listener that was never registered changes nothing, but the removal is still
     * logged.
     */
    public void removeTransferListener(TransferListener tl) {
        synchronized (listeners) {
            listeners.remove(tl);
            log.debug("**** A transferListener removed (" + tl.getClass().getSimpleName() + ")." +
                            " Current number of the listeners: " + listeners.size(),
                    FileLogger.ZONE_W + FileLogger.ZONE_X);
        }
    }

    /**
     * Passes the language straight to the native library's localization setting.
     */
    public void setLanguage(String language) {
        MainController.getInstance().getIgnitionLib().setLocalizationLanguage(language);
    }

    /**
     * Looks the entry up by the normalized makeKey string, the same form that registerOpenTransfer
     * stores.
     */
    public boolean containsEntry(String directory, String name) {
        synchronized (transferEntries) {
            String key = FileUtils.normalizePath(makeKey(directory, name));
            return transferEntries.containsKey(key);
        }
    }

    /**
     * An unknown entry counts as not paused.
     */
    public boolean isEntryPaused(String directory, String name) {
        synchronized (transferEntries) {
            String key = FileUtils.normalizePath(makeKey(directory, name));
            TransferEntry entry = transferEntries.get(key);
            return entry != null ? entry.isPaused() : false;
        }
    }

    /**
     * Pausing stamps the entry's time and sets the flag; unknown entries are ignored. A paused
     * entry never becomes stale, and it blocks re-registration in registerOpenTransfer.
     */
    public void pauseEntry(String directory, String name) {
        synchronized (transferEntries) {
            String key = FileUtils.normalizePath(makeKey(directory, name));
            TransferEntry entry = transferEntries.get(key);
            if (entry != null) {
                entry.pause();
            }
        }
    }

    /**
     * First resumes the named entry, which refreshes its time so that it survives this sweep, then
     * removes every entry that is not paused and has not been touched for over 60 s.
     */
    public void clearStaleEntries(String directory, String name) {
        synchronized (transferEntries) {
            if (containsEntry(directory, name)) {
                String key = FileUtils.normalizePath(makeKey(directory, name));
                TransferEntry entry = transferEntries.get(key);
                entry.resume();
            }

            // Removing through the iterator avoids a ConcurrentModificationException while entries
            // are deleted during the scan.
            for (Iterator<String> it = transferEntries.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                TransferEntry entry = transferEntries.get(key);
                // An entry that was never paused or resumed still has lastTouched -1, so it is
                // stale on the first sweep.
                if (entry.isStale()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The adapter is built before the native call and stored under the returned id only when that
     * id is non-zero; otherwise the model is discarded and 0 is returned. The map lock is held
     * across the native call, so getPanelAdapter callers wait until the new panel is registered.
     */
    public long createFilesPanel(String hostName, String rootPath, long port, FMFilesParams fmFilesParams) {

        // two-pane layout from screen size class 4 upward
        boolean screenSizeLarge = MainController.getInstance().getScreenSizeClass() >= 4;
        FileListModel model = new FileListModel(screenSizeLarge, hostName, rootPath, port);

        long ret;

        synchronized (panelAdapters) {
            long panelid =
                    MainController.getIgnitionLib().fmCreateFilesFMPanel(this, fmFilesParams);

            if (panelid != 0) {
                panelAdapters.put(panelid, model);
                log.debug("New host file adapter created for FM panel at " + panelid, FileLogger.WARNING);
            }
            ret = panelid;
        }

        return ret;
    }

    /**
     * Works like createFilesPanel but for a host session; a null transactionId is passed to the
     * native side as 0.
     */
    public long createHostPanel(String host, String rootPath, long port, FMHostParams fmHostParams, long sessionId, Long transactionId) {
        boolean screenSizeLarge = MainController.getInstance().getScreenSizeClass() >= 4;
        FileListModel model = new FileListModel(screenSizeLarge, host, rootPath, port);

        synchronized (panelAdapters) {
            long panelid =
                    MainController.getIgnitionLib().fmCreateHostFMPanel(this, fmHostParams, sessionId, transactionId != null ? transactionId.longValue() : 0);

            if (panelid != 0) {
                panelAdapters.put(panelid, model);
                log.debug("New host file adapter created for FM panel at " + panelid, FileLogger.WARNING);
            }

            return panelid;
        }
    }

    /**
     * Local panels get an adapter with an empty root path and port -1.
     */
    public long createLocalPanel(String path, FMLocalParams fmLocalParams) {
        boolean screenSizeLarge = MainController.getInstance().getScreenSizeClass() >= 4;
        FileListModel model = new FileListModel(screenSizeLarge, path, "", -1);

        long ret;

        synchronized (panelAdapters) {
            long panelid =
                    MainController.getIgnitionLib().fmCreateLocalFMPanel(this, fmLocalParams);

            if (panelid != 0) {
                panelAdapters.put(panelid, model);
                log.debug("New local file adapter created for FM panel at " + panelid, FileLogger.WARNING);
            }
            ret = panelid;
        }

        return ret;
    }

    /**
     * The native transfer is destroyed on a separate thread, so calling this
     * from the UI thread doesn't block it.
     */
    public void destroyTransfer(final long transferId, boolean postTransferUpdate) {
        // The thread starts only when removeTransfer found the id, so an id that is untracked or
        // already destroyed is not destroyed natively again.
        synchronized (transferIds) {
            if (removeTransfer(transferId, postTransferUpdate)) {
                Thread t = new Thread() {
                    public void run() {
                        // The blocking native destroy runs here, off the caller's thread; the
                        // entry scan below starts only after it returns.
                        MainController.getIgnitionLib().fmDestroyTransfer(transferId);
                        String filename = null;
                        long panelId = 0;
                        synchronized (transferEntries) {
                            for (String key : transferEntries.keySet()) {
                                TransferEntry entry = transferEntries.get(key);
                                if (entry.getTransferId() == transferId) {
                                    // The file name is the last path segment of the key after the
                                    // first "#". For example, "/docs#/docs/a.txt" gives "a.txt".
                                    // Only the first entry matching the transfer is handled, and
                                    // the entry itself stays in transferEntries.
                                    int lastSlash = key.indexOf("#");
                                    if (lastSlash != -1) {
                                        filename = key.substring(lastSlash + 1);
                                        filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                                        panelId = entry.getPanelId();
                                    }
                                    break;
                                }
                            }
                        }
                        // The adapter takes its own lock, so it is updated after transferEntries
                        // is released.
                        if (filename != null) {
                            FileListModel adapter = getPanelAdapter(panelId);
                            if (adapter != null) {
                                adapter.setEntryTransferring(filename, false);
                            }
                        }
                    }
                };
                t.start();
            }
        }
    }

    /**
     * Empties only the Java-side list: no updates are posted and no native transfers are
     * destroyed. Returns whether any transfer was present.
     */
    public boolean destroyAllTransfers() {
        log.debug("Destroying all FM Transfers.", FileLogger.ZONE_M + FileLogger.ZONE_T);
        synchronized (transferIds) {
            boolean ret = false;
            while (transferIds.size() > 0) {
                removeTransferAt(0, false);
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Under scoped storage the product name is left out, giving downloadRoot + "/Downloads";
     * otherwise a product name "X" gives "/mnt/sdcard/XDownloads".
     */
    public String buildDownloadPath() {
        return downloadRoot + "/" + ( MediaStoreFileSource.SCOPED_STORAGE ? "" : MainController.getInstance().getProductName()) + "Downloads";
    }


    /**
     * Checks the download directory and creates it if it doesn't exist.
     * If the check fails (and scoped storage is not used), one more attempt is made
     * with a download directory under the external storage directory.
     */

    public void ensureDownloadDir() {
        // The loop runs at most twice: once for the current path and, only if that check fails
        // outside scoped storage, once more for a path under the external directory.
        boolean trySomethingElse = false;
        boolean directoryCheckHasFailed;
        do {
            directoryCheckHasFailed = false;
            String prompt = getDownloadPath();
            try {
                File testDirFile = new File(prompt);
                if (testDirFile.exists()) {
                    if (!testDirFile.isDirectory()) {
                        log.error("The path of download directory (" + prompt + ") " +
                                "is reserved. We can't use that.", FileLogger.VERBOSE);
                        directoryCheckHasFailed = true;
                    } else {
                        log.debug("Everything seems to be OK with the download directory (" + prompt +
                                ").", FileLogger.VERBOSE);
                    }
                } else {
                    log.error("The path of download directory (" + prompt + ") doesn't exist." +
                            " Trying to create that...", FileLogger.VERBOSE);
                    // mkdirs returns false if the directory appeared in the meantime; the
                    // isDirectory check accepts that case as success.
                    if (!testDirFile.mkdirs() && !testDirFile.isDirectory()) {
                        directoryCheckHasFailed = true;
                    }
                }
            } catch (Exception e) {
                log.debug("Can't check or create the download directory (" + prompt + ").",
                        FileLogger.VERBOSE);
                directoryCheckHasFailed = true;
            }
            // Only a first failure outside scoped storage triggers a retry; on a second pass
            // trySomethingElse is already true, so it is reset and the loop ends.
            if (directoryCheckHasFailed && !trySomethingElse && !MediaStoreFileSource.SCOPED_STORAGE) {
                trySomethingElse = true;
            } else {
                trySomethingElse = false;
            }
            if (trySomethingElse) {
                // If the external directory is null, downloadPath is left unchanged and the loop
                // checks the same path once more before ending.
                String newDownloadPath = MainController.getExternalDirPath();
                if (newDownloadPath != null) {
                    this.downloadPath = newDownloadPath + "/" + MainController.getInstance()
                            .getProductName() + "Downloads";
                    // No retry if the new path equals what buildDownloadPath gives, since that
                    // path has just been checked.
                    trySomethingElse = !downloadPath.equals(buildDownloadPath());
                    if (trySomethingElse) {
                        log.debug("We retry another path: " + downloadPath, FileLogger.VERBOSE);
                    } else {
                        log.debug("OS said the same path for downloads what we have already" +
                                " tried!", FileLogger.VERBOSE);
                    }
                }
            }
        } while (trySomethingElse);
        // A failed check is only logged; downloadPath keeps the last value that was tried.
        if (directoryCheckHasFailed) {
            log.error("Do not have appropriate path for downloads!", FileLogger.VERBOSE);
        } else {
            log.info("Finally the directory for downloads will be: " + downloadPath,
                    FileLogger.VERBOSE);
        }
    }

    public int getTransferCount() {
        synchronized (transferIds) {
            return transferIds.size();
        }
    }

    /**
     * Returns -1 for an index past the end, the same value the native create calls use for
     * failure.
     */
    public long getTransferIdAt(int i) {
        synchronized (transferIds) {
            return i < getTransferCount() ? transferIds.get(i) : -1;
        }
    }

    /**
     * Only ids still in the list reach the native query; removed ids yield null.
     */
    public FMTransferProgressInfo getTransferInfo(long transferID) {
        synchronized (transferIds) {
            boolean validTransfer = transferIds.contains(Long.valueOf(transferID));
            return validTransfer ?
                    MainController.getIgnitionLib().fmGetTransferProgressInfo(transferID) :
                    null;
        }
    }

    /**
     * Marks the list for re-sorting and posts a forced update, so listeners see the new transfer
     * at once.
     */
    private void addTransfer(long transferID) {
        synchronized (transferIds) {
            transferIds.add(Long.valueOf(transferID));
            sortPending = true;
            postTransferUpdate(transferID, true);
        }
    }

    /**
     * Registration is skipped while the same entry is paused, so the paused record is kept rather
     * than replaced by a new one.
     */
    private void registerOpenTransfer(String directory, String entry, long panelId, long transferId) {
        synchronized (transferEntries) {
            if (!isEntryPaused(directory, entry)) {
                String key = FileUtils.normalizePath(makeKey(directory, entry));
                transferEntries.put(key, new TransferEntry(panelId, transferId));
            }
        }
    }

    /**
     * destroyTransfer splits keys at the first "#" to recover the file path, so this separator
     * must stay in step with that code.
     */
    private String makeKey(String directory, String entry) {
        return directory + "#" + entry;
    }

    /**
     * Posts a transfer update to the UI thread. Unless forced, the update is skipped
     * while a previous one is still pending, and listeners are notified at most every 150 ms
     * per transfer.
     */
    public void postTransferUpdate(final long transferId, boolean forceUpdate) {
        // A non-forced call yields first, giving a pending update a chance to run before the busy
        // check below.
        if (!forceUpdate) {
            try {
                Thread t = Thread.currentThread();
                t.yield();
            } catch (Exception e) {

            }
        }
        // While any posted update has not run yet, non-forced updates are dropped; forced ones are
        // always posted.
        if (!forceUpdate && busyCounter.getCount() != 0) {
            return;
        }
        // Counted before posting; it is released on every path, either right away when there is no
        // handler or as the first step inside the Runnable.
        busyCounter.acquire();
        BaseActivityImpl b;
        b = MainController.getInstance().getCurrentScreenController();
        Handler handler = null;
        if (b != null) {
            handler = b.getHandler();
        }
        // With no current screen or no handler, the update is dropped.
        if (handler == null) {
            busyCounter.release();
            return;
        } else {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Released before the work so that a new update can be posted
                                 // while this one runs.
                                 busyCounter.release();
                                 boolean finishNow = false;
                                 boolean isSortDone = false;
                                 boolean doNotify = false;
                                 FMTransferProgressInfo info;
                                 synchronized (transferIds) {
                                     info = getTransferInfo(transferId);
                                     // A transfer that ended without failing is destroyed here; it
                                     // then gets one final notification with finishNow set.
                                     if (info != null && info.isEnded() && !info.isFailed()) {
                                         destroyTransfer(transferId, false);
                                         finishNow = true;
                                     }
                                     // Sorting waits until every transfer has a non-empty
                                     // location. The scan stops at the first one without it, which
                                     // leaves sortPending set for a later update.
                                     if (sortPending) {
                                         Vector<FMTransferProgressInfo> vecInfos = new Vector<FMTransferProgressInfo>();
                                         int transfers = getTransferCount(), index = 0;
                                         for (; index < transfers; ++index) {
                                             FMTransferProgressInfo tpi = getTransferInfo(transferIds.get(index));
                                             vecInfos.add(tpi);
                                             if (tpi == null || tpi.getLocation() == null || tpi.getLocation().equals("")) {
                                                 break;
                                             }
                                         }

                                         // The assignment inside the condition records whether the
                                         // scan reached the end of the list.
                                         if (isSortDone = (index == transfers)) {
                                             log.debug("We have titles for all the transfers.", FileLogger.ZONE_W);
                                             boolean swapMade;
                                             // Bubble sort that moves an element forward while its
                                             // location is greater than the one before it, so
                                             // locations end in descending string order.
                                             // transferIds is permuted in the same way to keep
                                             // both vectors aligned. For example, locations
                                             // "a","c" become "c","a".
                                             do {
                                                 swapMade = false;
                                                 for (int i = 0; i < transfers - 1; ++i) {
                                                     String name = vecInfos.get(i).getLocation();

                                                     if (name.compareTo(vecInfos.get(i + 1).getLocation()) < 0) {
                                                         FMTransferProgressInfo tmpInfo = vecInfos.get(i + 1);
                                                         vecInfos.remove(i + 1);
                                                         vecInfos.insertElementAt(tmpInfo, i);

                                                         Long tmp = transferIds.get(i + 1);
                                                         transferIds.remove(i + 1);
                                                         transferIds.insertElementAt(tmp, i);
                                                         swapMade = true;
                                                     }
                                                 }
                                             } while (swapMade);

                                             sortPending = false;
                                         } else {
                                             log.warning("We do NOT have titles for all the transfers.", FileLogger.ZONE_W);
                                         }
                                     }
                                     Long transferID = Long.valueOf(transferId);
                                     long currentTime = System.currentTimeMillis();
                                     // Notifies if the update was forced, finished the transfer or
                                     // completed the sort. Otherwise a first update notifies only
                                     // when info exists, and later ones only after 150 ms: a last
                                     // notify at 1000 ms allows the next at 1150 ms.
                                     Long lastNotifyTime = lastNotifyTimes.get(transferID);
                                     doNotify = forceUpdate || finishNow
                                             || isSortDone
                                             || (lastNotifyTime == null ? info != null : lastNotifyTime + 150 <= currentTime);
                                     if (doNotify) {
                                         // A finished transfer gets no timestamp, so its removed
                                         // id does not come back into lastNotifyTimes.
                                         if (!finishNow) {
                                             lastNotifyTimes.put(transferID, Long.valueOf(currentTime));
                                         }
                                         // Only while the network is unavailable is the menu
                                         // rebuilt, and only when the busy or failure state has
                                         // changed since the last rebuild.
                                         if (MainController.getInstance().isNetworkUnavailable()) {
                                             boolean isBusy = FileManager.getInstance().getTransferCount() > 0;
                                             boolean hasFailure = FileManager.getInstance().hasFailedTransfers();
                                             if (wasBusy != isBusy || hadFailure != hasFailure) {
                                                 MainActivityImpl main = MainController.getInstance().getCurrentScreenController();
                                                 if (main != null) {
                                                     if (MainController.getInstance().isNetworkUnavailable()) {
                                                         main.invalidateMenu(false);
                                                     }
                                                     wasBusy = isBusy;
                                                     hadFailure = hasFailure;
                                                 }
                                             }
                                         }
                                     }
                                 }
                                 // Listeners are called after the transferIds lock is released,
                                 // under the listeners lock. The last argument is true for forced,
                                 // finished or sort-triggered updates.
                                 if (doNotify) {
                                     synchronized (listeners) {
                                         for (int i = 0; i < listeners.size(); ++i) {
                                             listeners.get(i).onTransferUpdated(transferId, info,
                                                     finishNow || forceUpdate || isSortDone);
                                         }
                                     }
                                 }
                             }
                         }

            );
        }
    }
    /**
     * Record of an open transfer: the panel and transfer it belongs to, its pause state, and the
     * time of its last pause or resume, which is used for staleness.
     */
    class TransferEntry {
        private long panelId;
        private long transferId;
        /**
         * Holds -1 until the first pause or resume.
         */
        private volatile long lastTouched = -1;
        private volatile boolean paused = false;

        public TransferEntry(long pid, long tid) {
            panelId = pid;
            transferId = tid;
        }

        public long getPanelId() {
            return panelId;
        }

        public long getTransferId() {
            return transferId;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * Stale means the entry is not paused and has not been touched within the last 60 000 ms.
         */
        public boolean isStale() {
            long now = System.currentTimeMillis();
            return (lastTouched < (now - 60 * 1000)) && !paused;
        }

        public void pause() {
            lastTouched = System.currentTimeMillis();
            paused = true;
        }

        public void resume() {
            lastTouched = System.currentTimeMillis();
            paused = false;
        }
    }
    /**
     * Counter for updates that have been posted but not yet run; every method locks on the counter
     * itself, so it can be updated from any thread.
     */
    class PendingCounter {
        private long count = 0;
        public void release() {
            synchronized(this) {
                count--;
            }
        }
        public void acquire() {
            synchronized(this) {
                count++;
            }
        }
        public long getCount() {
            synchronized(this) {
                return count;
            }
        }
    }
}

package com.mivilin.ignition.android.nativeif;

import static com.mivilin.ignition.android.util.FileLogger.VERBOSE;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_N;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_W;

import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.documentfile.provider.DocumentFile;

import com.mivilin.ignition.android.model.FMPanelInfo;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import app.hosts.FileListModel;

import app.events.PromptMessage;

import app.dialog.FileListFragment;

import app.controller.MainController;
import app.controller.MainFlows;

import app.filetransfer.MediaStoreFileSource;
import app.filetransfer.FileUtils;

import app.bga.FileManager;

/**
 * Callbacks of the native file manager.
 */
public class FMUserInterfaceCB {

    private static TagLogger LOGGER = FileLogger.createTagLogger("FMUserInterfaceCB");

    /**
     * Pending dialogs, one per native panel pointer; an entry lives from a start...FMDialog call
     * until that call stops waiting or all dialogs are cancelled.
     */
    private HashMap<Long, DialogRequest> dialogRequests;

    public FMUserInterfaceCB() {
        dialogRequests = new HashMap<Long, FMUserInterfaceCB.DialogRequest>();
    }

    private DialogRequest getDialogRequest(long key) {
        synchronized (dialogRequests) {
            return dialogRequests.get(key);
        }
    }

    /**
     * Object used for dialog requests
     */
    class DialogRequest {

        /**
         * Pairs the prompt's request ID and the button ID that means cancel with the answer
         * delivered from the UI.
         */
        private int requestId;
        private int cancelId;
        private Object result;
        /**
         * Capacity one: holds the single button or cancel ID that releases the waiting thread;
         * further offers are dropped while it is full.
         */
        private ArrayBlockingQueue<Integer> resultQueue = new ArrayBlockingQueue<Integer>(1);

        public DialogRequest(int requestId, int cancelId) {
            this.requestId = requestId;
            this.cancelId = cancelId;
        }

        public Object getResult() {
            return result;
        }

        public ArrayBlockingQueue<Integer> getResultQueue() {
            return resultQueue;
        }

        public int getCancelId() {
            return cancelId;
        }

        public void setResult(Object result) {
            this.result = result;
        }

    }

    // == Callback methods ==

    /**
     * Request to close the progress indicator and go back to the start page.
     *
     * @param nativePanelPtr Native handle of the panel.
     * @param keepOpened     not used
     */
    public void closeFMPanel(long nativePanelPtr, boolean keepOpened) {

        // get the correct panel and clean up the corresponding progress bar
        FileListModel fileListModel = FileManager.getInstance().getPanelAdapter(nativePanelPtr);
        // Without an adapter for the pointer nothing is closed. Otherwise the progress bar is
        // closed, the current activity (if any) shows page 0, then the page name is sent.
        if (fileListModel != null) {
            MainFlows.Companion.closeProgressBar(fileListModel.getFragmentTag(), nativePanelPtr);
            MainActivityImpl mainActivity = MainController.getInstance().getCurrentScreenController();
            if (mainActivity != null) {
                mainActivity.showPage(0);
            }
            MainFlows.Companion.sendPageName(fileListModel.getFragmentTag());
        }
    }

    /**
     * File is ready to open in the target directory.
     *
     * @param panelNativePtr        Native handle of the FM panel
     * @param sourceFileId          source file
     * @param sourceTaskId          source directory
     * @param wantedPathAndFileName target file
     * @param targetPathAndFileName target directory
     */

    public void fileReadyForOpen(long panelNativePtr, String sourceFileId, String sourceTaskId, String wantedPathAndFileName, String targetPathAndFileName) {

        // The path opened is toFolderPath(targetPathAndFileName) followed by
        // wantedPathAndFileName; the source IDs are only logged.
        LOGGER.trace(String.format("FMController: FileReadyForOpen(" +
                "srcFile&Dir: '%s','%s'; destFile&Dir: '%s','%s')",
                sourceFileId, sourceTaskId, wantedPathAndFileName, targetPathAndFileName),
                ZONE_N + ZONE_W);

        // Open the file from the target directory
        MainFlows.Companion.openFile(
                FileManager.toFolderPath(targetPathAndFileName) + wantedPathAndFileName);
    }

    /**
     * @param key native pointer of the FM panel
     */
    public int getFMDialogCancelResultID(long key) {
        synchronized (dialogRequests) {
            DialogRequest request = dialogRequests.get(key);
            // Returns -1 when no dialog is pending for this panel.
            return (request != null ? request.getCancelId() : -1);
        }
    }

    /**
     * Indicates whether something is waiting for result, or not.
     *
     * @param nativeFmPanelPtr a dialog request identifier, sort of
     * @return false if the item is not in the queue
     */
    public boolean isSomethingWaitingForResult(long nativeFmPanelPtr) {
        // True from registration until the waiting call removes its entry or
        // returnAllFMDialogsCancelled clears the map.
        return (getDialogRequest(nativeFmPanelPtr) != null);
    }

    /**
     * Asks the App for update the list.
     *
     * @param nativeFmPanelPtr Native handle of the panel.
     */
    public void notifyDriveListUpdated(long nativeFmPanelPtr) {
        // get proper file adapter and set the refresh required flag if needed
        FileListModel adapter = FileManager.getInstance().getPanelAdapter(nativeFmPanelPtr);
        if (adapter != null) {
            // The refresh flag is set only when the adapter already reports needsRefresh(); an
            // unknown panel changes nothing.
            if (adapter.needsRefresh()) {
                adapter.setRefreshRequired(true);
            }
        }
    }

    /**
     * Notifies the App that a file download/upload has finished
     *
     * @param nativeFmPanelPtr Native handle of the panel.
     * @param strPathAfrFile   File name and path of the file, with the extension.
     * @param bSuccess         Indicates whether the transfer was successful or not.
     */
    public void notifyFileFinished(long nativeFmPanelPtr, String strPathAfrFile, boolean bSuccess) {

        LOGGER.debug("notifyFileFinished(" + nativeFmPanelPtr + "," +
                strPathAfrFile + "," + bSuccess + ")", ZONE_N + ZONE_W);

        FileListModel fileAdapter = FileManager.getInstance().getPanelAdapter(nativeFmPanelPtr);
        if (fileAdapter != null) {
            fileAdapter.fileFinished2(strPathAfrFile, bSuccess);

        } else {
            // A callback for an unknown panel is only logged.
            LOGGER.error("notifyFileFinished() FileAdapter not found", ZONE_N + ZONE_W);
        }
    }

    /**
     * Sends a file list of a directory to the Android app.
     *
     * @param nativeFmPanelPtr Native handle of the panel.
     */
    public void notifyFileListUpdated(long nativeFmPanelPtr) {
        // Get the file list
        ArrayList<LMIFile> driveList = new ArrayList<LMIFile>();
        long lFileCount = MainController.getIgnitionLib().fmGetFileCount(nativeFmPanelPtr);
        boolean refreshEverything = true;
        // Entries are read by index up to the native count. A drive entry ends the scan and clears
        // refreshEverything, so the collected files are not set below.
        for (long i = 0; i < lFileCount; i++) {
            LMIFile pfFile = MainController.getIgnitionLib().fmGetFile(nativeFmPanelPtr, i);
            // stop the listing at the first drive entry
            if (pfFile.isDrive()) {
                refreshEverything = false;
                break;
            }

            // "." and ".." are never added to the list.
            if (!pfFile.getName().equals("..") && !pfFile.getName().equals(".")) {
                driveList.add(pfFile);
            }
        }

        // get proper file adapter then set files
        FileListModel fileAdapter = FileManager.getInstance().getPanelAdapter(nativeFmPanelPtr);
        if (fileAdapter != null) {
            // Serializes updates of the same adapter between concurrent callers.
            synchronized (fileAdapter) {
                // Get path of the panel
                String strPathOfPanel = MainController.getIgnitionLib().fmGetPathOfPanel(nativeFmPanelPtr);
                boolean notifyFragment = false;
                // No drive in the list and the panel has a path: set the files
                if (refreshEverything && !TextUtils.isEmpty(strPathOfPanel)) {
                    fileAdapter.setFiles(driveList, false);
                    notifyFragment = true;
                } else if (!fileAdapter.needsRefresh()) {
                    // At root the panel is moved to /mnt and the fragment is not notified from
                    // this call.
                    if (fileAdapter.isAtRoot()) {
                        String[] outPath = new String[1];
                        // change to mnt when at root
                        MainController.getIgnitionLib().fmChangeDirectory(nativeFmPanelPtr, "/mnt", outPath); // Go to /mnt instead of /

                    } else {
                        fileAdapter.setRefreshRequired(true);
                        notifyFragment = true;
                    }
                } else {
                    // The adapter already needs a refresh: only the fragment is notified, with no
                    // change to the files.
                    notifyFragment = true;
                }

                // notify the file list fragment
                if (notifyFragment) {

                    // get fragment manager
                    FragmentManager fragmentManager = MainController.getInstance().getCurrentFragmentManager();
                    Fragment fragment = null;
                    if (fragmentManager != null) {
                        // get fragment by tag
                        fragment = fragmentManager.findFragmentByTag(fileAdapter.getFragmentTag());
                    }
                    // Notified only if the current fragment manager holds a FileListFragment under
                    // the adapter's tag; otherwise the update reaches no fragment.
                    if (fragment != null && fragment instanceof FileListFragment) {
                        // notify file list fragment
                        ((FileListFragment) fragment).onListUpdated(strPathOfPanel, true);
                    }
                }
            }
        } else {
            LOGGER.warning(" *******************************************", ZONE_N + ZONE_W);
            LOGGER.warning(" * File adapter not found for a file list. *", ZONE_N + ZONE_W);
            LOGGER.warning(" *******************************************", ZONE_N + ZONE_W);
        }
    }

    /**
     * Notifies the App that a file download/upload has made progress.
     *
     * @param nativeFmPanelPtr Native handle of the panel.
     * @param strPathAfrFile   File name and path of the file, with the extension.
     * @param lProgress        Progress of the transfer.
     */
    public void notifyFileProgressed(long nativeFmPanelPtr, String strPathAfrFile, int lProgress, long currentSpeedInBps) {
        LOGGER.trace("notifyFileProgressed(" + nativeFmPanelPtr + "," +
                strPathAfrFile + "," + lProgress + "," + currentSpeedInBps + ")", ZONE_N + ZONE_W);

        FileListModel fileAdapter = FileManager.getInstance().getPanelAdapter(nativeFmPanelPtr);
        if (fileAdapter != null) {
            fileAdapter.fileProgressed2(strPathAfrFile, lProgress, currentSpeedInBps);

        } else {
            LOGGER.error("notifyFileStarted() FileAdapter not found", ZONE_N + ZONE_W);
        }
    }

    /**
     * Notifies the App that a file download/upload has started.
     *
     * @param nativeFmPanelPtr Native handle of the panel.
     * @param pathAndFileName  File name and path of the file, with the extension.
     */
    public void notifyFileStarted(long nativeFmPanelPtr, String pathAndFileName) {

        LOGGER.trace("notifyFileStarted(" + nativeFmPanelPtr + "," +
                pathAndFileName + ")", ZONE_N + ZONE_W);

        FileListModel fileAdapter = FileManager.getInstance().getPanelAdapter(nativeFmPanelPtr);
        if (fileAdapter != null) {
            fileAdapter.startFile(pathAndFileName, false);

            // Compare the panel's current folder with the folder of the transferred file
            String currentFmPanelPath = FileManager.toFolderPath(
                    MainController.getIgnitionLib().fmGetPathOfPanel(nativeFmPanelPtr));

            String pairingPath;
            // Both sides of the comparison below go through toFolderPath, so folder paths compare
            // in the same form. For content URIs the folder is the MediaStore root or the resolved
            // parent; a null parent leaves pairingPath null, which never equals the panel path and
            // counts as being outside the target folder.
            if (FileUtils.isContentUri(pathAndFileName)) {
                // this is a MediaStore folder
                if (MediaStoreFileSource.isMediaStorePath(pathAndFileName)) {
                    pairingPath = MediaStoreFileSource.getMediaStoreRoot(pathAndFileName);

                } else {
                    // get parent of file using the uri
                    DocumentFile parent = MediaStoreFileSource.resolveFile(pathAndFileName).getParentFile();
                    if (parent != null) {
                        pairingPath = FileManager.toFolderPath(FileUtils.getDecodedPath(parent));

                    } else {
                        pairingPath = null;
                    }
                }

            } else {
                pairingPath = FileManager.toFolderPath(FileUtils.getParentPath(pathAndFileName));
            }

            if (currentFmPanelPath.equals(pairingPath)) {
                // Reached only when the user is in the transfer's folder: a file not registered
                // with FileManager under this adapter's key blocks opening, a registered one is
                // opened.
                if (!FileManager.getInstance().containsEntry(fileAdapter.getKey(), pathAndFileName)) {
                    LOGGER.debug("notifyFileStarted() file is NOT registered for opening", ZONE_N + ZONE_W);
                    fileAdapter.setOpenBlocked(true);
                } else {
                    LOGGER.debug("notifyFileStarted() file is registered for opening", ZONE_N + ZONE_W);
                    fileAdapter.openRegisteredFile();
                }
            } else {
                LOGGER.debug("notifyFileStarted() user is (" + currentFmPanelPath + ") not in the target directory (" + pairingPath + ")", ZONE_N + ZONE_W);
            }

        } else {
            LOGGER.error("notifyFileStarted() FileAdapter not found", ZONE_N + ZONE_W);
        }
    }

    /**
     * Notifies transfer listeners about new or removed transfers.
     *
     * @param transferId Transfer ID of the transfer.
     * @param added      Transfer was added.
     */
    public void notifyTransferListeners(long transferId, boolean added) {
        // notify listeners about transfer update
        FileManager.getInstance().postTransferUpdate(transferId, added);
    }

    /**
     * Cancels all FM dialogs while returning the value for "cancel".
     *
     * @return {@code true} if something was cancelled
     */
    public boolean returnAllFMDialogsCancelled() {

        LOGGER.debug("Cancelling all FM dialogs.", VERBOSE + ZONE_W);

        boolean bReturn = false;
        synchronized (dialogRequests) {
            // Each pending waiter is woken with its own cancel ID, then the map is cleared at
            // once; the woken threads' own removals then find nothing. Returns true only if at
            // least one request was pending.
            for (Map.Entry<Long, DialogRequest> entry : dialogRequests.entrySet()) {
                DialogRequest request = entry.getValue();
                request.setResult(null);
                request.getResultQueue().offer(request.getCancelId());
                bReturn = true;
            }
            dialogRequests.clear();
        }
        return bReturn;
    }

    /**
     * Returns a FM dialog result, which was cancelled.
     */
    public void returnFMDialogCancelled(long fmPanelNativePtr) {
        synchronized (dialogRequests) {
            DialogRequest request = dialogRequests.get(fmPanelNativePtr);
            // Wakes the waiting thread with the cancel ID; the entry stays in the map until that
            // thread removes it. If an ID is already queued, this offer is dropped.
            if (request != null) {
                request.setResult(null);
                request.getResultQueue().offer(request.getCancelId());
            }
        }
    }

    /**
     * Returns the FM dialog result.
     *
     * @param fileManagerPanelPtr The panel with the request for the Dialog
     * @param clickedButtonId     The ID of the clicked button
     * @param result              The text entered by the user. Typically a String or null.
     */
    public void returnFMDialogResult(long fileManagerPanelPtr, int clickedButtonId, Object result) {
        DialogRequest request = getDialogRequest(fileManagerPanelPtr);
        // Does nothing when the panel has no pending request. The result is set before the button
        // ID is offered; the queue hand-off makes it visible to the thread that takes the ID.
        if (request != null) {
            request.setResult(result);
            request.getResultQueue().offer(clickedButtonId);
        }
    }

    /**
     * Shows or hides the non-cancelable progress dialog of a panel.
     *
     * @param spinnerIsEnabled Show (true) or hide (false) the spinner.
     * @param nativePtr        Native handle of the panel.
     */
    public void showOrHideNonCancelableProgressDialog(boolean spinnerIsEnabled, long nativePtr) {
        LOGGER.info(String.format("FMController: showOrHideNonCancelableProgressDialog() " +
                "spinnerIsEnabled: %b; nativePtr: 0x%X;", spinnerIsEnabled, nativePtr), ZONE_N + ZONE_W);
        // Delegates with no panel info pointer (0) and result ID 0.
        showOrHideNonCancelableProgressDialog(spinnerIsEnabled, nativePtr, 0);
    }

    /**
     * Shows or hides the non-cancelable progress dialog of a panel.
     *
     * @param spinnerIsEnabled   Show (true) or hide (false) the spinner.
     * @param nativePanelPtr     Native handle of the panel.
     * @param nativePanelInfoPtr Native handle of the panel's FM panel info.
     */
    public void showOrHideNonCancelableProgressDialog(boolean spinnerIsEnabled,
                                                      long nativePanelPtr, long nativePanelInfoPtr) {
        // Delegates with result ID 0.
        showOrHideNonCancelableProgressDialog(spinnerIsEnabled, nativePanelPtr, nativePanelInfoPtr, 0);
    }

    /**
     * Shows or hides the non-cancelable progress dialog of a panel.
     *
     * @param spinnerIsEnabled   Show (true) or hide (false) the spinner.
     * @param nativePanelPtr     Native handle of the panel.
     * @param nativePanelInfoPtr Native handle of the panel's FM panel info.
     * @param resultID           Result ID passed on to the progress dialog
     */
    public void showOrHideNonCancelableProgressDialog(boolean spinnerIsEnabled,
                                                      long nativePanelPtr, long nativePanelInfoPtr, int resultID) {
        LOGGER.info(String.format("FMController: showOrHideNonCancelableProgressDialog() spinnerIsEnabled: %b; "
                + "nativePtr: 0x%X; nativePanelInfoPtr: 0x%X;", spinnerIsEnabled, nativePanelPtr, nativePanelInfoPtr), ZONE_N + ZONE_W);

        // A zero or negative info pointer skips the connection check. A panel reported as
        // disconnected gets neither show nor hide; a null panel info counts as connected.
        if (nativePanelInfoPtr > 0) {
            FMPanelInfo panelInfo = MainController.getIgnitionLib().fmGetPanelInfo(nativePanelInfoPtr);
            if (panelInfo != null) {
                if (panelInfo.isConnected() == false) {
                    return;
                }
            }
        }

        String panelTag = null;
        FileListModel fileListModel = FileManager.getInstance().getPanelAdapter(nativePanelPtr);
        if (fileListModel != null) {
            panelTag = fileListModel.getFragmentTag();
        }

        // Nothing is shown or closed without an adapter that has a non-empty tag and a non-zero
        // panel pointer.
        if (panelTag != null && panelTag.length() > 0 && nativePanelPtr != 0) {
            if (spinnerIsEnabled) {
                // display a non-cancelable progress dialog
                MainFlows.Companion.showProgressBarFull(spinnerIsEnabled, 9,
                        panelTag, nativePanelPtr, resultID, 450L);

            } else {
                MainFlows.Companion.closeProgressBarWithSub(panelTag, nativePanelPtr, resultID);
            }
        }
    }

    /**
     * This is a request from the other side; run this until it returns.
     * Until this return, it eats up the thread and it is reserved for this
     * progress dialog.
     *
     * @param title          The title of the dialog
     * @param text           The message of the dialog
     * @param nativePtr      Handler for the FM Panel
     * @param cancelResultID You specify, which button is associated with the Cancel type result.
     * @return the ID of the clicked button, or cancelResultID when no answer was received
     */
    public int startDisplayFMDialog(String title, String text, ArrayList<String> dialogMetaData, long nativePtr, int cancelResultID) {

        LOGGER.debug("startDisplayFMDialog() dialogTitle=" + title + "  description=" + text
                + " nativePtr=" + nativePtr + " cancelID=" + cancelResultID, ZONE_N + ZONE_W);

        // when scoped storage is enabled the external storage path is replaced
        if (MediaStoreFileSource.SCOPED_STORAGE) {
            String pathStartSearch = MainController.getExternalDirPath();
            title = title.replace(pathStartSearch, MainController.getInstance().getRawMessage(517));
            text = text.replace(pathStartSearch, MainController.getInstance().getRawMessage(517));
        }

        String panelTag = null;
        FileListModel fileListModel = FileManager.getInstance().getPanelAdapter(nativePtr);
        if (fileListModel != null) {
            panelTag = fileListModel.getFragmentTag();
        }

        // Non-negative ID below Integer.MAX_VALUE, passed to the prompt and stored with the
        // request.
        int requestId = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);
        boolean showedDialog = false;
        BaseActivityImpl activity = MainController.getInstance().getCurrentScreenController();
        if (activity != null) {
            Handler handler = activity.getHandler();
            if (handler != null) {

                final PromptMessage prompt = PromptMessage.createTextPrompt(title, text, dialogMetaData, nativePtr, requestId);

                final String finalPanelTag = panelTag;

                // show the prompt after a short delay
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The fragment reference is sent only for a panel with a tag and a
                        // non-zero pointer; the prompt is shown either way.
                        if (finalPanelTag != null && finalPanelTag.length() > 0 && nativePtr != 0) {
                            MainFlows.Companion.sendFragmentRef(finalPanelTag, nativePtr);
                        }
                        activity.showFragment(prompt);

                    }

                    ;
                }, 125L);

                showedDialog = true;
            }
        }

        // Registered after the prompt is posted; the prompt is shown 125 ms later, so the entry
        // normally exists before any answer can come back. When no activity or handler was
        // available the entry is still registered, but nothing waits on it and the cancel ID is
        // returned at once.
        DialogRequest request = new DialogRequest(requestId, cancelResultID);
        synchronized (dialogRequests) {
            // Keyed by panel pointer, so only one request per panel can be found; a second dialog
            // on the same panel replaces the earlier entry in the map.
            dialogRequests.put(nativePtr, request);
        }
        Integer clickedId = request.getCancelId();

        if (showedDialog) {
            try {
                // Blocks this caller until an ID is offered by returnFMDialogResult,
                // returnFMDialogCancelled, returnAllFMDialogsCancelled or stopDisplayFMDialog. The
                // queue holds one value and offer never blocks, so the first value offered wins
                // and later ones are dropped. If take throws, clickedId keeps the cancel ID.
                clickedId = request.getResultQueue().take();
            } catch (Exception e) {
                //do nothing clickedID is cancel
            }
        }

        synchronized (dialogRequests) {
            // From here on isSomethingWaitingForResult reports false for this panel, and a late
            // returnFMDialogResult for it does nothing.
            dialogRequests.remove(nativePtr);
        }

        // Sent after the wait ends for every outcome, cancel included, under the same tag and
        // pointer conditions as sendFragmentRef.
        if (panelTag != null && panelTag.length() > 0 && nativePtr != 0) {
            MainFlows.Companion.sendFragmentMessage(panelTag, nativePtr);
        }

        return clickedId.intValue();
    }

    /**
     * This is a request from the other side; waits until it returns.
     * Until this return, it eats up the thread and it is reserved for this
     * progress dialog.
     *
     * @param title                 The title of the dialog
     * @param text                  The message of the dialog
     * @param initialValue          Optional pre-filled value to appear in the entry field of the dialog.
     *                              Can be {@code null}.
     * @param nativeFmPanelPtr      Handler for the FM Panel
     * @param cancelResultID        You specify, which button is associated with the Cancel type result.
     * @return the text entered in the dialog, or {@code null} when cancelled
     */
    public String startGetStringThroughFMDialog(String title, String text, ArrayList<String> dialogMetaData, String initialValue, long nativeFmPanelPtr, int cancelResultID) {
        LOGGER.debug("startGetStringThroughFMDialog dialogTitle=" + title + "  description=" + text + " nativePtr=" + nativeFmPanelPtr
                + " initialValue=" + initialValue + " cancelID=" + cancelResultID, ZONE_N + ZONE_W);

        // tag of panel
        String panelTag = null;

        // get panel by native pointer
        FileListModel fileListModel = FileManager.getInstance().getPanelAdapter(nativeFmPanelPtr);
        if (fileListModel != null) {
            // get tag
            panelTag = fileListModel.getFragmentTag();
        }

        int requestId = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);
        boolean showedDialog = false;
        BaseActivityImpl activity = MainController.getInstance().getCurrentScreenController();
        if (activity != null) {
            Handler handler = activity.getHandler();
            if (handler != null) {

                final PromptMessage prompt = PromptMessage.createInputPrompt(title, text, "", initialValue, dialogMetaData, nativeFmPanelPtr, requestId);

                final String finalPanelTag = panelTag;

                // show the prompt after a short delay
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (finalPanelTag != null && finalPanelTag.length() > 0 && nativeFmPanelPtr != 0) {
                            MainFlows.Companion.sendFragmentRef(finalPanelTag, nativeFmPanelPtr);
                        }
                        activity.showFragment(prompt);
                    }

                    ;
                }, 125L);

                showedDialog = true;
            }
        }

        // Same registration and one-value wait as in startDisplayFMDialog.
        DialogRequest request = new DialogRequest(requestId, cancelResultID);
        synchronized (dialogRequests) {
            dialogRequests.put(nativeFmPanelPtr, request);
        }

        // init clicked id to the cancel index
        Integer clickedId = request.getCancelId();

        // wait for a result when dialog was shown successfully.
        if (showedDialog) {
            try {
                // waits for queue response
                clickedId = request.getResultQueue().take();
            } catch (Exception e) {
                //do nothing clickedID is cancel
            }
        }

        // only return result if dialog was not cancelled
        String textFromDialog = null;
        // The stored result is read only for a non-cancel button, so a cancel yields null whatever
        // result was stored. The cast requires returnFMDialogResult to have been given a String or
        // null for this panel.
        if (clickedId.intValue() != cancelResultID) {
            textFromDialog = (String) request.getResult();
        }

        synchronized (dialogRequests) {
            dialogRequests.remove(nativeFmPanelPtr);
        }

        // notify the panel when present
        if (panelTag != null && panelTag.length() > 0 && nativeFmPanelPtr != 0) {
            MainFlows.Companion.sendFragmentMessage(panelTag, nativeFmPanelPtr);
        }

        return textFromDialog;
    }

    /**
     * Native lib asks the view to stop a dialog when for some reason it is no longer needed.
     *
     * @param key native pointer of the FM panel
     */
    public void stopDisplayFMDialog(long key) {

        synchronized (dialogRequests) {
            DialogRequest request = dialogRequests.get(key);
            if (request != null) {
                // Wakes the waiter exactly like a cancel, but the stored result is left as it is.
                request.getResultQueue().offer(request.getCancelId());

                BaseActivityImpl activity = MainController.getInstance().getCurrentScreenController();
                if (activity != null) {
                    activity.setOrientation(request.requestId);
                }
            }
        }
    }
}

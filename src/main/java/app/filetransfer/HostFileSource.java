/*
 * Runs file-manager operations for one client on a background worker thread and keeps the
 * resulting drive and file lists for the UI. The public request methods queue numbered commands
 * while not busy: 1 initial load, 2 change directory, 3 refresh, 4 delete, 5 rename and 6 create
 * folder. The worker takes these in order, calls the matching do-method against the session, and
 * reports failures through a dialog. The do-methods set statusText, which the error and success
 * paths then reuse. Results land in the drives and files fields and are announced through the
 * callback's notify methods. Which constructor is used decides the session's concrete type.
 */
package app.filetransfer;

import android.net.Uri;
import android.text.TextUtils;

import app.controller.MainController;
import app.controller.MainFlows;
import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMParams;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class HostFileSource {

    /**
     * Background thread that drains the command queue one entry at a time and pings the session
     * when idle. It keeps running only while the outer worker field still points at it.
     */
    private class Worker extends Thread {

        /**
         * Queued request. type selects the action in run, and either path (change directory,
         * rename) or paths (delete) carries the argument, with the other left null.
         */
        private class Command {
            int type;
            String path;
            String[] paths;

            public Command(int type, String path) {
                this.type = type;
                this.path = path;
            }

            public Command(int type, String[] paths) {
                this.type = type;
                this.paths = paths;
            }
        }

        /**
         * FIFO queue filled from caller threads and drained by run. Vector synchronizes each add,
         * get and remove call on its own.
         */
        Vector<Command> commands = new Vector<>();

        /**
         * Command 1 loads stored options, works out the starting directory, connects, lists drives
         * and opens a folder. It returns false if connect or the drive listing fails, or if
         * neither the saved directory nor the default drive path could be opened.
         */
        protected boolean initialLoad() {
            HostFileSource.this.statusText = HostFileSource.this.strings.getString(160);

            loadOptions();

            // The starting directory is read before connecting, preferring forcedCwd, then the
            // stored value, then the local default (see resolveCwd).
            String cwd = resolveCwd();

            HostFileSource.this.prepareSession();

            if (HostFileSource.this.session.connect() == false) {
                return false;
            }

            if (HostFileSource.this.refreshDrives() == false) {
                return false;
            }

            // A stored directory that no longer opens is not fatal; the default drive is tried
            // next.
            if (!TextUtils.isEmpty(cwd) && doChangeDirectory(cwd)) {
                return true;
            }

            // If no drive has type 3 or 17 the path is empty, and doChangeDirectory then lists the
            // drives instead.
            if (doChangeDirectory(findDefaultDrivePath())) {
                return true;
            }
            return false;
        }

        /**
         * Queues a command with no argument. The cast picks the single-path constructor.
         */
        public void queueCommand(int type) {
            commands.add(new Command(type, (String) null));
        }

        public void queueCommandWithPath(int type, String path) {
            commands.add(new Command(type, path));
        }

        public void queueCommandWithPaths(int type, String[] paths) {
            commands.add(new Command(type, paths));
        }

        /**
         * Loops until stopWorker replaces the field. Each pass either runs one queued command and
         * then reports its error or marks success, or, with an empty queue, hides the progress
         * dialog and idles or pings. Any exception ends the loop, after which the session is
         * disconnected and the progress dialog hidden.
         */
        @Override
        public void run() {
            // Both the Java thread priority and the Android process-level thread priority are
            // lowered, so file work runs at background priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Time of the last command or ping. Starting at 0 means the first idle pass pings at
            // once.
            long lastActivity = 0;
            // stopWorker sets the field to null, so this test ends the loop after the current
            // pass.
            while (HostFileSource.this.worker == this) {
                try {
                    if (!commands.isEmpty()) {
                        // The head of the queue is taken first, so commands run in the order they
                        // were queued.
                        Command cmd = commands.get(0);
                        commands.remove(0);
                        lastActivity = System.currentTimeMillis();
                        // The initial load skips beginCommand and the clearing of stored dialog
                        // answers; every other command starts with both.
                        if (cmd.type != 1) {
                            HostFileSource.this.session.beginCommand();
                            HostFileSource.this.dialogs.clearAnswers();
                        }

                        boolean ok = true;
                        // Clears any error left from an earlier command, so reportError sees only
                        // this command's failure.
                        if (HostFileSource.this.session.isConnected()) {
                            HostFileSource.this.session.resetError();
                        }

                        switch (cmd.type) {
                            case 1:
                                showBusy();
                                ok = initialLoad();
                                break;
                            case 2:
                                showBusy();
                                ok = doChangeDirectory(cmd.path);
                                // Sent after every change-directory attempt, including a failed
                                // one.
                                MainController.dispatchMessage("working directory changed");
                                break;
                            case 3:
                                showBusy();
                                ok = doRefresh();
                                break;
                            case 4:
                                showBusy();
                                ok = doDeleteFiles(cmd.paths);
                                if (ok) {
                                    MainController.dispatchMessage("delete command succeeded");
                                }
                                break;
                            case 5:
                                showBusy();
                                ok = doRename(cmd.path);
                                break;
                            case 6:
                                showBusy();
                                ok = doCreateFolder();
                                break;
                        }

                        // On failure, the statusText set by the do-method forms the start of the
                        // error dialog text.
                        if (!ok) {
                            reportError();
                        } else {
                            // On success, a non-empty status text gets a further message appended
                            // and the session error is cleared again.
                            if (!TextUtils.isEmpty(HostFileSource.this.statusText)) {
                                HostFileSource.this.session.resetError();
                                HostFileSource.this.statusText = HostFileSource.this.statusText
                                        + HostFileSource.this.strings.getString(99);
                            }
                            // Only delete, rename and create folder count toward the file-manager
                            // usage total.
                            switch (cmd.type) {
                                case 4:
                                case 5:
                                case 6:
                                    LMITrackHelper.increase(
                                            LMITrackHelper.getSingleClientUseSummaryProperties(false),
                                            LMITrackHelper.PROP_CSUS_FM_COUNT);
                                    break;
                            }
                        }
                    } else {
                        // With an empty queue the progress dialog is hidden. This also advances
                        // progressDepth when the dialog was showing.
                        hideBusy();
                        long now = System.currentTimeMillis();
                        // Ping the host after 10 seconds without a command
                        if (now - lastActivity > 10000) {
                            try {
                                HostFileSource.this.session.ping();
                            } catch (Exception e) {
                                HostFileSource.log.error("Ping failed. Connection lost.", FileLogger.ZONE_N);
                                // A failed ping drops the connection and stores an error text, so
                                // later commands fail their connection check.
                                HostFileSource.this.session.disconnect();
                                HostFileSource.this.session.setErrorMessage(HostFileSource.this.strings.getString(53));
                            }
                            // Reset after a ping attempt so the next ping waits another 10
                            // seconds.
                            lastActivity = now;
                        } else {
                            // Short poll interval. An interrupt from stopWorker arrives here as
                            // InterruptedException.
                            Thread.sleep(200);
                        }
                    }
                } catch (Exception e) {
                    // An interrupt after stopWorker is the normal shutdown path and is only
                    // logged. Anything else is recorded on the session and shown as an error
                    // dialog.
                    if (e instanceof InterruptedException && HostFileSource.this.worker != this) {
                        HostFileSource.log.debug("Worker thread destroyed.", FileLogger.VERBOSE);
                    } else {
                        HostFileSource.log.error(
                                "Worker thread interrupted because of fatal exception: " + e.toString(),
                                FileLogger.VERBOSE);
                        HostFileSource.this.session.setExceptionError(e);
                        reportError();
                    }
                    // Every exception, expected or not, ends the worker.
                    break;
                }
            }
            // Runs after the loop for both shutdown and fatal errors, so neither the connection
            // nor the progress dialog is left open.
            if (HostFileSource.this.session != null) {
                HostFileSource.this.session.disconnect();
            }
            hideBusy();
        }

    }

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FMHostFileSource");

    /**
     * Identifies this client in every callback, dialog and disconnect call.
     */
    long clientId;

    FileManagerMessages strings;
    OptionStore settings;
    ConnectionPool localFiles;
    /**
     * Back end for all file operations. Its concrete class depends on the constructor used.
     */
    AbstractFileSource session;
    FMUserInterfaceCB callback;
    FMDialogCallback dialogs;

    /**
     * Text describing the current operation. The do-methods set it, and the error and success
     * messages reuse it.
     */
    String statusText = "";
    /**
     * Stored option bits; the default 14 has bits 2, 4 and 8 set. Bits 4 and 8 feed listFlags
     * through applyFlags, and refreshDrives tests a ProtocolSettings flag in it.
     */
    int options = 14;
    /**
     * Flags passed to the session when listing files. Bits 8 and 16 follow option bits 4 and 8;
     * the rest stay as initialised (35 = 32 + 2 + 1).
     */
    int listFlags = 35;

    /**
     * Read by isIdle on caller threads and written on the worker thread, hence volatile.
     */
    volatile boolean busy;
    Worker worker;

    /**
     * Counter passed with the progress dialog calls. It grows by one each time the dialog is
     * hidden, so each show and hide pair carries its own value.
     */
    int progressDepth;
    /**
     * Directory from the params that takes precedence over the stored one on the initial load.
     */
    String forcedCwd;
    /**
     * Drive list last built by refreshDrives. The array is replaced as a whole, not edited in
     * place.
     */
    LMIDrive[] drives = new LMIDrive[0];
    /**
     * Current folder listing served by getFileAt and getFileCount. applyFileList replaces it as a
     * whole.
     */
    ArrayList<LMIFile> files = new ArrayList<>();

    /**
     * WebDAV-backed client. The shared constructor must run first because the session takes the
     * settings and dialog helper it builds; the worker starts last, once the session exists.
     */
    protected HostFileSource(long clientId, FMUserInterfaceCB callback, StoreAccess store,
            FileManagerMessages strings, ConnectionPool localFiles, FMFilesParams params) {
        this(clientId, callback, store, strings, params);

        this.localFiles = localFiles;
        this.session = new WebDavFileSource(this.settings, strings, this.dialogs, callback, params);
        startWorker();
    }

    /**
     * MediaStore-backed client for local files. localFiles is set before the session is built
     * because it is passed in.
     */
    protected HostFileSource(long clientId, FMUserInterfaceCB callback, StoreAccess store,
            FileManagerMessages strings, ConnectionPool localFiles, FMLocalParams params) {
        this(clientId, callback, store, strings, params);

        this.localFiles = localFiles;
        this.session = new MediaStoreFileSource(this.settings, strings, this.dialogs, callback,
                localFiles, params, 8, false);
        startWorker();
    }

    /**
     * Remote-host client; localFiles stays null here.
     */
    protected HostFileSource(long clientId, FMUserInterfaceCB callback, StoreAccess store,
            FileManagerMessages strings, FMHostParams params) {
        this(clientId, callback, store, strings, (FMParams) params);

        this.session = new RemoteFileSource(this.settings, strings, this.dialogs, callback, params, 8, false);
        startWorker();
    }

    /**
     * Shared setup of options, dialog helper and the worker thread, which is created here but not
     * started.
     */
    private HostFileSource(long clientId, FMUserInterfaceCB callback, StoreAccess store,
            FileManagerMessages strings, FMParams params) {
        this.clientId = clientId;
        this.progressDepth = 0;
        this.callback = callback;
        this.settings = new OptionStore(store, params);
        this.forcedCwd = params.getForceCWD();

        this.strings = strings;
        this.dialogs = new FMDialogCallback(this.callback, this.strings, this.clientId);

        this.worker = new Worker();
    }

    /**
     * Returns the path of the first drive, in list order, whose type is 3 or 17, or an empty
     * string if there is none.
     */
    private String findDefaultDrivePath() {
        for (LMIDrive drv : drives) {
            if (drv.getType() == 3 || drv.getType() == 17) {
                return drv.getPath();
            }
        }
        return "";
    }

    /**
     * Shows an error dialog for the session's current error, then clears it. Error codes 0 and -1
     * produce no dialog, and neither does a missing callback.
     */
    private void reportError() {
        if (this.session.getErrorCode() != 0 && this.session.getErrorCode() != -1 && this.callback != null) {
            String currentDir = "";
            try {
                // The display path only titles the dialog; if it cannot be read, the title stays
                // empty.
                currentDir = this.session.getDisplayPath();
            } catch (Exception e) {
            }

            // The message is the statusText of the failed command plus a generic failure text,
            // then two line breaks and the session's own message if it has one.
            String msg = this.statusText + " " + this.strings.getString(168);
            if (!TextUtils.isEmpty(this.session.getErrorMessage())) {
                msg = msg + "\r\n\r\n" + this.session.getErrorMessage();
            }

            this.dialogs.question(currentDir, msg, -8, 0);
            this.session.resetError();
            // If the operation left the session disconnected, the progress dialog is hidden and
            // the client is released through saveSessionState.
            if (this.session.needsConnection() && !this.session.isConnected()
                    && this.session.needsConnection()) {
                this.hideBusy();
                this.saveSessionState();
            }
        }

    }

    private void prepareSession() {
    }

    /**
     * Precedence is the forced directory, then the per-account stored FileXferCWD, then, for local
     * sources, the default directory from localFiles. The result may be null or empty.
     */
    private String resolveCwd() {
        String cwd;
        if (!TextUtils.isEmpty(this.forcedCwd)) {
            cwd = this.forcedCwd;
        } else {
            cwd = this.settings.getString(true, "FileXferCWD");
            if (TextUtils.isEmpty(cwd) && this.session.isLocalSource()) {
                cwd = this.localFiles.getDefaultDirectory();
            }
        }
        return cwd;
    }

    /**
     * A missing or non-numeric stored value makes getInt throw, which leaves options at its
     * current value (14 on a new instance). List flags are recomputed either way.
     */
    private void loadOptions() {
        try {
            this.options = this.settings.getInt(true, "FileXferOptions");
        } catch (Exception e) {
        }

        this.applyFlags();
    }

    private boolean isIdle(int cmd) {
        return !this.busy;
    }

    /**
     * Fetches the drives, turns each one's text into a display label and publishes the new array.
     * It returns false and keeps the old array when the session returns null.
     */
    private boolean refreshDrives() {
        ArrayList<LMIDrive> _dr = this.session.listDrives(
                (this.options & ProtocolSettings.optionFlagsChromeBookForceGetVolumes) != 0);
        if (_dr != null) {
            int newCount = _dr.size();
            LMIDrive[] newdrives = new LMIDrive[newCount];

            for (int i = 0; i < newCount; i++) {
                LMIDrive drive = _dr.get(i);
                newdrives[i] = drive;
                String drvText = drive.getText();
                String drvPath = drive.getPath();
                String driveType = "";
                // Types 14 and 15 keep only their own label, without path and size details
                boolean overrideOptions = false;
                // Picks the type label. Default covers 16 and unknown types, and 17 gets no label.
                switch (drive.getType()) {
                    case 2:
                        driveType = this.strings.getString(188);
                        break;
                    case 3:
                        driveType = this.strings.getString(34);
                        break;
                    case 4:
                        driveType = this.strings.getString(25);
                        break;
                    case 5:
                        driveType = this.strings.getString(127);
                        break;
                    case 6:
                        driveType = this.strings.getString(165);
                        break;
                    case 7:
                    case 8:
                        driveType = this.strings.getString(95);
                        break;
                    case 9:
                        driveType = this.strings.getString(230);
                        break;
                    case 10:
                    case 11:
                        driveType = this.strings.getString(32);
                        break;
                    case 12:
                        driveType = this.strings.getString(307);
                        break;
                    case 13:
                        driveType = this.strings.getString(51);
                        break;
                    case 14:
                        if (!TextUtils.isEmpty(drvText)) {
                            drvText = this.strings.getString1(45, drvText);
                        } else {
                            drvText = this.strings.getString(274);
                        }
                        overrideOptions = true;
                        break;
                    case 15:
                        if (!TextUtils.isEmpty(drvText)) {
                            drvText = this.strings.getString1(297, drvText);
                        } else {
                            drvText = this.strings.getString(40);
                        }
                        overrideOptions = true;
                        break;
                    case 16:
                    default:
                        driveType = this.strings.getString(267);
                        break;
                    case 17:
                        break;
                }

                // Label layout for the other types: the drive's own text or the type label, then "
                // (path)" for non-local sources, then " - type" if the drive had its own text,
                // then the total and free size parts.
                if (!overrideOptions) {
                    boolean named = !TextUtils.isEmpty(drvText);
                    if (!named && !TextUtils.isEmpty(driveType)) {
                        drvText = driveType;
                    }

                    // A single trailing separator is dropped before the path is shown.
                    if (!this.session.isLocalSource()) {
                        if (drvPath.endsWith(this.getPathSeparator())) {
                            drvPath = drvPath.substring(0, drvPath.length() - 1);
                        }

                        drvText = drvText + " (" + drvPath + ")";
                    }

                    if (named && !TextUtils.isEmpty(driveType)) {
                        drvText = drvText + " - " + driveType;
                    }

                    if (drive.getTotalBytes() > 0L) {
                        String sizestr = FileUtils.formatSizeWithUnits(this.strings, drive.getTotalBytes(), true, 2);
                        drvText = drvText + " - " + this.strings.getString1(180, sizestr);
                    }

                    if (drive.getFreeBytes() > 0L) {
                        String sizestr = FileUtils.formatSizeWithUnits(this.strings, drive.getFreeBytes(), true, 2);
                        drvText = drvText + " - ";
                        if (drive.getTotalBytes() > 0L) {
                            // Integer percentage of free space: 30 GB free of 120 GB gives
                            // 30*100/120 = 25, shown as "(25%)". It is added only when the total
                            // is known.
                            sizestr = sizestr + " (" + (int) (drive.getFreeBytes() * 100L / drive.getTotalBytes())
                                    + "%)";
                        }

                        drvText = drvText + this.strings.getString1(43, sizestr);
                    }
                }

                // setText changes the drive object itself, so applyFileList later compares file
                // names against these rewritten labels.
                drive.setText(drvText);
            }

            // The array reference is swapped before the callback, so listeners read the finished
            // list.
            this.drives = newdrives;
            this.callback.notifyDriveListUpdated(this.clientId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-lists the session's current directory. It returns false and leaves files unchanged when
     * the session returns null.
     */
    private boolean refreshFiles() {
        ArrayList<LMIFile> _files = this.session.getFilesAt(this.listFlags);
        if (_files != null) {
            this.applyFileList(_files);
            this.callback.notifyFileListUpdated(this.clientId);
        }

        return _files != null;
    }

    /**
     * Persists options under the per-account scope and recomputes the list flags to match.
     */
    private void saveOptions() {
        this.settings.putInt(true, "FileXferOptions", this.options);
        this.applyFlags();
    }

    /**
     * Scans the new listing for type 0 entries, may retype them to match drives, then publishes
     * the list as files.
     */
    private void applyFileList(ArrayList<LMIFile> _files) {
        Iterator<LMIFile> i = _files.iterator();

        while (true) {
            LMIFile f;
            // Skips entries whose type is not 0. Once the iterator is exhausted, the new list is
            // stored and the method returns.
            do {
                if (!i.hasNext()) {
                    this.files = _files;
                    return;
                }

                f = i.next();
            } while (f.getType() != 0);

            // Entries named like a type 2 drive take that drive's type; drives A and B get type 16
            LMIDrive[] driveList = this.drives;
            int driveCount = this.drives.length;

            for (int index = 0; index < driveCount; ++index) {
                LMIDrive d = driveList[index];
                // Every drive is checked, so the last matching type-2 drive decides the entry's
                // type.
                if (d.getText().equalsIgnoreCase(f.getName()) && d.getType() == 2) {
                    if (!d.getPath().toLowerCase().startsWith("a") && !d.getPath().toLowerCase().startsWith("b")) {
                        f.setType(2);
                    } else {
                        f.setType(16);
                    }
                }
            }
        }
    }

    /**
     * With the default options 14 and listFlags 35, bit 4 set gives 35 | 8 = 43 and bit 8 set
     * gives 43 | 16 = 59. Clearing option bit 4 later would give 59 & ~8 = 51.
     */
    private void applyFlags() {
        this.listFlags =
            (this.options & 4) != 0 ?
                this.listFlags | 8 : this.listFlags & ~8;
        this.listFlags =
            (this.options & 8) != 0 ?
                this.listFlags | 0x10 :
                this.listFlags & ~0x10;
    }

    /**
     * Delegates to the shared controller flows, which disconnect this client id.
     */
    public static void releaseClient(long clientId) {
        MainFlows.Companion.disconnect(clientId);
    }

    /**
     * Command 2. A non-empty path is listed and, on success, stored as the per-account working
     * directory. An empty path means the drive list, and the result then comes from refreshDrives.
     * It fails early when a needed connection is down, setting a default error text if none
     * exists.
     */
    private boolean doChangeDirectory(String path) {
        boolean wantDrives = TextUtils.isEmpty(path);
        this.statusText = !wantDrives ? this.strings.getString1(27, path) : this.strings.getString(105);
        if (!this.session.isConnected() && this.session.needsConnection()) {
            if (TextUtils.isEmpty(this.session.getErrorMessage())) {
                this.session.setErrorMessage(this.strings.getString(53));
            }

            return false;
        } else {
            String realPath = path;
            // Called even for an empty path, but its non-null result is used only for a real path.
            ArrayList<LMIFile> _files = this.session.listFilesFrom(path, this.listFlags);
            if (!wantDrives && _files != null) {
                // Stored before the listing is shown, so the next initial load reopens this
                // folder.
                this.settings.putString(true, "FileXferCWD", realPath);
                this.applyFileList(_files);
                this.callback.notifyFileListUpdated(this.clientId);
                return true;
            } else {
                return wantDrives ? this.refreshDrives() : false;
            }
        }
    }

    /**
     * Command 4. Null or empty input returns false without changing statusText. Success needs both
     * deleteAll and the re-list after it to succeed.
     */
    private boolean doDeleteFiles(String[] paths) {
        boolean result = false;
        if (paths != null && paths.length != 0) {
            this.statusText = this.strings.getString(14);
            if (!this.session.isConnected() && this.session.needsConnection()) {
                if (TextUtils.isEmpty(this.session.getErrorMessage())) {
                    this.session.setErrorMessage(this.strings.getString(53));
                }

                return false;
            } else {
                boolean success = this.session.deleteAll(paths);
                if (success && this.refreshFiles()) {
                    result = true;
                }

                return result;
            }
        } else {
            return false;
        }
    }

    /**
     * Command 6 needs a current directory. It prompts for a name until a valid one is given or the
     * dialog is cancelled. Names that contain a slash or backslash, or are blank after trimming,
     * get a warning and a new prompt.
     */
    private boolean doCreateFolder() {
        if (TextUtils.isEmpty(this.session.getCurrentDir())) {
            return false;
        } else {
            String currentDir = "";

            try {
                currentDir = this.session.getDisplayPath();
            } catch (Exception e) {
            }

            while (true) {
                String result = this.dialogs.getString(currentDir, this.strings.getString(130), "");
                // A null answer is a cancel: the session is told to abort and the command fails.
                if (result == null) {
                    this.session.abort();
                    return false;
                }

                String folderName = result.trim();
                if (!folderName.contains("\\") && !folderName.contains("/")
                        && folderName.length() != 0) {
                    this.statusText = this.strings.getString1(13, folderName);
                    if (!this.session.isConnected() && this.session.needsConnection()) {
                        if (TextUtils.isEmpty(this.session.getErrorMessage())) {
                            this.session.setErrorMessage(this.strings.getString(53));
                        }

                        return false;
                    }

                    String folderPath = folderName;
                    if (!this.session.isLocalSource()) {
                        // resolvePath joins the name to the current directory; toFullPath only
                        // appended a separator to the bare name.
                        folderPath = this.session.resolvePath(folderName);
                    }

                    // Succeeds only when the folder was created and the listing reloaded.
                    return this.session.createDirectory(folderPath, false) && this.refreshFiles();
                }

                this.dialogs.question(currentDir, this.strings.getString(135), -8, 0);
            }
        }
    }

    /**
     * Command 3 re-lists the drives and, when a current directory exists, its files. An empty
     * current directory counts as success once the drives are listed.
     */
    private boolean doRefresh() {
        this.statusText = !TextUtils.isEmpty(this.getRemoteCwd())
                ? this.strings.getString1(27, this.getRemoteCwd()) : this.strings.getString(105);
        if (!this.session.isConnected() && this.session.needsConnection()) {
            if (TextUtils.isEmpty(this.session.getErrorMessage())) {
                this.session.setErrorMessage(this.strings.getString(53));
            }

            return false;
        } else {
            boolean drivesOk = this.refreshDrives();
            boolean result = drivesOk && (TextUtils.isEmpty(this.getRemoteCwd()) || this.refreshFiles());

            // Drives were listed but the directory failed: fall back to the drive list
            if (!result && drivesOk) {
                this.session.listFilesFrom("", this.listFlags);
                this.callback.notifyFileListUpdated(this.clientId);
            }

            return result;
        }
    }

    /**
     * Command 5 splits fn into directory and base name, asks for a new name, and renames.
     * Cancelling, an empty answer or the same name ignoring case aborts and returns false.
     */
    private boolean doRename(String fn) {
        if (TextUtils.isEmpty(fn)) {
            return false;
        } else {
            String currentDir = "";

            try {
                currentDir = this.session.getDisplayPath();
            } catch (Exception e) {
            }

            // pos is one past the last separator. For "docs/a.txt" with "/" it is 5, giving
            // dirPath "docs/" and baseName "a.txt"; with no separator pos is 0 and dirPath is
            // empty.
            int pos = fn.lastIndexOf(this.session.getSeparator()) + 1;
            String dirPath = fn.substring(0, pos);
            String baseName;
            // For content URIs the visible name is looked up rather than cut from the string.
            if (FileUtils.isContentUri(dirPath)) {
                if (MediaStoreFileSource.isMediaStorePath(dirPath)) {
                    baseName = ((MediaStoreFileSource) this.session)
                            .getDisplayName(Uri.parse(fn));
                } else {
                    baseName = MediaStoreFileSource.resolveFile(fn).getName();
                }
            } else {
                baseName = fn.substring(pos);
            }

            String name = baseName;

            while (true) {
                String newName = this.dialogs.getString(currentDir, this.strings.getString(250), name);
                if (!TextUtils.isEmpty(newName) && !baseName.equalsIgnoreCase(newName)) {
                    String newValue = newName.trim();
                    // name keeps the trimmed answer so that a rejected name is offered again in
                    // the next prompt.
                    name = newValue;
                    if (!newValue.contains("\\") && !newValue.contains("/") && newValue.length() != 0) {
                        this.statusText = this.strings.getString2(202, baseName, newValue);
                        if (!this.session.isConnected() && this.session.needsConnection()) {
                            return false;
                        }

                        // Remote sources get the full target path in the same directory; local
                        // sources get only the new name.
                        if (!this.session.isLocalSource()) {
                            String filePath = dirPath + newValue;
                            return this.session
                                    .renameEntry(fn, filePath) && this.refreshFiles();
                        }

                        return this.session.renameEntry(fn, newValue) && this.refreshFiles();
                    }

                    // An invalid name gets a warning, then the loop prompts again with it
                    // pre-filled.
                    this.dialogs.question(currentDir, this.strings.getString(135), -8, 0);
                } else {
                    this.session.abort();
                    return false;
                }
            }
        }
    }

    /**
     * Shows the non-cancelable progress dialog once; repeated calls while busy do nothing. It is
     * synchronized with hideBusy so the flag and the dialog stay in step.
     */
    private void showBusy() {
        synchronized (this) {
            if (this.busy == false) {
                this.busy = true;
                this.callback.showOrHideNonCancelableProgressDialog(true, this.clientId, 0L,
                        this.progressDepth);
            }

        }
    }

    private void hideBusy() {
        synchronized (this) {
            if (this.busy) {
                this.busy = false;
                this.callback.showOrHideNonCancelableProgressDialog(false, this.clientId, 0L,
                        this.progressDepth);
                // Advanced after each hide so the next show uses a new value.
                ++this.progressDepth;
            }

        }
    }

    public LMIDrive[] getDrives() {
        return this.drives;
    }

    /**
     * Indexes at or beyond the list size return null.
     */
    public LMIFile getFileAt(long index) {
        return (long) this.files.size() > index ? this.files.get((int) index) : null;
    }

    public long getFileCount() {
        return (long) this.files.size();
    }

    public AbstractFileSource getSession() {
        return this.session;
    }

    public long getClientId() {
        return this.clientId;
    }

    public String getRemoteCwd() {
        return this.session.getCurrentDir();
    }

    public String getPathSeparator() {
        return this.session.getSeparator();
    }

    /**
     * Reports true when bit 2 is clear; the same inversion holds for bits 4 and 8 below.
     */
    public boolean isOption2Set() {
        return (this.options & 2) == 0;
    }

    public boolean isOption4Set() {
        return (this.options & 4) == 0;
    }

    public boolean isOption8Set() {
        return (this.options & 8) == 0;
    }

    /**
     * Queues create folder only when not busy. The return value is false either way, because the
     * work runs later on the worker.
     */
    public boolean requestCreateFolder() {
        if (this.isIdle(6)) {
            this.worker.queueCommand(6);
        }

        return false;
    }

    public boolean requestRefresh() {
        if (this.isIdle(3)) {
            this.worker.queueCommand(3);
        }

        return false;
    }

    public boolean requestRename(LMIFile file) {
        if (this.isIdle(5)) {
            String path = file.getFullPath();
            this.worker.queueCommandWithPath(5, path);
        }

        return false;
    }

    /**
     * Returns false and does nothing when unchanged. Otherwise it stores the option, reapplies
     * list flags and queues a refresh, also while busy, so the folder is listed again with them.
     * The same holds for setOption4 and setOption8.
     */
    public boolean setOption2(boolean value) {
        // With options 14, setOption2(true) sees isOption2Set false, clears bit 2 to leave 12,
        // then saves and queues a refresh.
        if (this.isOption2Set() == value) {
            return false;
        } else {
            this.options = (!value) ? this.options | 2 : this.options & -3;
            this.saveOptions();
            this.worker.queueCommand(3);
            return true;
        }
    }

    public boolean setOption4(boolean value) {
        if (this.isOption4Set() == value) {
            return false;
        } else {
            this.options = (!value) ? this.options | 4 : this.options & -5;
            this.saveOptions();
            this.worker.queueCommand(3);
            return true;
        }
    }

    public boolean setOption8(boolean value) {
        if (this.isOption8Set() == value) {
            return false;
        } else {
            this.options = (!value) ? this.options | 8 : this.options & -9;
            this.saveOptions();
            this.worker.queueCommand(3);
            return true;
        }
    }

    /**
     * Starts the thread, then queues the initial load so it is the first command. Calling this
     * twice on the same worker makes Thread.start throw IllegalThreadStateException.
     */
    public void startWorker() {
        if (this.worker != null) {
            this.busy = false;
            this.worker.start();
            this.worker.queueCommand(1);
        }

    }

    /**
     * cd is an out parameter that must have at least one slot. cd[0] receives the queued path;
     * nothing is written when busy.
     */
    public void requestChangeDirectory(String path, String[] cd) {
        if (this.isIdle(2)) {
            // An empty path (the drive list) is queued as it is: doChangeDirectory lists the
            // drives for it.
            this.worker.queueCommandWithPath(2, path);
            cd[0] = path;
        }

    }

    /**
     * Releases the client through the controller flows; nothing is stored here.
     */
    public void saveSessionState() {
        releaseClient(this.clientId);
    }

    /**
     * Collects each file's full path and queues one delete for all of them when not busy. It
     * always returns false.
     */
    public boolean requestDelete(LMIFile[] files) {
        if (this.isIdle(4)) {
            String[] paths = new String[files.length];

            for (int i = 0; i < files.length; ++i) {
                paths[i] = files[i].getFullPath();
            }

            this.worker.queueCommandWithPaths(4, paths);
        }

        return false;
    }

    /**
     * Clears the field before interrupting, so the worker's loop test fails and its
     * InterruptedException is treated as a normal shutdown.
     */
    public void stopWorker() {
        if (this.worker != null) {
            Thread wkr = this.worker;
            this.worker = null;
            wkr.interrupt();
        }

    }
}

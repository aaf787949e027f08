/*
 * Runs one copy, move or open job between two file sources on a background worker, asking the user
 * through dialogs whenever entries collide. When both host sessions are usable, the public entry
 * points wrap them into new endpoint objects and call startWorker; its TransferThread connects and
 * lists both sides, then routes same-host jobs to transferSelection and all others to
 * startTransfer. startTransfer picks one of two paths. executeTransfer marks entries with status
 * bits 1, 2 and 4, runs linked SyncThread pairs and hands a TransferState batch to the endpoints
 * or to copyBatch. copySelection instead streams each file in 64 KiB blocks. All paths share the
 * endpoint fields, the names list, progress and the cancelled flag, and errors travel as endpoint
 * error codes that hasError and the worker read afterwards, with -1 kept and not reported as a
 * failure.
 */
package app.filetransfer;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import app.controller.MainController;
import app.device.FmContextParams;
import app.bga.FileManager;
import androidx.documentfile.provider.DocumentFile;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Holds the state of one job. startWorker starts a TransferThread only while worker is null, and
 * finishTransfer clears it again. A second normal start during a running job therefore ends in
 * finishTransfer and false instead of a second thread.
 */
public class FileTransfer
{
    /**
     * Shared by all instances; every log line of the transfer goes through this tag.
     */
    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FMTransfer");
    /**
     * Receiving half of the thread pair that runTasks creates. It is linked to srcTask before
     * either starts, and both are replaced on each runTasks call.
     */
    SyncThread dstTask;
    /**
     * Set by prepareTransfer or openFiles before the worker starts. TransferThread.run reads it to
     * pick the path, and CMD_SHOW_ERROR makes the worker only report the unusable source.
     */
    private Command command;
    /**
     * Only handed to the MediaStoreFileSource that openFiles builds as the destination.
     */
    ConnectionPool connector;
    /**
     * Client id of the destination. openFiles sets it to 0, and copySelection then reports files
     * under srcId with the source path instead. refreshFolder also receives it.
     */
    long dstId;
    /**
     * Receives per-file start, progress and finish notices plus listener updates keyed by
     * progress.getTransferID(). The boolean on notifyTransferListeners is true at step boundaries
     * and false on per-block updates.
     */
    FMUserInterfaceCB uiCallback;
    SyncThread srcTask;
    /**
     * Endpoint built from the source host's session by prepareTransfer or openFiles. In their
     * error branches it is the session object itself, which the worker then releases by srcId.
     */
    AbstractFileSource srcEndpoint;
    long srcId;
    /**
     * When true, dstEndpoint is the very same object, so abort, disconnect and error checks
     * compare the two with equals to avoid handling it twice.
     */
    boolean sameSource; // source and destination are the same file system
    // member variables used for transfers
    AbstractFileSource dstEndpoint;
    /**
     * Names of the selected entries, appended by prepareTransfer and openFiles. buildFileLists and
     * copySelection list them relative to the current directories, and startTransfer opens
     * names.get(0) for CMD_OPEN.
     */
    ArrayList<String> names;
    /**
     * True only when both endpoints report isResumable, as decided in startWorker. copyBatch then
     * relays an extra trailing int after each message-1 data chunk.
     */
    boolean useCompression;
    /**
     * Set once both endpoints connect. runTasks checks it after its threads end and turns a lost
     * connection into message 53 on both endpoints.
     */
    boolean connected;
    /**
     * Created in the constructor and handed to writeBatch, startDownload, startUpload and each
     * TransferState, so all of them add to the same totals.
     */
    FMTransferProgressInfo progress;
    /**
     * Only cancel sets it; isCancelled may call cancel itself when an endpoint reports isDone.
     */
    boolean cancelled;
    /**
     * Set by finishTransfer. After that, cancel still aborts the endpoints but leaves the final
     * status text alone.
     */
    boolean ended;
    /**
     * Latest status line. The worker prefixes its failure message with it, and the success paths
     * replace it with message 73.
     */
    String statusText;
    /**
     * Source directory. prepareTransfer rewrites its separators for the source endpoint, while
     * openFiles stores it unchanged; dstPath below follows the same rule.
     */
    String srcPath;
    String dstPath;
    /**
     * Question and answer channel bound to the transfer id. The code treats getAnswer returning
     * Integer.MAX_VALUE as no stored answer and asks instead, while putAnswer presets answers for
     * later questions.
     */
    FMDialogCallback dialogs;
    /**
     * Built from both display paths at the start of each transfer method. It serves as dialog
     * title, progress location and TransferState.path.
     */
    String title;
    /**
     * Smaller of the two endpoint positions, pushed back into both by startWorker. markFiles
     * compares it with 4 when choosing between bits 2 and 4.
     */
    long limit;
    FmContextParams callbacks;
    /**
     * Looks up texts by number; getString1 to getString5 take that many arguments to fill in.
     */
    FileManagerMessages strings;
    /**
     * Non-null while a worker thread belongs to this job; startWorker uses it as the guard against
     * a second start.
     */
    TransferThread worker;

    /**
     * Selects markFiles behaviour. MARK_SYNC compares size and time and suppresses the
     * folder-blocked-by-file dialog. MARK_COPY adds bit 2 to each source directory it visits and
     * gives paired files bit 4.
     */
    enum MarkMode
    {
        MARK_SYNC,
        MARK_COPY;
    }

    /**
     * CMD_COPYMOVE lets confirmTransfer decide between copy and move. CMD_OPEN copies one file and
     * then asks the UI to open it. CMD_SHOW_ERROR starts a worker that only shows an error.
     */
    public static enum Command
    {
        CMD_COPY,
        CMD_MOVE,
        CMD_COPYMOVE,
        CMD_OPEN,
        CMD_SHOW_ERROR;
    }

    /**
     * Background worker started by startWorker. In the normal branch every exit, including the
     * early returns after a failed connect or listing, passes the finally block that calls
     * finishTransfer and disconnects the endpoints.
     */
    private class TransferThread extends Thread
    {
        @Override
        public void run()
        {
            // Both the Java priority and the process-level thread priority are lowered so the copy
            // loop yields to the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Error-only job: the endpoints here are the raw host sessions. Clients that need a
            // connection but have none are released through HostFileSource.releaseClient by their
            // ids.
            if (command.equals(Command.CMD_SHOW_ERROR))
            {
                dialogs.question(strings.getString(72), strings.getString(53), -8, 0);
                if (srcEndpoint != null && !srcEndpoint.isConnected() && srcEndpoint.needsConnection())
                {
                    HostFileSource.releaseClient(srcId);
                }
                if (dstEndpoint != null && !dstEndpoint.isConnected() && dstEndpoint.needsConnection())
                {
                    HostFileSource.releaseClient(dstId);
                }
            }
            else
            {
                try
                {
                    // The destination connects first. With sameSource the source is the same
                    // object, so the short-circuit skips connecting it again.
                    final boolean dstReady = dstEndpoint.connect();
                    final boolean srcReady = sameSource || srcEndpoint.connect();
                    if (!dstReady || !srcReady)
                    {
                        LOG.error("Connection to file source(s) failed.", FileLogger.ZONE_N);
                        // Whichever endpoint failed, destination first, decides through
                        // isRemoteSource whether message 164 or 143 is shown. Returning here still
                        // runs the finally block.
                        boolean isWebDav = (!dstReady ? dstEndpoint : srcEndpoint).isRemoteSource();
                        dialogs.questionByKey(72, isWebDav ? 164 : 143, -8, 0);
                        return;
                    }
                    // Recorded before listing so runTasks can later tell a broken connection from
                    // an ordinary failure.
                    connected = true;
                    // Opening into a local destination needs the download directory before
                    // listFilesFrom probes dstPath below.
                    if (getCommand() == Command.CMD_OPEN && dstEndpoint.isLocalSource())
                    {
                        FileManager.getInstance().ensureDownloadDir();
                    }
                    // Listing the start directories only serves as a reachability check here. A
                    // null result aborts the job with the same message choice as a failed connect.
                    boolean bDstOk = dstEndpoint.listFilesFrom(dstPath, 268435456) != null;
                    boolean bSrcOk = sameSource || srcEndpoint.listFilesFrom(srcPath, 268435456) != null;
                    if (!bDstOk || !bSrcOk)
                    {
                        LOG.error("Setting up file source(s) failed.", FileLogger.ZONE_N);
                        boolean isWebDav = (!bDstOk ? dstEndpoint : srcEndpoint).isRemoteSource();
                        dialogs.questionByKey(72, isWebDav ? 164 : 143, -8, 0);
                        return;
                    }
                    // Errors left over from connect and listing are cleared so the checks after
                    // the transfer see only transfer errors. ping goes to the destination here
                    // and, for separate sources, to the source below.
                    srcEndpoint.resetError();
                    dstEndpoint.resetError();
                    dstEndpoint.ping();
                    // Same-host jobs let transferSelection hand the whole copy to
                    // dstEndpoint.copyFiles. CMD_OPEN has no same-host case and does nothing here.
                    if (sameSource)
                    {
                        switch (command)
                        {
                            case CMD_COPY:
                                transferSelection(false, true);
                                break;
                            case CMD_MOVE:
                            case CMD_COPYMOVE:
                                transferSelection(true, true);
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        srcEndpoint.ping();
                        // CMD_COPYMOVE starts as a copy. executeTransfer or copySelection switch
                        // to a move when confirmTransfer gets answer 14.
                        switch (command)
                        {
                            case CMD_COPY:
                            case CMD_COPYMOVE:
                                startTransfer(false, true, false);
                                break;
                            case CMD_MOVE:
                                startTransfer(true, true, false);
                                break;
                            case CMD_OPEN:
                                // Presets answers so the open runs without prompts. Key -9 skips
                                // the start confirmation because getAnswer no longer returns
                                // Integer.MAX_VALUE, and key -1 lets existing targets be written
                                // without a question.
                                dialogs.putAnswer(-9, 1);
                                dialogs.putAnswer(-1, 6);
                                dialogs.putAnswer(-10, 6);
                                startTransfer(false, false, true);
                                break;
                            default:
                                break;
                        }
                    }
                    // Destination errors win; the source is consulted only when it is a separate
                    // object. Example: destination code 0 and source code 5 show the source
                    // message after statusText and message 168. Codes 0 and -1 show nothing.
                    int error = 0;
                    String errMsg = "";
                    if (dstEndpoint.getErrorCode() != 0)
                    {
                        error = dstEndpoint.getErrorCode();
                        if (!TextUtils.isEmpty(dstEndpoint.getErrorMessage()))
                        {
                            errMsg = dstEndpoint.getErrorMessage();
                        }
                        dstEndpoint.resetError();
                    }
                    else if (srcEndpoint != null && !srcEndpoint.equals(dstEndpoint) &&
                            srcEndpoint.getErrorCode() != 0)
                    {
                        error = srcEndpoint.getErrorCode();
                        if (!TextUtils.isEmpty(srcEndpoint.getErrorMessage()))
                        {
                            errMsg = srcEndpoint.getErrorMessage();
                        }
                        srcEndpoint.resetError();
                    }
                    if (error != -1 && error != 0)
                    {
                        progress.setFailed(true);
                        String message = statusText + " " + strings.getString(168) + " " + errMsg;
                        progress.setProcessStatus(message);
                        dialogs.question(title, message, -8, 0);
                    }
                }
                catch (Exception e)
                {
                    // Exceptions escaping a transfer method end the job with their toString text;
                    // the finally block still finishes and disconnects.
                    LOG.error("Worker thread interrupted because of fatal exception: " + e.toString(),
                            FileLogger.VERBOSE);
                    dialogs.question(strings.getString(72), e.toString(), -8, 0);
                }
                finally
                {
                    // finishTransfer runs before disconnecting, so listeners learn of the end and
                    // worker is cleared even if a disconnect throws.
                    finishTransfer();
                    MainController.dispatchMessage("Transfer finished.");
                    // close all sources
                    if (dstEndpoint != null && !dstEndpoint.equals(srcEndpoint))
                    {
                        // Skipped when both fields hold the same object; the source disconnect
                        // below then closes it once.
                        dstEndpoint.disconnect();
                    }
                    if (srcEndpoint != null)
                    {
                        srcEndpoint.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Endpoints stay null until prepareTransfer or openFiles sets them. The id passed here keys
     * both the dialog channel and the progress record.
     */
    public FileTransfer(long id, FmContextParams callbacks, FMUserInterfaceCB uiCallback,
                        FileManagerMessages strings, ConnectionPool connector)
    {
        this.worker = null;
        this.sameSource = false;
        this.dstEndpoint = null;
        this.names = new ArrayList();
        this.useCompression = false;
        this.connected = false;
        this.progress = null;
        this.cancelled = false;
        this.ended = false;
        this.statusText = "";
        this.callbacks = callbacks;
        this.uiCallback = uiCallback;
        this.strings = strings;
        this.connector = connector;
        // dialogs must exist before prepareTransfer, which hands it to every endpoint it
        // constructs.
        dialogs = new FMDialogCallback(uiCallback, strings, id);
        this.progress = new FMTransferProgressInfo(strings, id);
    }

    // returns 0 to cancel, 1 to skip, 2 when the blocking entry was renamed
    private int resolveNameConflict(AbstractFileSource srcEndpoint, String srcName, String srcPath,
                                     AbstractFileSource dstEndpoint, String dstPath)
    {
        // Asks how to handle an existing destination entry that blocks srcName. Answers 1 and 3
        // try to rename the blocking entry, 0 and 2 skip, and anything else cancels.
        String message = strings.getString4(141,
                srcEndpoint.getDisplayPath(), FileUtils.getFullPath(srcPath),
                dstEndpoint.getDisplayPath(), FileUtils.getFullPath(dstPath));
        int answer = dialogs.question(srcEndpoint.getDisplayPath(), message, -3, -8);
        switch (answer)
        {
            case 1:
            case 3:
                int retryAnswer;
                do
                {
                    // Each retry round starts again from srcName and prepends one underscore per
                    // attempt, up to 16: report becomes _report, then __report, and so on. The
                    // first successful renameEntry returns 2.
                    String newName = srcName;
                    final int offset = dstPath.lastIndexOf(dstEndpoint.getSeparator());
                    String descriptiveError = "";
                    for (int count = 0; count < 16; ++count)
                    {
                        newName = "_" + newName;

                        // Remote destinations get the directory part of dstPath up to and
                        // including its last separator. Local ones, and paths without a separator,
                        // get the bare name.
                        String fullNewName = (!dstEndpoint.isLocalSource() && offset > -1 ?
                                dstPath.substring(0, offset + 1) : "") + newName;
                        if (dstEndpoint.renameEntry(dstPath, fullNewName))
                        {
                            return 2;
                        }
                        // The last non-empty error survives the loop for the dialog. Resetting
                        // keeps each attempt's error code its own.
                        if (!TextUtils.isEmpty(dstEndpoint.getErrorMessage()))
                        {
                            descriptiveError = dstEndpoint.getErrorMessage();
                        }
                        dstEndpoint.resetError();
                    }
                    // After 16 failed names the user is asked again. Every answer but -1 runs
                    // another 16-name round, and -1 returns 0.
                    retryAnswer = dialogs.question(dstEndpoint.getDisplayPath(),
                            "\"" + FileUtils.getFullPath(dstPath) + "\"" + "\n" +
                                    descriptiveError + "\n\n" + strings.getString(61),
                            -7, -5);
                }
                while (retryAnswer != -1);
                return 0;
            case 0:
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Adapter for list-based callers: the name comes from the destination entry, the two paths
     * from both lists.
     */
    private int resolveFileConflict(AbstractFileSource srcEndpoint, ArrayList<LMIFile> srcFiles, int srcIndex,
                                     AbstractFileSource dstEndpoint, ArrayList<LMIFile> dstFiles, int dstIndex)
    {
        return resolveNameConflict(srcEndpoint, dstFiles.get(dstIndex).getName(),
                srcFiles.get(srcIndex).getFullPath(), dstEndpoint,
                dstFiles.get(dstIndex).getFullPath());
    }

    /**
     * Receiving task used when either side is local. It waits on the sync point only when the
     * destination is local, then calls receiveBatch with the shared list and the linked peer.
     * perform reports whether the destination then holds an error code.
     */
    private SyncThread createSyncSourceTask(final ArrayList<LMIFile> names, final int dictionarySize,
                                             final int ticks, final boolean waitForSource, final boolean isMove)
    {
        return new SyncThread()
        {
            @Override
            public boolean perform()
            {
                // Cleared first so the returned flag describes this batch only.
                dstEndpoint.resetError();
                if (waitForSource)
                {
                    LOG.debug("waiting while syncSrc notifies syncDst before starting", FileLogger.ZONE_N);
                    waitForSyncPoint();
                    LOG.debug("syncSrc notified syncDst before starting", FileLogger.ZONE_N);
                }
                dstEndpoint.receiveBatch(names, dictionarySize, ticks, isMove, linked);
                return dstEndpoint.getErrorCode() != 0;
            }
        };
    }

    /**
     * Remote-to-remote receiving task: it starts at once and passes false for the move argument.
     */
    private SyncThread createSourceTask(final ArrayList<LMIFile> names, final int dictionarySize, final int ticks)
    {
        return new SyncThread()
        {
            @Override
            public boolean perform()
            {
                dstEndpoint.resetError();
                dstEndpoint.receiveBatch(names, dictionarySize, ticks, false, linked);
                return dstEndpoint.getErrorCode() != 0;
            }
        };
    }

    // returns 1 when the user agreed, 0 to cancel
    private int confirmOverwrite(AbstractFileSource srcEndpoint, String srcName, String srcPath,
                                  AbstractFileSource dstEndpoint, String dstPath)
    {
        // Message 97 names the source entry and message 31 both locations. Answers 8 and 9 map to
        // 1, and both callers then leave the entry out.
        String message = strings.getString1(97, srcName) + " " +
                strings.getString4(31,
                        dstEndpoint.getDisplayPath(), FileUtils.getFullPath(dstPath),
                        srcEndpoint.getDisplayPath(), FileUtils.getFullPath(srcPath));
        int answer = dialogs.question(srcEndpoint.getDisplayPath(), message, 0, -12);
        switch (answer)
        {
            case 8:
            case 9:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Adapter for markFiles: name and path come from the source entry, the target path from the
     * destination entry.
     */
    private int confirmOverwriteFile(AbstractFileSource srcEndpoint, ArrayList<LMIFile> srcFiles, int srcIndex,
                                      AbstractFileSource dstEndpoint, ArrayList<LMIFile> dstFiles, int dstIndex)
    {
        return confirmOverwrite(srcEndpoint, srcFiles.get(srcIndex).getName(),
                srcFiles.get(srcIndex).getFullPath(), dstEndpoint,
                dstFiles.get(dstIndex).getFullPath());
    }

    /**
     * May return null; copySelection and executeTransfer check the source list for that.
     */
    private ArrayList<LMIFile> listFiles(AbstractFileSource endpoint, ArrayList<String> names,
                                          int flags)
    {
        ArrayList<LMIFile> list = endpoint.listDirectory(names, flags);
        return list;
    }

    /**
     * Returns {source entries, destination entries}. It returns null when a current directory path
     * is empty or, for a non-copy call, no names are selected. executeTransfer calls it with
     * false, so the selected names are used.
     */
    private ArrayList<LMIFile>[] buildFileLists(boolean isCopyOperation)
    {
        final String srcDir = srcEndpoint.getCurrentDirPath();
        final String dstDir = dstEndpoint.getCurrentDirPath();
        if (TextUtils.isEmpty(srcDir) || TextUtils.isEmpty(dstDir))
        {
            return null;
        }
        // Works on a copy so prefixing directory paths leaves the names field untouched.
        final ArrayList<String> usedNames = new ArrayList<>();
        usedNames.addAll(names);
        final ArrayList<String> dstNames = new ArrayList<>();
        int count;
        if (!isCopyOperation)
        {
            count = usedNames.size();
            if (count == 0)
            {
                return null;
            }
        }
        else
        {
            count = 0;
        }
        // A count of 0, which a copy-operation call produces, lists the whole current directory of
        // both sides instead of the selection, leaving drive entries out.
        final boolean isMove = count == 0;
        if (isMove)
        {
            ArrayList<LMIFile> srcEntries = srcEndpoint.getFiles();
            for (int i = 0; i < srcEntries.size(); ++i)
            {
                if (!srcEntries.get(i).isDrive())
                {
                    usedNames.add(srcDir + srcEntries.get(i).getName());
                }
            }
            ArrayList<LMIFile> dstEntries = dstEndpoint.getFiles();
            for (int i = 0; i < dstEntries.size(); ++i)
            {
                if (!dstEntries.get(i).isDrive())
                {
                    dstNames.add(dstDir + dstEntries.get(i).getName());
                }
            }
        }
        else
        {
            // Remote endpoints get the current directory prefixed; local ones keep bare names.
            // Example: name a.txt with a remote source at /home/ becomes /home/a.txt, while with a
            // local source it stays a.txt.
            dstNames.addAll(usedNames);
            for (int i = 0; i < count; ++i)
            {
                if (!srcEndpoint.isLocalSource())
                {
                    usedNames.set(i, srcDir + usedNames.get(i));
                }
                if (!dstEndpoint.isLocalSource())
                {
                    dstNames.set(i, dstDir + dstNames.get(i));
                }
            }
        }
        // The source listing flags gain 4 for the whole-directory case; the destination is always
        // listed with 7.
        int listFlags = 3;
        if (isMove)
        {
            listFlags |= 4;
        }
        ArrayList<LMIFile> srcFiles = listFiles(srcEndpoint, usedNames, listFlags);
        ArrayList<LMIFile> dstFiles = listFiles(dstEndpoint, dstNames, 7);
        return new ArrayList[]{srcFiles, dstFiles};
    }

    /**
     * Runs one send/receive pass over srcFiles with two linked SyncThreads, then settles each
     * entry whose status still has bit 4. Returns true when some entry needs another pass.
     */
    private boolean runTasks(final ArrayList<LMIFile> srcFiles, final int dictionarySize,
                              final int ticks, final boolean finalPass, final boolean isMove)
    {
        boolean needsRetry;
        // Per-file errors are cleared so the results below belong to this pass.
        for (int i = 0; i < srcFiles.size(); ++i)
        {
            srcFiles.get(i).setError(0);
        }
        boolean srcResult;
        boolean dstResult;
        try
        {
            // With a local side, the sync variants wait on the sync point according to which side
            // is local. Between two remote systems, the sender waits unconditionally and the
            // receiver starts at once.
            if (srcEndpoint.isLocalSource() || dstEndpoint.isLocalSource())
            {
                // copy to/from file system
                srcTask = createSyncDestTask(srcFiles, dictionarySize, ticks, srcEndpoint.isLocalSource());
                dstTask = createSyncSourceTask(srcFiles, dictionarySize, ticks,
                        dstEndpoint.isLocalSource(), isMove);
            }
            else
            {
                // copy between two remote systems
                srcTask = createDestTask(srcFiles, dictionarySize, ticks);
                dstTask = createSourceTask(srcFiles, dictionarySize, ticks);
            }
            // Each task is linked to its peer before either starts, so perform can hand the peer
            // to writeBatch or receiveBatch.
            srcTask.setLinked(dstTask);
            dstTask.setLinked(srcTask);
            srcTask.start();
            dstTask.start();
            // The source is joined first, then the destination, so both results are known before
            // any status is touched.
            srcResult = srcTask.waitForTermination();
            dstResult = dstTask.waitForTermination();
        }
        finally
        {
            // In finally so pending source requests are dropped even when starting or joining
            // throws.
            srcEndpoint.cancelPending();
        }
        // Entries are settled only when both tasks reported true and nothing was cancelled.
        // Otherwise false is returned and statuses stay as they are.
        if (srcResult && dstResult && !isCancelled())
        {
            needsRetry = false;
            // A connection lost during the pass becomes message 53 on both endpoints.
            if (!connected)
            {
                srcEndpoint.setErrorMessage(strings.getString(53));
                dstEndpoint.setErrorMessage(strings.getString(53));
                return needsRetry;
            }
            // lastFolderIndex follows the list order, so it is the closest directory before the
            // current entry, and that folder gets the same bit as the entry.
            int lastFolderIndex = -1;
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                LMIFile file = srcFiles.get(i);
                if (file.isDirectory())
                {
                    lastFolderIndex = i;
                }
                // Error 0 clears bit 4. Error 1 on a non-final pass keeps bit 4, sets bit 4 on the
                // folder and asks for a retry. On the final pass, and for other errors, bit 4
                // becomes bit 2 on the entry and bit 2 is added to its folder. Example: status 4
                // with error 1 stays 4 on the first pass and becomes 2 on the final one.
                if ((file.getStatus() & 4) != 0)
                {
                    switch (file.getError())
                    {
                        case 0:
                            file.setStatus(file.getStatus() & ~4);
                            continue;
                        case 1:
                            if (!finalPass)
                            {
                                if (lastFolderIndex != -1)
                                {
                                    srcFiles.get(lastFolderIndex).setStatus(srcFiles.get(lastFolderIndex).getStatus() | 4);
                                }
                                needsRetry = true;
                            }
                            else
                            {
                                // Parsed as (status & ~4) | 2, since & binds tighter than |.
                                file.setStatus(file.getStatus() & ~4 | 2);
                                if (lastFolderIndex != -1)
                                {
                                    srcFiles.get(lastFolderIndex).setStatus(srcFiles.get(lastFolderIndex).getStatus() | 2);
                                }
                            }
                            continue;
                        default:
                            file.setStatus(file.getStatus() & ~4 | 2);
                            if (lastFolderIndex != -1)
                            {
                                srcFiles.get(lastFolderIndex).setStatus(srcFiles.get(lastFolderIndex).getStatus() | 2);
                                continue;
                            }
                            continue;
                    }
                }
            }
            return needsRetry;
        }
        return false;
    }

    private void onTransferBegin(final ArrayList<LMIFile> files, final int dictionarySize, final int ticks)
    {
    }

    /**
     * Sending task used when either side is local. It waits on the sync point only when the source
     * is local, then writeBatch streams the entries to dstEndpoint and updates progress.
     */
    private SyncThread createSyncDestTask(final ArrayList<LMIFile> srcFiles, final int dictionarySize, final int ticks,
                                           final boolean waitForDestination)
    {
        return new SyncThread()
        {
            @Override
            public boolean perform() throws IOException
            {
                srcEndpoint.resetError();
                if (waitForDestination)
                {
                    LOG.debug("waiting while syncDst notifies syncSrc before starting", FileLogger.ZONE_N);
                    this.waitForSyncPoint();
                    LOG.debug("syncDst notified syncSrc before starting", FileLogger.ZONE_N);
                }
                srcEndpoint.writeBatch(srcFiles, dstEndpoint, dictionarySize, ticks, this.linked, progress);
                return srcEndpoint.getErrorCode() != 0;
            }
        };
    }

    /**
     * Remote-to-remote sender: it waits until its peer reaches the sync point, then writes the
     * batch. Its last two parameters carry runTasks' dictionarySize and ticks.
     */
    private SyncThread createDestTask(final ArrayList<LMIFile> names, final int resolvedType, final int subType)
    {
        return new SyncThread()
        {
            @Override
            public boolean perform() throws IOException
            {
                srcEndpoint.resetError();
                LOG.debug("waiting while syncDst notifies syncSrc before starting", FileLogger.ZONE_N);
                this.waitForSyncPoint();
                LOG.debug("syncDst notified syncSrc before starting", FileLogger.ZONE_N);
                srcEndpoint.writeBatch(names, dstEndpoint, resolvedType, subType, this.linked, progress);
                onTransferBegin(names, resolvedType, subType);
                return srcEndpoint.getErrorCode() != 0;
            }
        };
    }

    /**
     * Marks the job ended in both the field and progress, sends a final listener update and frees
     * the worker slot. The worker's finally block and the busy branch of startWorker call it.
     */
    private void finishTransfer()
    {
        this.ended = true;
        this.progress.setEnded(true);
        uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
        this.worker = null;
    }

    /**
     * Relays a batch between two remote nodes. For each entry it waits until the source
     * acknowledges it, reads the source's message code and forwards the matching bytes to the
     * destination while updating progress. Failures either set a protocol error and return, or
     * throw to the catch below, which stores them on both endpoints unless a code is already -1.
     */
    private void copyBatch(TransferState state)
    {
        this.srcEndpoint.resetError();
        this.dstEndpoint.resetError();
        try
        {
            // Both nodes switch compression on for the exchange; the finally block switches it off
            // again.
            state.sourceFolderNode.setCompressionMode(true);
            state.destFolderNode.setCompressionMode(true);
            // The buffer holds a block of state.totalFiles bytes and also the largest batch that
            // the 16-bit length of messages 1 and 2 can give.
            byte[] buffer = new byte[Math.max(state.totalFiles, 0xFFFF)];
            // state.doneFiles bounds the index into sourceNames, flags, sizes and the other
            // per-entry arrays.
            int i = 0;
            while (i < state.doneFiles)
            {
                this.srcEndpoint.resetError();
                this.dstEndpoint.resetError();
                boolean abortReceived;
                while (true)
                {
                    // The second argument is true only while transferredCount has not yet passed
                    // this entry. A return of 10 is treated as an abort.
                    abortReceived = this.srcEndpoint.processResponses(state, state.transferredCount <= i) == 10;
                    if (this.srcEndpoint.getErrorCode() != 0)
                    {
                        throw new Exception(this.srcEndpoint.getErrorMessage());
                    }
                    // Leaves the wait once the source has acknowledged past this entry or aborted;
                    // any endpoint error throws before that.
                    if (state.transferredCount > i || abortReceived)
                    {
                        break;
                    }
                }
                // Entries with an empty source name pass without any exchange unless an abort
                // arrived.
                if (!TextUtils.isEmpty(state.sourceNames[i])
                        || abortReceived)
                {
                    // On done or abort, the remaining responses are processed. An abort also shows
                    // message 94 with the entry's file name and the source error. The throw then
                    // reaches the catch block.
                    if (this.srcEndpoint.isDone()
                            || abortReceived)
                    {
                        this.srcEndpoint.processAll(state, true);
                        if (abortReceived)
                        {
                            LOG.debug("WRITE ERROR #3: abortReceived is true in BatchCopyListR2R",
                                    FileLogger.ZONE_N);
                            dialogs.question(state.path,
                                    strings.getString1(94, FileUtils.getFullPath(state.fileNames[i])) +
                                            "\r\n\r\n" + srcEndpoint.getErrorMessage(),
                                    -8, -6);
                        }
                        this.srcEndpoint.abort();
                        throw new Exception();
                    }
                    // Entries flagged in state.flags exchange one message only. state.cancelled
                    // holds the move flag from createBatch and picks the moved or copied wording,
                    // e.g. 3/10 for index 3 of ten entries.
                    if (state.flags[i])
                    {
                        state.progressInfo.setCurrentFile(state.destNames[i], 0L, 0L);
                        state.progressInfo.setProcessStatus(state.cancelled ?
                                MainController.getInstance().getFormattedString(
                                        R.string.fm_transfer_moved, i + "/" + state.destNames.length) :
                                MainController.getInstance().getFormattedString(
                                        R.string.fm_transfer_copied, i + "/" + state.destNames.length));
                        this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
                        // Code 0 is echoed and both nodes flushed. Code 3 is echoed and aborts
                        // both with a protocol error. Code 4 shows the sent text, 7 needs nothing,
                        // 8 goes to handleLocalQuery, and any other code sets a protocol error.
                        // Both error cases return without the final drain.
                        byte msgCode = AbstractFileSource.readByte(state.sourceFileNode);
                        switch (msgCode)
                        {
                            case 0:
                                AbstractFileSource.writeByte(state.destFolderNode, (byte) 0, true);
                                state.destFolderNode.flush();
                                state.sourceFolderNode.flush();
                                break;
                            case 3:
                                AbstractFileSource.writeByte(state.destFolderNode, (byte) 3, true);
                                this.srcEndpoint.abort();
                                this.dstEndpoint.abort();
                                this.srcEndpoint.setErrorMessage("Protocol error.");
                                this.dstEndpoint.setErrorMessage("Protocol error.");
                                return;
                            case 4:
                                String signalMessage = AbstractFileSource.readString(state.sourceFileNode);
                                this.dialogs.question(state.path,
                                        strings.getString1(108, FileUtils.getFullPath(state.fileNames[i])) +
                                                "\r\n\r\n" + signalMessage, -8, 0);
                                state.destFolderNode.flush();
                                state.sourceFolderNode.flush();
                                break;
                            case 7:
                                break;
                            case 8:
                                AbstractFileSource.handleLocalQuery(state, this.dialogs);
                                state.destFolderNode.flush();
                                state.sourceFolderNode.flush();
                                break;
                            default:
                                this.srcEndpoint.setErrorMessage("Protocol error.");
                                this.dstEndpoint.setErrorMessage("Protocol error.");
                                return;
                        }
                    }
                    else
                    {
                        // Counting starts at the size already known for the entry. When more bytes
                        // arrive than sizeTotals[i] expects, the excess goes into the current
                        // size. Example: sizeTotals 1000, start 0, and 1200 bytes relayed adds 200
                        // and raises sizeTotals[i] to 1200.
                        long processedFileSize = state.sizes[i];
                        state.progressInfo.setCurrentFile(state.destNames[i], state.sizeTotals[i].longValue(),
                                processedFileSize);
                        state.progressInfo.setProcessStatus(state.cancelled ?
                                MainController.getInstance().getFormattedString(
                                        R.string.fm_transfer_moved,
                                        i + "/" + state.destNames.length) :
                                MainController.getInstance().getFormattedString(
                                        R.string.fm_transfer_copied,
                                        i + "/" + state.destNames.length)
                        );
                        this.uiCallback.notifyFileStarted(this.dstId, state.fileNames[i]);
                        this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
                        boolean downloading = true;
                        // Messages 1, 2 and 7 end the file; 0 and 8 keep the loop going; 3, 4 and
                        // unknown codes throw.
                        while (downloading)
                        {
                            boolean aborted = this.srcEndpoint.processResponses(state, false) == 10;
                            if (this.srcEndpoint.isDone() || aborted)
                            {
                                this.srcEndpoint.processAll(state, true);
                                if (aborted)
                                {
                                    LOG.debug("WRITE ERROR #2: abortReceived is true in BatchCopyListR2R",
                                            FileLogger.ZONE_N);
                                    dialogs.question(state.path,
                                            strings.getString1(94, FileUtils.getFullPath(state.fileNames[i])) +
                                                    "\r\n\r\n" + srcEndpoint.getErrorMessage(),
                                            -8, -6);
                                }
                                throw new Exception();
                            }
                            byte downloadMessage = AbstractFileSource.readByte(state.sourceFileNode);
                            String errorMsg = "Network error.";
                            switch (downloadMessage)
                            {
                                // Code 0: echo it, then relay exactly state.totalFiles bytes. A
                                // read returning 0 or less throws an IOException with message 49,
                                // or with 'Network error.' if that lookup fails.
                                case 0:
                                {
                                    AbstractFileSource.writeByte(state.destFolderNode, (byte) 0, true);
                                    int count = 0;
                                    while (count < state.totalFiles)
                                    {
                                        int valueRead = state.sourceFileNode.read(buffer, 0,
                                                state.totalFiles - count);
                                        if (valueRead > 0)
                                        {
                                            state.destFolderNode.write(buffer, 0, valueRead);
                                            count += valueRead;
                                            processedFileSize += valueRead;
                                            if (processedFileSize > state.sizeTotals[i])
                                            {
                                                state.progressInfo.addCurrentSize((int) (processedFileSize - state.sizeTotals[i]));
                                                state.sizeTotals[i] = processedFileSize;
                                            }
                                            state.progressInfo.addProcessed((long) valueRead);
                                            if (!this.isCancelled())
                                            {
                                                this.uiCallback.notifyFileProgressed(this.dstId, state.fileNames[i], state.progressInfo.getCurrentPercent(), state.progressInfo.getCurrentProcessed());
                                                this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), false);
                                            }
                                            continue;
                                        }
                                        try
                                        {
                                            errorMsg = MainController.getInstance().getRawMessage(49);
                                        }
                                        catch (Exception ignored)
                                        {
                                        }
                                        throw new IOException(errorMsg);
                                    }
                                    break;
                                }
                                case 1:
                                {
                                    // Code 1 carries a 6-byte header that is reversed before
                                    // parsing. After reversal, the first two bytes give the
                                    // unsigned batch length and the next four the chunk length.
                                    // Example: reversed bytes 00 10 00 00 01 00 give batch 16 and
                                    // chunk 256.
                                    byte[] rawHeader = AbstractFileSource.readBytes(state.sourceFileNode, 6);
                                    ByteBuffer buf = ByteBuffer.allocate(6).put(AbstractFileSource.reverseBytes(rawHeader));
                                    ((Buffer) buf).position(0);
                                    int batchSize = buf.getShort() & 0xFFFF;
                                    int chunkSize = buf.getInt();
                                    AbstractFileSource.readExactly(state.sourceFileNode, buffer, batchSize);
                                    // The destination receives the code, the header as it arrived
                                    // (not reversed) and the batch, before the chunk is streamed
                                    // in reads no larger than the buffer.
                                    AbstractFileSource.writeByte(state.destFolderNode, (byte) 1, false);
                                    state.destFolderNode.write(rawHeader);
                                    state.destFolderNode.write(buffer, 0, batchSize);
                                    int numRead = 0;
                                    while (numRead < chunkSize)
                                    {
                                        int valueRead = state.sourceFileNode.read(buffer, 0,
                                                Math.min(buffer.length, chunkSize - numRead));
                                        if (valueRead > 0)
                                        {
                                            state.destFolderNode.write(buffer, 0, valueRead);
                                            numRead += valueRead;
                                            processedFileSize += valueRead;
                                            if (processedFileSize > state.sizeTotals[i])
                                            {
                                                state.progressInfo.addCurrentSize((int) (processedFileSize - state.sizeTotals[i]));
                                                state.sizeTotals[i] = processedFileSize;
                                            }
                                            state.progressInfo.addProcessed((long) valueRead);
                                            if (!this.isCancelled())
                                            {
                                                this.uiCallback.notifyFileProgressed(this.dstId, state.fileNames[i], state.progressInfo.getCurrentPercent(), state.progressInfo.getCurrentProcessed());
                                                this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), false);
                                            }
                                            continue;
                                        }
                                        try
                                        {
                                            errorMsg = MainController.getInstance().getRawMessage(49);
                                        }
                                        catch (Exception ignored)
                                        {
                                        }
                                        throw new IOException(errorMsg);
                                    }
                                    // With compression on, a trailing int follows the chunk and is
                                    // passed through unchanged.
                                    if (this.useCompression)
                                    {
                                        int crc = AbstractFileSource.readInt(state.sourceFileNode);
                                        AbstractFileSource.writeInt(state.destFolderNode, crc, false);
                                    }
                                    downloading = false;
                                    break;
                                }
                                case 2:
                                {
                                    // Code 2 carries a 10-byte header: the unsigned batch length,
                                    // then a long that is skipped. Header and batch are forwarded
                                    // as for code 1.
                                    byte[] rawHeader = AbstractFileSource.readBytes(state.sourceFileNode, 10);
                                    ByteBuffer buf = ByteBuffer.allocate(10).put(AbstractFileSource.reverseBytes(rawHeader));
                                    ((Buffer) buf).position(0);
                                    int batchSize = buf.getShort() & 0xFFFF;
                                    buf.getLong();
                                    AbstractFileSource.readExactly(state.sourceFileNode, buffer, batchSize);
                                    AbstractFileSource.writeByte(state.destFolderNode, (byte) 2, false);
                                    state.destFolderNode.write(rawHeader);
                                    state.destFolderNode.write(buffer, 0, batchSize);
                                    // No data follows, so the unreceived rest of this file leaves
                                    // the total. Example: total 5000, expected 1000 and 400
                                    // received gives a total of 4400.
                                    state.progressInfo.setTotalSize(
                                            state.progressInfo.getTotalSize() - (state.sizeTotals[i] - processedFileSize));
                                    downloading = false;
                                    break;
                                }
                                // Code 3 is echoed before both sides abort; the throw skips the
                                // rest of the batch.
                                case 3:
                                    AbstractFileSource.writeByte(state.destFolderNode, (byte) 3, true);
                                    this.srcEndpoint.abort();
                                    this.dstEndpoint.abort();
                                    throw new Exception();
                                // Code 4 shows the text the source sent, echoes 4, aborts both
                                // sides and throws with that text.
                                case 4:
                                    String signalMessage = AbstractFileSource.readString(state.sourceFileNode);
                                    this.dialogs.question(state.path,
                                            strings.getString1(108, FileUtils.getFullPath(state.destNames[i])) +
                                                    "\r\n\r\n" + signalMessage, -8, 0);
                                    AbstractFileSource.writeByte(state.destFolderNode, (byte) 4, true);
                                    this.srcEndpoint.abort();
                                    this.dstEndpoint.abort();
                                    throw new Exception(signalMessage);
                                case 7:
                                    downloading = false;
                                    break;
                                case 8:
                                    AbstractFileSource.handleLocalQuery(state, this.dialogs);
                                    break;
                                default:
                                    this.srcEndpoint.setErrorMessage("Protocol error.");
                                    this.dstEndpoint.setErrorMessage("Protocol error.");
                                    throw new Exception();
                            }
                        }
                        // Reports success when neither endpoint holds an error code at this point.
                        this.uiCallback.notifyFileFinished(this.dstId, state.fileNames[i], !this.hasError());
                        this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
                        state.destFolderNode.flush();
                        state.sourceFolderNode.flush();
                    }
                }
                ++i;
            }
            state.destFolderNode.flush();
            state.sourceFolderNode.flush();
            // After the loop, the remaining responses are drained until totalCount reaches
            // doneFiles. Responses 3 and 10 stop early, and an endpoint error throws.
            while (state.totalCount < state.doneFiles)
            {
                int response = this.srcEndpoint.processResponses(state, true);
                if (response == 3 || response == 10)
                {
                    break;
                }
                if (this.srcEndpoint.getErrorCode() != 0)
                {
                    throw new Exception(this.srcEndpoint.getErrorMessage());
                }
            }
            // state.cancelled holds the move flag; a move batch that has not set state.finished by
            // now shows message 103.
            if (state.cancelled && !state.finished)
            {
                this.dialogs.question(state.path, this.strings.getString(103), -8, 0);
            }
        }
        catch (Exception e)
        {
            // An existing -1 code is kept instead of being replaced by the exception.
            if (this.dstEndpoint.getErrorCode() != -1)
            {
                this.dstEndpoint.setExceptionError(e);
            }
            if (this.srcEndpoint.getErrorCode() != -1)
            {
                this.srcEndpoint.setExceptionError(e);
            }
            LOG.error("Batch R2R read&write failed. (" + e.toString() + ")",
                    FileLogger.ZONE_N);
        }
        finally
        {
            // Each cleanup step has its own try, so a failing flush still lets compression be
            // switched off on both nodes.
            try
            {
                state.sourceFolderNode.flush();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                state.destFolderNode.flush();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                state.sourceFolderNode.setCompressionMode(false);
            }
            catch (Exception ignored)
            {
            }
            try
            {
                state.destFolderNode.setCompressionMode(false);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Transfer path used when both endpoints report isConnected2. It builds the lists, confirms,
     * marks and resolves collisions, runs retry passes, deletes moved sources and hands a
     * TransferState to dispatchBatch. likewise true suppresses the start question and answers
     * collisions with 7; startTransfer passes false.
     */
    private void executeTransfer(final boolean isMove, final boolean likewise)
    {
        if (this.isCancelled())
        {
            return;
        }
        // One-element array so confirmTransfer can switch the job to a move.
        boolean[] refreshDst = {isMove};
        try
        {
            // Bit 0x1 of the destination's protocol flags is required. Without it message 194 is
            // shown and nothing is transferred.
            if ((this.dstEndpoint.getProtocolFlags() & 0x1) == 0x0)
            {
                this.dialogs.question(this.title, this.strings.getString(194), -8, 0);
                return;
            }
            this.statusText = this.strings.getString(isMove ? 215 : 287);
            this.title = this.strings.getString2(172,
                    this.srcEndpoint.getDisplayPath(), this.dstEndpoint.getDisplayPath());
            this.progress.setLocation(this.title);
            this.progress.setProcessStatus(this.strings.getString(232));
            // A null list pair, from empty directory paths or an empty selection, cancels the job.
            final ArrayList<LMIFile>[] filesBoth = buildFileLists(false);
            if (filesBoth == null)
            {
                this.cancel();
                return;
            }
            final ArrayList<LMIFile> srcFiles = filesBoth[0];
            final ArrayList<LMIFile> dstFiles = filesBoth[1];
            // A null or empty source list is stored on the destination as error 1 with message
            // 260, which the worker then reports.
            if (srcFiles == null || srcFiles.size() == 0)
            {
                this.dstEndpoint.setError2(1, this.strings.getString(260));
                return;
            }
            // Sums every entry's size, folders included; skipped entries are subtracted later.
            long totalSize = 0L;
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                totalSize += srcFiles.get(i).getSize();
            }
            if (this.command == Command.CMD_COPYMOVE)
            {
                int fileCount = 0;
                int folderCount = 0;
                for (int i = 0; i < srcFiles.size(); ++i)
                {
                    if (srcFiles.get(i).isDirectory())
                    {
                        ++folderCount;
                    }
                    else
                    {
                        ++fileCount;
                    }
                }
                boolean startCopy = this.confirmTransfer(this.title,
                        fileCount, folderCount, totalSize, this.srcEndpoint.getDisplayPath(),
                        this.srcPath, this.dstEndpoint.getDisplayPath(), this.dstPath, refreshDst);
                if (!startCopy)
                {
                    this.cancel();
                    return;
                }
            }
            else if (!likewise && this.dialogs.getAnswer(-9) == Integer.MAX_VALUE)
            {
                // Without a stored answer for key -9 the user confirms. The question is message 50
                // or 62 with count and size when the size is positive, otherwise 109 or 89 with
                // the count only. Any answer but 1 cancels.
                String message;
                if (totalSize > 0L)
                {
                    message = this.strings.getString2(isMove ? 50 : 62,
                            Integer.toString(srcFiles.size()), FileUtils.formatSize(this.strings, totalSize));
                }
                else
                {
                    message = this.strings.getString1(isMove ? 109 : 89, Integer.toString(srcFiles.size()));
                }
                int question = this.dialogs.question(this.title, message, -5, 0);
                if (question != 1)
                {
                    this.cancel();
                    return;
                }
            }
            // mark files to be transferred
            final int[] counts = new int[17];
            // Tallies indexed by status bit; markFiles fills slots 1, 2 and 4 and the rest stay
            // zero.
            final long[] totals = new long[17];
            if (!this.markFiles(this.srcEndpoint, srcFiles, this.dstEndpoint, dstFiles, counts, totals,
                    MarkMode.MARK_COPY))
            {
                this.cancel();
                return;
            }
            // Folders only update lastFolderIndex. Entries with bit 2 or bit 1 need no decision.
            // The rest, files that markFiles paired with a destination entry, are settled here one
            // by one.
            int lastFolderIndex = -1;
            boolean retry = false;
            // files the user chose to skip; they are never deleted from the source
            final ArrayList<LMIFile> skipped = new ArrayList<>();
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                if (srcFiles.get(i).isDirectory())
                {
                    lastFolderIndex = i;
                }
                else
                {
                    if ((srcFiles.get(i).getStatus() & 0x2) != 0x0)
                    {
                        continue;
                    }
                    if ((srcFiles.get(i).getStatus() & 0x1) != 0x0)
                    {
                        continue;
                    }
                    // pairIndex, set by markFiles, points into dstFiles at the matching
                    // destination entry.
                    final int index = srcFiles.get(i).getPairIndex();
                    final long size = srcFiles.get(i).getSize();
                    final long dstSize = dstFiles.get(index).getSize();
                    // A stored answer under key -1 applies to every collision. Otherwise message
                    // 169 shows the destination path, size and date and the source size and date.
                    int result = this.dialogs.getAnswer(-1);
                    if (result == Integer.MAX_VALUE)
                    {
                        final SimpleDateFormat f = new SimpleDateFormat();
                        final String date1 = f.format(srcFiles.get(i).getCreateDate());
                        final String date2 = f.format(dstFiles.get(index).getCreateDate());
                        final String fullPath = dstFiles.get(index).getFullPath();
                        if (!likewise)
                        {
                            result = this.dialogs.question(this.title,
                                    this.strings.getString5(169, FileUtils.getFullPath(fullPath),
                                            FileUtils.formatSize(this.strings, dstSize),
                                            date2,
                                            FileUtils.formatSize(this.strings, size),
                                            date1),
                                    -9, -1);
                        }
                        else
                        {
                            result = 7;
                        }
                    }
                    // -1 from the dialog cancels the whole job.
                    if (result == -1)
                    {
                        this.cancel();
                        return;
                    }
                    switch (result)
                    {
                        // Answers 6 and 7 normally replace bit 4 with bit 2 on the file and add
                        // bit 2 to its folder. Only when the size test below holds is bit 4 kept
                        // and a runTasks pass scheduled.
                        case 6:
                        case 7:
                            if (srcFiles.get(i).getSize() >= 2147483647L &&
                                    dstFiles.get(index).getSize() >= 2147483647L &&
                                    dstFiles.get(index).getSize() <= 2147483647L)
                            {
                                srcFiles.get(i).addStatus(4);
                                if (lastFolderIndex >= 0)
                                {
                                    srcFiles.get(lastFolderIndex).addStatus(4);
                                }
                                retry = true;
                            }
                            else
                            {
                                srcFiles.get(i).setStatus((srcFiles.get(i).getStatus() & ~0x4) | 0x2);
                                if (lastFolderIndex >= 0)
                                {
                                    srcFiles.get(lastFolderIndex).addStatus(2);
                                }
                            }
                            break;
                        // Clearing to 0 takes the file out of the transfer, and the skipped list
                        // keeps it out of the move delete list below.
                        case 8:
                        case 9:
                            srcFiles.get(i).setStatus(0);
                            skipped.add(srcFiles.get(i));
                            totalSize -= size;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The progress total now excludes skipped files.
            this.progress.setTotalSize(totalSize);
            if (retry)
            {
                if (retry)
                {
                    // The first pass is not final, so entries with error 1 may request a second,
                    // final pass. Either pass that leaves an endpoint error ends the job by
                    // exception.
                    boolean secondPass = this.runTasks(srcFiles, 2, 0, false, refreshDst[0]);
                    if (this.hasError())
                    {
                        throw new Exception(this.srcEndpoint.getErrorMessage());
                    }
                    if (secondPass)
                    {
                        this.runTasks(srcFiles, 16, (int) System.currentTimeMillis(), true, refreshDst[0]);
                        if (this.hasError())
                        {
                            throw new Exception(this.srcEndpoint.getErrorMessage());
                        }
                    }
                }
                // In move mode, source files that ended with none of bits 1, 2 and 4 and were not
                // skipped by the user are deleted. Folders get bit 2 first so they are never in
                // the delete list.
                if (refreshDst[0])
                {
                    // Collects full source paths so the move needs one deleteAll call.
                    final ArrayList<String> toBeDeleted = new ArrayList<>();
                    for (int i = 0; i < srcFiles.size(); ++i)
                    {
                        LMIFile file = srcFiles.get(i);
                        if (file.isDirectory())
                        {
                            file.setStatus(file.getStatus() | 0x2);
                        }
                        else if ((file.getStatus() & 0x7) == 0x0 && !skipped.contains(file))
                        {
                            toBeDeleted.add(file.getFullPath());
                        }
                    }
                    // Keys -2, -3, 1 and 2 are preset to 1 before deleteAll, so questions asked
                    // under those keys find a stored answer.
                    this.dialogs.putAnswer(-2, 1);
                    this.dialogs.putAnswer(-3, 1);
                    this.dialogs.putAnswer(1, 1);
                    this.dialogs.putAnswer(2, 1);
                    this.srcEndpoint.deleteAll(toBeDeleted.toArray(new String[0]));
                    if (this.hasError())
                    {
                        throw new Exception(this.srcEndpoint.getErrorMessage());
                    }
                }
            }
            // The batch is built from the whole source list, and dispatchBatch runs only when
            // state.doneFiles is positive.
            final TransferState state = this.createBatch(srcFiles, refreshDst[0]);
            if (state.doneFiles > 0)
            {
                this.dispatchBatch(state, likewise);
            }
            if (!this.hasError())
            {
                // Message 73 receives the byte total as a plain number. It is set only when no
                // endpoint error remains.
                this.statusText = this.strings.getString1(73, Long.toString(totalSize));
                this.progress.setProcessStatus(this.statusText);
            }
        }
        catch (Exception e)
        {
            // Exceptions, including those thrown for endpoint errors above, end up as a dialog
            // with their toString text under title 72.
            this.dialogs.question(this.strings.getString(72), e.toString(), -8, 0);
        }
    }

    /**
     * Both endpoints must accept the batch. With a local side, each endpoint runs its own half,
     * source first. Otherwise copyBatch relays between the remote nodes.
     */
    private void dispatchBatch(final TransferState state, final boolean likewise)
    {
        if (srcEndpoint.canCopy(state) && dstEndpoint.canMove(state))
        {
            if (srcEndpoint.isLocalSource() || dstEndpoint.isLocalSource())
            {
                srcEndpoint.performTransfer(state, likewise, uiCallback, dstId);
                dstEndpoint.executeTransfer(state, uiCallback, srcId, dstId);
            }
            else
            {
                copyBatch(state);
            }
        }
    }

    /**
     * Packs the list into a TransferState. The move flag goes into state.cancelled, which
     * copyBatch reads for its moved wording, and the title becomes the dialog title.
     */
    private TransferState createBatch(final ArrayList<LMIFile> fileList, final boolean isMirror)
    {
        final TransferState state = new TransferState(progress);
        state.cancelled = isMirror;
        state.sourceType = srcEndpoint;
        state.destType = dstEndpoint;
        state.path = title;
        AbstractFileSource.initTransferState(fileList, state);
        return state;
    }

    private boolean prepareTransfer(Command command, HostFileSource src, String srcDir, String[] names,
                                    HostFileSource dst, String dstDir)
    {
        // A session counts as usable when it is connected or needs no connection.
        final boolean srcUsable = src.getSession().isConnected() || !src.getSession().needsConnection();
        final boolean dstUsable = dst.getSession().isConnected() || !dst.getSession().needsConnection();
        // Unusable: the raw sessions are stored so the error worker can release their clients, and
        // false is returned.
        if (!srcUsable || !dstUsable)
        {
            this.srcId = src.getClientId();
            this.srcEndpoint = src.getSession();
            this.dstId = dst.getClientId();
            this.dstEndpoint = dst.getSession();
            this.command = Command.CMD_SHOW_ERROR;
            this.startWorker(true);
            return false;
        }
        this.command = command;
        // The same client id alone is not enough; the session must also report isSameHost.
        this.sameSource = (src.getClientId() == dst.getClientId() && src.getSession().isSameHost());
        // The session's kind picks the endpoint class: local first, then remote file source, then
        // other remote sources.
        if (src.getSession().isLocalSource())
        {
            this.srcEndpoint = new MediaStoreFileSource((MediaStoreFileSource) src.getSession(), this.dialogs);
        }
        else if (src.getSession().isRemoteFileSource())
        {
            this.srcEndpoint = new RemoteFileSource((RemoteFileSource) src.getSession(), this.dialogs);
        }
        else if (src.getSession().isRemoteSource())
        {
            this.srcEndpoint = new WebDavFileSource((WebDavFileSource) src.getSession(), this.dialogs);
        }
        this.srcId = src.getClientId();
        if (!this.sameSource)
        {
            if (dst.getSession().isLocalSource())
            {
                this.dstEndpoint = new MediaStoreFileSource((MediaStoreFileSource) dst.getSession(),
                        this.dialogs);
            }
            else if (dst.getSession().isRemoteFileSource())
            {
                this.dstEndpoint = new RemoteFileSource((RemoteFileSource) dst.getSession(),
                        this.dialogs);
            }
            else if (dst.getSession().isRemoteSource())
            {
                this.dstEndpoint = new WebDavFileSource((WebDavFileSource) dst.getSession(), this.dialogs);
            }
        }
        else
        {
            // One object serves both roles, so transferSelection works on a single endpoint.
            this.dstEndpoint = this.srcEndpoint;
        }
        this.dstId = dst.getClientId();
        // Paths are rewritten to each endpoint's separator; without an endpoint the raw directory
        // is kept.
        this.srcPath = ((this.srcEndpoint != null) ? FileUtils.replaceSeparators(srcDir,
                this.srcEndpoint.getSeparator()) : srcDir);
        this.dstPath = ((this.dstEndpoint != null) ? FileUtils.replaceSeparators(dstDir,
                this.dstEndpoint.getSeparator()) : dstDir);
        for (String name : names)
        {
            this.names.add(name);
        }
        // startWorker aligns positions and resumable flags before the thread starts.
        return this.startWorker(false);
    }

    /**
     * Transfer path used when an endpoint does not report isConnected2. It lists the selection,
     * confirms, then walks the list creating folders and streaming files through startDownload and
     * startUpload in 64 KiB blocks. Existing targets are written under a temporary name and
     * swapped in. A move deletes each source file after its copy, and its folders through
     * trimListToTarget.
     */
    private void copySelection(final boolean isMirror)
    {
        // Nothing selected: returns before titles or progress change.
        if (this.names.size() == 0)
        {
            return;
        }
        ContentStream srcFile = null;
        ByteSink dstFile = null;
        String target = "";
        // destination written so far, removed again if the copy fails
        String partialFile = null;
        try
        {
            final byte[] buffer = new byte[65536];
            this.statusText = this.strings.getString(isMirror ? 215 : 287);
            this.title = this.strings.getString2(172, this.srcEndpoint.getDisplayPath(),
                    this.dstEndpoint.getDisplayPath());
            this.progress.setLocation(this.title);
            this.progress.setProcessStatus(this.strings.getString(232));
            final ArrayList<LMIFile> srcFiles = listFiles(this.srcEndpoint, this.names,
                    this.srcEndpoint.getListFlags() | 0x23);
            // A null listing cancels and throws into the catch block, which records the error on
            // both endpoints.
            if (srcFiles == null)
            {
                this.cancel();
                throw new Exception();
            }
            if (srcFiles.size() == 0)
            {
                throw new Exception(this.strings.getString(260));
            }
            // Here only files add to totalSize.
            int fileCount = 0;
            int folderCount = 0;
            long totalSize = 0L;
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                if (srcFiles.get(i).isDirectory())
                {
                    ++folderCount;
                }
                else
                {
                    ++fileCount;
                    totalSize += srcFiles.get(i).getSize();
                }
            }
            boolean[] refreshDst = {isMirror};
            if (this.command == Command.CMD_COPYMOVE)
            {
                final boolean startTask = this.confirmTransfer(this.title, fileCount,
                        folderCount, totalSize, this.srcEndpoint.getDisplayPath(),
                        this.srcPath, this.dstEndpoint.getDisplayPath(),
                        this.dstPath, refreshDst);
                if (!startTask)
                {
                    this.cancel();
                    return;
                }
            }
            else
            {
                // Asked only when no answer is stored under key -9, which the worker presets for
                // CMD_OPEN.
                if (this.dialogs.getAnswer(-9) == Integer.MAX_VALUE)
                {
                    String message;
                    if (totalSize > 0L)
                    {
                        message = this.strings.getString2(refreshDst[0] ? 50 : 62,
                                Integer.toString(srcFiles.size()),
                                FileUtils.formatSizeWithUnits(this.strings, totalSize, true, 2));
                    }
                    else
                    {
                        message = this.strings.getString1(refreshDst[0] ? 109 : 89,
                                Integer.toString(srcFiles.size()));
                    }
                    int question = this.dialogs.question(this.title, message, -5, 0);
                    if (question != 1)
                    {
                        this.cancel();
                        return;
                    }
                }
            }
            this.progress.setTotalSize(totalSize);
            // toBeChecked is the chain of folders currently being filled, kept by
            // trimListToTarget. toBeDeleted gathers media-store source paths for one bulk delete
            // after the loop.
            final ArrayList<LMIFile> toBeChecked = new ArrayList<>();
            final ArrayList<String> toBeDeleted = new ArrayList<>();
            target = "";
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                // Polled once per entry; cancel, or an endpoint reporting isDone, aborts the loop
                // through the catch block.
                if (this.isCancelled())
                {
                    throw new Exception();
                }
                final LMIFile srcFileNode = srcFiles.get(i);
                // Bit 1 marks entries left out after a folder collision.
                if ((srcFileNode.getStatus() & 0x1) != 0x0)
                {
                    continue;
                }
                // The target path for the entry is its path relative to srcPath, with destination
                // separators and outer slashes trimmed, resolved under dstPath.
                final String relativeName = srcFileNode.getNameWithRelativePath(
                        FileUtils.ensureSuffix(this.srcPath, this.srcEndpoint.getSeparator()),
                        this.dstEndpoint.getSeparator());
                target = FileUtils.resolveDocumentPath(
                        FileUtils.ensureSuffix(this.dstPath, this.dstEndpoint.getSeparator()),
                        FileUtils.replaceSeparators(FileUtils.trimSlashes(relativeName),
                                this.dstEndpoint.getSeparator()),
                        srcFileNode.isDirectory(), true);
                if (srcFileNode.isDirectory())
                {
                    // Closes finished folders before starting this one; in a move, those source
                    // folders are deleted.
                    this.trimListToTarget(toBeChecked, srcFiles, i, refreshDst[0]);
                    this.progress.setProcessStatus(isMirror ?
                            MainController.getInstance().getFormattedString(R.string.fm_transfer_moved,
                                    i + "/" + srcFiles.size()) :
                            MainController.getInstance().getFormattedString(R.string.fm_transfer_copied,
                                    i + "/" + srcFiles.size()));
                    this.progress.setCurrentFile(target);
                    this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
                    boolean retryFolder;
                    do
                    {
                        retryFolder = false;
                        // Local destinations take the relative name, remote ones the full target.
                        if (!this.dstEndpoint.createDirectory(
                                this.dstEndpoint.isLocalSource() ? relativeName : target, false))
                        {
                            // A failure is harmless when the directory already exists.
                            if (this.dstEndpoint.isDirectory2(target))
                            {
                                this.dstEndpoint.resetError();
                            }
                            else
                            {
                                this.dstEndpoint.resetError();
                                // A size query that fails with an error code means nothing is at
                                // the target, so creation failed for another reason and message 2
                                // is stored. Otherwise a file blocks the folder name.
                                boolean missing = this.dstEndpoint.getFileSize(target) == 0L
                                        && this.dstEndpoint.getErrorCode() != 0;
                                if (!missing)
                                {
                                    // a file with the folder's name is in the way
                                    int result = this.resolveNameConflict(this.srcEndpoint, srcFileNode.getName(),
                                            srcFileNode.getFullPath(), this.dstEndpoint, target);
                                    // 2 means the blocking entry was renamed, so creation is tried
                                    // again. 1 marks the folder and its subtree with status 1 so
                                    // later iterations skip them. 0 cancels, which the next
                                    // isCancelled check turns into an exception.
                                    if (result == 2)
                                    {
                                        retryFolder = true;
                                    }
                                    else if (result == 1)
                                    {
                                        srcFiles.get(i).setStatus(1);
                                        final int subtreeEnd = this.findSubtreeEnd(this.srcEndpoint, srcFiles, i);
                                        for (int k = i; k <= subtreeEnd; ++k)
                                        {
                                            srcFiles.get(k).setStatus(1);
                                        }
                                    }
                                    else if (result == 0)
                                    {
                                        this.cancel();
                                    }
                                }
                                else
                                {
                                    this.dstEndpoint.setErrorMessage(this.strings.getString1(2, target));
                                }
                            }
                        }
                    }
                    while (retryFolder);
                    continue;
                }
                this.progress.setProcessStatus(isMirror ?
                        MainController.getInstance().getFormattedString(R.string.fm_transfer_moved,
                                i + "/" + srcFiles.size()) :
                        MainController.getInstance().getFormattedString(R.string.fm_transfer_copied,
                                i + "/" + srcFiles.size())
                );
                // With a destination id, the target path is reported under dstId, except for
                // moves, which report the source path. With dstId 0, as in openFiles, the source
                // id and path are used.
                this.uiCallback.notifyFileStarted(
                        this.dstId != 0L ? this.dstId :
                                this.srcId, this.command !=
                                Command.CMD_MOVE && this.dstId != 0L ? target
                                : srcFileNode.getFullPath());
                this.uiCallback.notifyTransferListeners(
                        this.progress.getTransferID(), true);
                final long size = srcFileNode.getSize();
                this.dstEndpoint.resetError();
                // The target is probed by size and by modification time. A probe failed when it
                // returned 0 with an error code set.
                final long dstSize = this.dstEndpoint.getFileSize(target);
                final boolean sizeFailed = dstSize == 0L && this.dstEndpoint.getErrorCode() != 0;
                this.dstEndpoint.resetError();
                final long dstDate = this.dstEndpoint.getModifiedTime(target);
                final boolean dateFailed = dstDate == 0L && this.dstEndpoint.getErrorCode() != 0;
                boolean targetExists = false;
                boolean targetBlocked = false;
                // Plain paths exist when both probes succeed, and otherwise count as blocked if a
                // directory sits there. Content URIs exist when the size is positive. For
                // non-media-store URIs, an empty result is blocked if the document exists and is
                // writable.
                if (!FileUtils.isContentUri(target))
                {
                    if (sizeFailed || dateFailed)
                    {
                        targetBlocked = this.dstEndpoint.isDirectory2(target);
                    }
                    else
                    {
                        targetExists = true;
                    }
                }
                else if (dstSize <= 0L)
                {
                    if (!MediaStoreFileSource.isMediaStorePath(target))
                    {
                        DocumentFile docFile = MediaStoreFileSource.resolveFile(target);
                        targetBlocked = docFile != null && docFile.exists() && docFile.canWrite();
                    }
                }
                else
                {
                    targetExists = true;
                }
                this.dstEndpoint.resetError();
                boolean skip = false;
                // Existing target: a stored answer under key -1 means write it without asking.
                // Otherwise message 169 asks: 6 and 7 overwrite, 8 and 9 skip, and anything else
                // cancels.
                if (targetExists)
                {
                    final int res = this.dialogs.getAnswer(-1);
                    if (res == Integer.MAX_VALUE)
                    {
                        this.dstEndpoint.resetError();
                        final SimpleDateFormat f = new SimpleDateFormat();
                        final String srcCreated = f.format(srcFileNode.getCreateDate());
                        final String dstCreated = f.format(Long.valueOf(dstDate));
                        int result = this.dialogs.question(this.title,
                                this.strings.getString5(169,
                                        FileUtils.getFullPath(target), Long.toString(dstSize),
                                        dstCreated, Long.toString(size), srcCreated),
                                -9, -1);
                        switch (result)
                        {
                            case 6:
                            case 7:
                                skip = false;
                                break;
                            case 8:
                            case 9:
                                skip = true;
                                break;
                            default:
                                this.cancel();
                                throw new Exception();
                        }
                    }
                }
                else if (targetBlocked)
                {
                    // Blocked target: 0 cancels, and any other result skips this file.
                    int result = this.confirmOverwrite(this.srcEndpoint, srcFileNode.getName(),
                            srcFileNode.getFullPath(), this.dstEndpoint, target);
                    if (result == 0)
                    {
                        this.cancel();
                        throw new Exception();
                    }
                    skip = true;
                }
                // A skipped file's size leaves the progress total.
                if (skip)
                {
                    this.progress.setTotalSize(this.progress.getTotalSize() - size);
                }
                String writeTarget;
                String originalTarget;
                String originalName;
                // Overwrites go to a temporary file first. Plain paths try the fixed suffix with 0
                // to 99 before the extension and take the first name whose size query reports an
                // error. If all 100 names exist, the target is written directly.
                if (targetExists && !skip)
                {
                    if (!FileUtils.isContentUri(target))
                    {
                        final int posLast = target.lastIndexOf('.');
                        final int posPathSep = target.lastIndexOf(this.dstEndpoint.getSeparator());
                        String namePart;
                        String extPart;
                        // A dot counts as an extension only when it is in the last path component,
                        // so a dotted folder name does not split the path.
                        if (posLast >= 0 && posLast >= posPathSep)
                        {
                            namePart = target.substring(0, posLast);
                            extPart = target.substring(posLast);
                        }
                        else
                        {
                            namePart = target;
                            extPart = "";
                        }
                        writeTarget = target;
                        originalName = null;
                        int p1;
                        for (p1 = 0; p1 < 100; ++p1)
                        {
                            final String fileName = "_LMIsync" + p1;
                            writeTarget = namePart + fileName + extPart;
                            originalName = FileUtils.getFileName(target);
                            this.dstEndpoint.resetError();
                            this.dstEndpoint.getFileSize(writeTarget);
                            if (this.dstEndpoint.getErrorCode() != 0)
                            {
                                break;
                            }
                        }
                        this.dstEndpoint.resetError();
                        if (p1 == 100)
                        {
                            writeTarget = target;
                            originalTarget = null;
                        }
                        else
                        {
                            originalTarget = target;
                        }
                    }
                    else if (!MediaStoreFileSource.isMediaStorePath(target))
                    {
                        // Document-tree targets: numbers from 1 upward are tried beside the file
                        // until no child has that name. If creating the file fails, or no parent
                        // is found, the target is written directly.
                        writeTarget = target;
                        originalName = null;
                        originalTarget = null;
                        final DocumentFile file = MediaStoreFileSource.resolveFile(target);
                        if (file != null)
                        {
                            int posExt = file.getName().lastIndexOf('.');
                            String orgFileBase;
                            String orgFileExt;
                            if (posExt < 0)
                            {
                                orgFileBase = file.getName();
                                orgFileExt = "";
                            }
                            else
                            {
                                orgFileBase = file.getName().substring(0, posExt);
                                orgFileExt = file.getName().substring(posExt);
                            }
                            final DocumentFile dir = file.getParentFile();
                            if (dir != null)
                            {
                                int p1 = 0;
                                DocumentFile testFile;
                                do
                                {
                                    ++p1;
                                    testFile = FileUtils.findChild(dir, orgFileBase + "_LMISync" + p1 + orgFileExt, true, false);
                                } while (testFile != null);
                                DocumentFile newFile = MediaStoreFileSource.createChildFile(dir,
                                        orgFileBase + "_LMISync" + p1 + orgFileExt);
                                if (newFile != null)
                                {
                                    originalName = file.getName();
                                    writeTarget = FileUtils.getDecodedPath(newFile);
                                    originalTarget = target;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Media-store targets: the name is built from the source name, and numbers
                        // from 1 up are searched under the media-store root. A null insert falls
                        // back to writing the target directly.
                        int posExt = srcFileNode.getName().lastIndexOf('.');
                        String orgFileBase;
                        String orgFileExt;
                        if (posExt < 0)
                        {
                            orgFileBase = srcFileNode.getName();
                            orgFileExt = "";
                        }
                        else
                        {
                            orgFileBase = srcFileNode.getName().substring(0, posExt);
                            orgFileExt = srcFileNode.getName().substring(posExt);
                        }
                        final Uri folderUri = Uri.parse(MediaStoreFileSource.getMediaStoreRoot(target));
                        final ContentResolver contentResolver = MainController.getInstance()
                                .getContext().getContentResolver();
                        int p1 = 0;
                        String newName;
                        Uri existing;
                        do
                        {
                            ++p1;
                            newName = orgFileBase + "_LMISync" + p1 + orgFileExt;
                            existing = MediaStoreFileSource.findUriByName(contentResolver, folderUri, newName, 0);
                        } while (existing != null);
                        final Uri newUri = MediaStoreFileSource.findOrInsertUri(folderUri, newName);
                        if (newUri == null)
                        {
                            writeTarget = target;
                            originalName = null;
                            originalTarget = null;
                        }
                        else
                        {
                            originalName = srcFileNode.getName();
                            writeTarget = newUri.toString();
                            originalTarget = target;
                        }
                    }
                }
                else
                {
                    writeTarget = target;
                    originalTarget = null;
                    originalName = null;
                }
                // Progress shows the source path for moves and the write target otherwise.
                this.progress.setCurrentFile(command == Command.CMD_MOVE ?
                        srcFileNode.getFullPath() : writeTarget, size, 0L);
                if (skip)
                {
                    continue;
                }
                while (true)
                {
                    // Opening the source is retried while the user answers 10. A -1 error code
                    // throws without a dialog, other errors ask with message 16, and 8 or 9 skip
                    // the file.
                    srcFile = this.srcEndpoint.startDownload(srcFileNode.getFullPath(), 0L, this.progress);
                    boolean retryRead = false;
                    if (this.srcEndpoint.getErrorCode() != 0)
                    {
                        if (this.srcEndpoint.getErrorCode() == -1)
                        {
                            throw new Exception();
                        }
                        LOG.debug("READ ERROR: exception but not cancel in CopySelection (" +
                                this.srcEndpoint.getErrorMessage() + ")", FileLogger.ZONE_N);
                        final int answer = this.dialogs.question(this.srcEndpoint.getDisplayPath(),
                                this.strings.getString1(16,
                                        FileUtils.getFullPath(srcFileNode.getFullPath())) + "\r\n\r\n" +
                                        this.srcEndpoint.getErrorMessage(), -7, -6);
                        if (answer == -1)
                        {
                            this.cancel();
                            throw new Exception();
                        }
                        switch (answer)
                        {
                            case 8:
                            case 9:
                                skip = true;
                                break;
                            case 10:
                                retryRead = true;
                                break;
                            default:
                                break;
                        }
                        this.srcEndpoint.resetError();
                    }
                    // The half-open stream is finished before reopening; srcFile is cleared only
                    // when finish returns true.
                    if (retryRead)
                    {
                        if (srcFile != null && srcFile.finish())
                        {
                            srcFile = null;
                        }
                        continue;
                    }
                    if (!skip && srcFile != null)
                    {
                        while (true)
                        {
                            // The upload mirrors the download: retry on 10, skip on 8 or 9, cancel
                            // on -1, with message 92 and the write target.
                            dstFile = this.dstEndpoint.startUpload(writeTarget, 0L,
                                    size, srcFileNode.getCreateDate().getTime(),
                                    700, this.progress);
                            boolean retryWrite = false;
                            if (this.dstEndpoint.getErrorCode() != 0)
                            {
                                if (this.dstEndpoint.getErrorCode() == -1)
                                {
                                    throw new Exception();
                                }
                                LOG.debug("WRITE ERROR: exception but not cancel in CopySelection (" +
                                        this.dstEndpoint.getErrorMessage() + ")", FileLogger.ZONE_N);
                                final int answer = this.dialogs.question(this.dstEndpoint.getDisplayPath(),
                                        this.strings.getString1(92, FileUtils.getFullPath(writeTarget)) +
                                                "\r\n\r\n" + this.dstEndpoint.getErrorMessage(),
                                        -7, -6);
                                if (answer == -1)
                                {
                                    this.cancel();
                                    throw new Exception();
                                }
                                switch (answer)
                                {
                                    case 8:
                                    case 9:
                                        skip = true;
                                        break;
                                    case 10:
                                        retryWrite = true;
                                        break;
                                    default:
                                        break;
                                }
                                this.dstEndpoint.resetError();
                            }
                            if (retryWrite)
                            {
                                continue;
                            }
                            // Skipped or unopened upload: both streams are finished and the file's
                            // size leaves the total.
                            if (skip || dstFile == null)
                            {
                                if (srcFile.finish())
                                {
                                    srcFile = null;
                                }
                                if (dstFile != null && dstFile.finish())
                                {
                                    dstFile = null;
                                }
                                this.progress.setTotalSize(this.progress.getTotalSize() - size);
                                break;
                            }
                            // From here, a failure leaves partialFile set, so the finally block
                            // deletes the half-written destination.
                            partialFile = writeTarget;
                            this.progress.setProcessStatus(refreshDst[0] ?
                                    MainController.getInstance().getFormattedString(R.string.fm_transfer_moved,
                                            i + "/" + srcFiles.size()) :
                                    MainController.getInstance().getFormattedString(R.string.fm_transfer_copied,
                                            i + "/" + srcFiles.size()));
                            int count = 0;
                            // readBlock returns a negative count at the end of the stream. Each
                            // block is written, counted and reported, then a cancellation check
                            // runs that throws with status message 132.
                            for (int readCount = srcFile.readBlock(buffer, 65536); readCount >= 0;
                                 readCount = srcFile.readBlock(buffer, 65536))
                            {
                                count += readCount;
                                dstFile.writeBlock(buffer, readCount);
                                this.progress.addProcessed(readCount);
                                if (!this.isCancelled())
                                {
                                    int percent = this.progress.getCurrentPercent();
                                    if (percent >= 99)
                                    {
                                        LOG.debug("x", 0);
                                    }
                                    this.uiCallback.notifyFileProgressed(this.dstId != 0L ?
                                            this.dstId : this.srcId, this.dstId != 0L ? target :
                                            srcFileNode.getFullPath(), percent,
                                            this.progress.getCurrentProcessed());
                                    this.uiCallback.notifyTransferListeners(
                                            this.progress.getTransferID(), false);
                                }
                                if (this.isCancelled())
                                {
                                    this.progress.setProcessStatus(this.strings.getString(132));
                                    throw new Exception();
                                }
                            }
                            LOG.trace("Total bytes transferred (uncompressed): " + count, FileLogger.ZONE_N);
                            if (srcFile.finish())
                            {
                                srcFile = null;
                            }
                            if (dstFile.finish())
                            {
                                dstFile = null;
                            }
                            // The original is deleted, then the temporary file is renamed to it.
                            // Local destinations take the bare original name, remote ones the full
                            // path. An error here throws while partialFile still points at the
                            // temporary file.
                            if (!TextUtils.isEmpty(originalTarget) && !writeTarget.equals(originalTarget))
                            {
                                // replace the existing file with the freshly written copy
                                this.dstEndpoint.resetError();
                                this.dstEndpoint.deleteEntry(originalTarget);
                                if (this.dstEndpoint.isLocalSource())
                                {
                                    this.dstEndpoint.renameEntry(writeTarget, originalName);
                                }
                                else
                                {
                                    this.dstEndpoint.renameEntry(writeTarget, originalTarget);
                                }
                                if (this.dstEndpoint.getErrorCode() != 0)
                                {
                                    throw new Exception(this.dstEndpoint.getErrorMessage());
                                }
                            }
                            partialFile = null;
                            // Move: with bulk delete support, media-store sources are queued for
                            // one call after the loop. Other sources are deleted now, and on
                            // failure message 35 offers retry on 10, continue on 8 or 9, and
                            // cancel otherwise.
                            if (refreshDst[0])
                            {
                                boolean retry;
                                do
                                {
                                    retry = false;
                                    this.srcEndpoint.resetError();
                                    if (MediaStoreFileSource.BULK_DELETE_SUPPORTED
                                            && MediaStoreFileSource.isMediaStorePath(srcFileNode.getFullPath()))
                                    {
                                        toBeDeleted.add(srcFileNode.getFullPath());
                                    }
                                    else if (!this.srcEndpoint.deleteEntry(srcFileNode.getFullPath()))
                                    {
                                        final String message = this.strings.getString1(35,
                                                FileUtils.getFullPath(srcFileNode.getFullPath())) +
                                                "\r\n\r\n" + this.srcEndpoint.getErrorMessage();
                                        final int answer = this.dialogs.question(this.srcEndpoint.getDisplayPath(),
                                                message, -7, -5);
                                        switch (answer)
                                        {
                                            case 8:
                                            case 9:
                                                retry = false;
                                                break;
                                            case 10:
                                                retry = true;
                                                break;
                                            default:
                                                this.cancel();
                                                return;
                                        }
                                        this.srcEndpoint.resetError();
                                    }
                                }
                                while (retry);
                            }
                            // Success notice under the same id and path rule as the start notice.
                            this.uiCallback.notifyFileFinished(
                                    this.dstId != 0L ? this.dstId : this.srcId, this.dstId !=
                                            0L ? target : srcFileNode.getFullPath(), true);
                            this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
                            break;
                        }
                    }
                    else
                    {
                        if (srcFile != null && srcFile.finish())
                        {
                            srcFile = null;
                        }
                        this.progress.setTotalSize(this.progress.getTotalSize() - size);
                    }
                    break;
                }
            }
            // The queued bulk delete runs only when the source endpoint is a MediaStoreFileSource.
            if (toBeDeleted.size() > 0)
            {
                if (this.srcEndpoint instanceof MediaStoreFileSource)
                {
                    ((MediaStoreFileSource) this.srcEndpoint).deleteAll(toBeDeleted.toArray(new String[toBeDeleted.size()]));
                }
            }
            // A null result list closes every remaining folder, deleting them from the source in a
            // move.
            this.trimListToTarget(toBeChecked, null, 0, refreshDst[0]);
            // Errors stored without throwing, such as message 2 from folder creation, enter the
            // failure path here.
            if (this.srcEndpoint.getErrorCode() != 0)
            {
                throw new Exception(this.srcEndpoint.getErrorMessage());
            }
            if (this.dstEndpoint.getErrorCode() != 0)
            {
                throw new Exception(this.dstEndpoint.getErrorMessage());
            }
            this.statusText = this.strings.getString1(73, FileUtils.formatSize(this.strings, totalSize));
            this.progress.setProcessStatus(this.statusText);
        }
        catch (Exception e)
        {
            // Failure: endpoints keep an existing -1, the last target is reported as failed, and
            // the status becomes message 72.
            if (this.dstEndpoint.getErrorCode() != -1)
            {
                this.dstEndpoint.setExceptionError(e);
            }
            if (this.srcEndpoint.getErrorCode() != -1)
            {
                this.srcEndpoint.setExceptionError(e);
            }
            LOG.error("Copy selection failed. (" + e.toString() + ")", FileLogger.ZONE_N);
            this.uiCallback.notifyFileFinished(this.dstId != 0L ? this.dstId : this.srcId, target, false);
            this.progress.setProcessStatus(this.strings.getString(72));
            this.uiCallback.notifyTransferListeners(this.progress.getTransferID(), true);
        }
        finally
        {
            // Streams still open are finished quietly, and a half-written destination is deleted;
            // a failed delete only changes the status text.
            if (srcFile != null)
            {
                try
                {
                    srcFile.finish();
                }
                catch (IOException ignored)
                {
                }
            }
            if (dstFile != null)
            {
                try
                {
                    dstFile.finish();
                }
                catch (IOException ignored)
                {
                }
            }
            if (!TextUtils.isEmpty(partialFile))
            {
                this.dstEndpoint.resetError();
                this.dstEndpoint.deleteEntry(partialFile);
                if (this.dstEndpoint.getErrorCode() != 0)
                {
                    this.progress.setProcessStatus(this.dstEndpoint.getErrorMessage());
                }
            }
        }
    }

    /**
     * Finds the first entry after minPos, up to maxPos, whose relative name equals dstName. Both
     * names have outer slashes trimmed and separators turned into backslashes. isDir and isFile
     * select which entry types may match. Names compare case-sensitively when dSrc.hasMore() is
     * true and ignore case otherwise, so Docs/A.txt then matches docs\a.txt. Returns -1 when none
     * matches.
     */
    private int findMatchingIndex(final String dstName, final boolean isDir, final boolean isFile, final AbstractFileSource dSrc, final String dstCurrentPath, final ArrayList<LMIFile> files, final int minPos, final int maxPos)
    {
        int i = minPos;
        final String name1 = FileUtils.replaceSeparators(FileUtils.trimSlashes(dstName), "\\");
        while (++i <= maxPos)
        {
            final LMIFile tempFile = files.get(i);
            final String name2 = FileUtils.replaceSeparators(FileUtils.trimSlashes(
                    tempFile.getNameWithRelativePath(dstCurrentPath, dSrc.getSeparator())), "\\");
            if ((isDir && tempFile.isDirectory()) || (isFile && !tempFile.isDirectory()))
            {
                if ((dSrc.hasMore() && name2.equals(name1))
                        || (!dSrc.hasMore() && name2.equalsIgnoreCase(name1)))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last entry inside the folder at index, relying on a folder's
     * contents following it in the list. The scan stops at the first later folder whose relative
     * name does not start with this folder's name plus separator. Example: a, a/x, a/b, c with
     * index 0 stops at c and returns 2; with no such folder the last index is returned.
     */
    private int findSubtreeEnd(final AbstractFileSource dSrc, final ArrayList<LMIFile> files, final int index)
    {
        int j = Integer.MAX_VALUE;
        final String dstCurrentPath = dSrc.getCurrentDirPath();
        String srcDir = files.get(index).getNameWithRelativePath(dstCurrentPath, dSrc.getSeparator());
        srcDir += dSrc.getSeparator();
        int k = index + 1;
        while (k < files.size())
        {
            final LMIFile tempFile = files.get(k);
            // Only folders end the range, so files between them count as inside.
            if (tempFile.isDirectory())
            {
                final String name = tempFile.getNameWithRelativePath(dstCurrentPath, dSrc.getSeparator());
                if (!name.startsWith(srcDir))
                {
                    j = k;
                    break;
                }
            }
            ++k;
        }
        if (j == Integer.MAX_VALUE)
        {
            j = files.size() - 1;
        }
        else
        {
            --j;
        }
        return j;
    }

    /**
     * True when the destination holds an error code, or when the source does and is a separate
     * object; null endpoints count as no error.
     */
    private boolean hasError()
    {
        return (this.dstEndpoint != null && this.dstEndpoint.getErrorCode() != 0)
                || (this.srcEndpoint != null && !this.srcEndpoint.equals(this.dstEndpoint)
                && this.srcEndpoint.getErrorCode() != 0);
    }

    /**
     * Keeps fileList as the chain of open folders leading to resultList[destIndex]. Trailing
     * entries that are not path prefixes of it are removed, deepest first, each deleted from the
     * source first when confirmDeletion is set, and then the new folder is appended. Example: [/a,
     * /a/b] with next folder /a/c yields [/a, /a/c]. With a null resultList all entries go.
     */
    private void trimListToTarget(final ArrayList<LMIFile> fileList, final ArrayList<LMIFile> resultList, final int destIndex, final boolean confirmDeletion)
    {
        int start = 0;
        if (resultList != null)
        {
            final LMIFile destNode = resultList.get(destIndex);
            for (start = fileList.size(); start > 0 && !destNode.getFullPath().startsWith(
                    fileList.get(start - 1).getFullPath()); --start)
            {
            }
        }
        for (int i = fileList.size() - 1; i >= start; --i)
        {
            LMIFile curNode = fileList.get(i);
            if (confirmDeletion)
            {
                this.srcEndpoint.resetError();
                boolean retry;
                do
                {
                    retry = false;
                    // A failed delete asks with message 30: 10 retries, 8 or 9 move on, and
                    // anything else cancels and returns with the list untrimmed.
                    if (!this.srcEndpoint.deleteEntry(curNode.getFullPath()))
                    {
                        final String error = this.srcEndpoint.getErrorMessage();
                        final int answer = this.dialogs.question(this.srcEndpoint.getDisplayPath(),
                                this.strings.getString1(30, FileUtils.getFullPath(curNode.getFullPath())) +
                                        "\r\n\r\n" + error, -7, -5);
                        switch (answer)
                        {
                            case 8:
                            case 9:
                                this.srcEndpoint.resetError();
                                break;
                            case 10:
                                retry = true;
                                break;
                            default:
                                this.cancel();
                                return;
                        }
                    }
                }
                while (retry);
            }
        }
        while (fileList.size() > start)
        {
            fileList.remove(fileList.size() - 1);
        }
        if (resultList != null)
        {
            fileList.add(resultList.get(destIndex));
        }
    }

    /**
     * Asks the native library to refresh the view with the given client id.
     */
    void refreshFolder(final long ctx)
    {
        MainController.getIgnitionLib().fmRefresh(ctx);
    }

    /**
     * Unless errorOnly is set, both endpoints get the smaller of their positions and resume only
     * if both are resumable; e.g. positions 3 and 5 set both to 3. A new thread starts only when
     * none is running. Otherwise a normal start finishes the job and returns false.
     */
    public boolean startWorker(final boolean errorOnly)
    {
        if (!errorOnly)
        {
            this.limit = Math.min(this.srcEndpoint.getPosition(), this.dstEndpoint.getPosition());
            this.srcEndpoint.setPosition(this.limit);
            this.dstEndpoint.setPosition(this.limit);
            this.useCompression = (this.srcEndpoint.isResumable() && this.dstEndpoint.isResumable());
            this.srcEndpoint.setResumable(this.useCompression);
            this.dstEndpoint.setResumable(this.useCompression);
        }
        if (this.worker == null)
        {
            this.worker = new TransferThread();
            this.worker.start();
            return true;
        }
        if (!errorOnly)
        {
            this.finishTransfer();
        }
        return false;
    }

    /**
     * Pairs source entries with destination entries by relative name, setting status bits and
     * pairIndex on both lists and counting per bit in counts and totals. Returns false when the
     * user cancels a collision dialog. In MARK_COPY a source file gets bit 2 without a match and
     * bit 4 with one, unless a blocking folder excludes it. Folders without a match carry their
     * whole subtree with bit 2.
     */
    boolean markFiles(final AbstractFileSource srcEndpoint, final ArrayList<LMIFile> srcFiles, final AbstractFileSource dstEndpoint, final ArrayList<LMIFile> dstFiles, final int[] counts, final long[] totals, final MarkMode mode)
    {
        // Files are searched between pairDir and endIndex, the subtree of the last matched
        // destination folder; at first this covers the whole destination list.
        int endIndex = dstFiles.size() - 1;
        final String srcPath = FileUtils.ensureSuffix(this.srcPath, srcEndpoint.getSeparator());
        final String dstPath = FileUtils.ensureSuffix(this.dstPath, dstEndpoint.getSeparator());
        int lastDir = -1;
        int pairDir = -1;
        int src = 0;
        while (src < srcFiles.size())
        {
            final LMIFile srcFile = srcFiles.get(src);
            int next;
            if (srcFile.isDirectory())
            {
                // A minPos of -1 makes findMatchingIndex start at index 0.
                pairDir = this.findMatchingIndex(
                        srcFile.getNameWithRelativePath(srcPath,
                                dstEndpoint.getSeparator()), true, false, dstEndpoint, dstPath,
                        dstFiles, -1, dstFiles.size() - 1);
                if (mode == MarkMode.MARK_COPY)
                {
                    srcFiles.get(src).addStatus(2);
                }
                if (pairDir == -1)
                {
                    int pos2 = this.findMatchingIndex(
                            srcFile.getNameWithRelativePath(srcPath,
                                    dstEndpoint.getSeparator()), false, true, dstEndpoint, dstPath,
                            dstFiles, -1, dstFiles.size() - 1);
                    // A destination file carrying the folder's name is resolved by dialog, except
                    // in MARK_SYNC.
                    if (pos2 != -1 && mode != MarkMode.MARK_SYNC)
                    {
                        final int result = this.resolveFileConflict(srcEndpoint, srcFiles, src,
                                dstEndpoint, dstFiles, pos2);
                        if (result == 0)
                        {
                            return false;
                        }
                        // Skip: the blocking file and the whole source subtree get status 1, and
                        // the scan resumes after the subtree.
                        if (result == 1)
                        {
                            dstFiles.get(pos2).setStatus(1);
                            final int srcIndex = this.findSubtreeEnd(srcEndpoint, srcFiles, src);
                            int k = src;
                            while (k <= srcIndex)
                            {
                                srcFiles.get(k).setStatus(1);
                                ++k;
                            }
                            lastDir = src;
                            src = k;
                            continue;
                        }
                    }
                    // Unmatched folder: every entry of its subtree gets bit 2 and is counted, and
                    // the scan jumps past it.
                    final int subtreeEnd = this.findSubtreeEnd(srcEndpoint, srcFiles, src);
                    for (int j = src; j <= subtreeEnd; ++j)
                    {
                        srcFiles.get(j).addStatus(2);
                        ++counts[2];
                        totals[2] += srcFiles.get(j).getSize();
                    }
                    next = subtreeEnd + 1;
                }
                else
                {
                    // Matched folder: both sides point at each other, and the file search window
                    // narrows to the destination folder's subtree.
                    dstFiles.get(pairDir).addStatus(2);
                    srcFiles.get(src).setPairIndex(pairDir);
                    dstFiles.get(pairDir).setPairIndex(src);
                    endIndex = this.findSubtreeEnd(dstEndpoint, dstFiles, pairDir);
                    next = src + 1;
                }
                lastDir = src;
            }
            else
            {
                // Entries already excluded with status 1 are passed over.
                if (srcFiles.get(src).getStatus() != 1)
                {
                    final int pos = this.findMatchingIndex(
                            srcFile.getNameWithRelativePath(srcPath,
                                    dstEndpoint.getSeparator()), true, true, dstEndpoint, dstPath,
                            dstFiles, pairDir, endIndex);
                    if (pos != -1)
                    {
                        srcFiles.get(src).setPairIndex(pos);
                        dstFiles.get(pos).setPairIndex(src);
                        // A destination folder with a file's name is confirmed by dialog; result 1
                        // excludes both.
                        if (dstFiles.get(pos).isDirectory())
                        {
                            final int result2 = this.confirmOverwriteFile(srcEndpoint, srcFiles, src,
                                    dstEndpoint, dstFiles, pos);
                            if (result2 == 0)
                            {
                                return false;
                            }
                            if (result2 == 1)
                            {
                                dstFiles.get(pos).setStatus(1);
                                srcFiles.get(src).setStatus(1);
                                // No increment: the entry now has status 1, so the next round
                                // takes the excluded branch and advances.
                                continue;
                            }
                        }
                        final long srcSize = srcFiles.get(src).getSize();
                        final long dstSize = dstFiles.get(pos).getSize();
                        // Outside MARK_COPY, equal sizes and creation times in the same 2-second
                        // bucket mark both sides unchanged with bit 1. Example: 10000 ms and 11999
                        // ms both give 5 and match, while 11999 ms and 12000 ms give 5 and 6 and
                        // do not.
                        if (mode != MarkMode.MARK_COPY && srcSize == dstSize && srcFiles.get(src).getCreateDate().getTime() / 2000L == dstFiles.get(pos).getCreateDate().getTime() / 2000L)
                        {
                            srcFiles.get(src).addStatus(1);
                            dstFiles.get(pos).addStatus(1);
                            ++counts[1];
                            totals[1] += srcFiles.get(src).getSize();
                        }
                        else if (mode != MarkMode.MARK_COPY && (srcSize <= 2147483647L || dstSize <= 2147483647L || (dstSize > 2147483647L && this.limit < 4L)))
                        {
                            // The enclosing folder gets the same bit as the file, so changed
                            // content carries its folder along.
                            if (lastDir != -1)
                            {
                                srcFiles.get(lastDir).addStatus(2);
                            }
                            srcFiles.get(src).addStatus(2);
                            dstFiles.get(pos).addStatus(2);
                            ++counts[2];
                            totals[2] += srcFiles.get(src).getSize();
                        }
                        else
                        {
                            if (lastDir != -1)
                            {
                                srcFiles.get(lastDir).addStatus(4);
                            }
                            srcFiles.get(src).addStatus(4);
                            dstFiles.get(pos).addStatus(4);
                            ++counts[4];
                            totals[4] += srcFiles.get(src).getSize();
                        }
                    }
                    else
                    {
                        // No destination match: the file and its folder get bit 2.
                        if (lastDir != -1)
                        {
                            srcFiles.get(lastDir).addStatus(2);
                        }
                        srcFiles.get(src).addStatus(2);
                        ++counts[2];
                        totals[2] += srcFiles.get(src).getSize();
                    }
                    ++src;
                    continue;
                }
                next = src + 1;
            }
            src = next;
        }
        return true;
    }

    /**
     * Runs once, and later calls do nothing. It cancels pending dialogs and sets message 132 as
     * status unless the job already ended. It then aborts the destination and, when separate, the
     * source.
     */
    synchronized void cancel()
    {
        if (!this.cancelled)
        {
            this.cancelled = true;
            dialogs.cancel();
            if (!this.ended)
            {
                progress.setProcessStatus(this.strings.getString(132));
                this.statusText = strings.getString(132);
            }
            this.dstEndpoint.abort();
            if (!this.dstEndpoint.equals(this.srcEndpoint) && this.srcEndpoint != null)
            {
                this.srcEndpoint.abort();
            }
        }
    }

    /**
     * Builds the start question from templates: 207 or 76 for one or more files, then 65, 234, 77
     * or 122 by folder count and whether any bytes are counted. It then fills the placeholders.
     * Example: 1 file, 3 folders and 0 bytes use 207 and 122. Answer -1 refuses, answer 14 sets
     * moveSelected[0], and any other answer keeps a copy.
     */
    boolean confirmTransfer(String title, int numFiles, int numFolders, long totalSize, String srcLocation, String srcPath, String dstLocation, String dstPath, boolean[] moveSelected)
    {
        if (this.isCancelled())
        {
            return false;
        }

        String strNumFiles = Integer.toString(numFiles);
        String strNumFolders = Integer.toString(numFolders);
        final String strNumBytes = FileUtils.formatSizeWithUnits(this.strings, totalSize, true, 2);
        String filesPart = ((numFiles <= 1) ? this.strings.getString(207) :
                this.strings.getString(76));
        filesPart = filesPart.replace("%NUMBEROFFILES", strNumFiles);
        String res = "" + filesPart + " ";
        String foldersPart = ((numFolders <= 1) ? this.strings.getString((totalSize > 0L) ? 65 : 234) :
                this.strings.getString((totalSize > 0L) ? 77 : 122));
        foldersPart = foldersPart.replace("%NUMBEROFFOLDERS", strNumFolders);
        res += foldersPart;
        res = res.replace("%NUMBEROFBYTES", strNumBytes);
        res = res.replace("%DSTFOLDER", dstPath);
        res = res.replace("%DSTDIR", dstLocation);

        final int owr = this.dialogs.question(title, res, 1, 0);
        if (-1 == owr)
        {
            return false;
        }
        moveSelected[0] = (owr == 14);
        return true;
    }

    /**
     * The public entry points differ only in the command they pass to prepareTransfer.
     */
    public boolean copyFiles(HostFileSource src, String s, String[] names, HostFileSource dst, String d)
    {
        return this.prepareTransfer(Command.CMD_COPY, src, s, names, dst, d);
    }

    public boolean copyOrMoveFiles(HostFileSource src, String s, String[] names, HostFileSource dst, String d)
    {
        return this.prepareTransfer(Command.CMD_COPYMOVE, src, s, names, dst, d);
    }

    /**
     * Same-host path: the destination lists source and destination entries for the names,
     * collisions are settled as in executeTransfer, and dstEndpoint.copyFiles performs the copy.
     * The folders are refreshed in finally whatever the outcome.
     */
    void transferSelection(final boolean isMove, final boolean refreshDst)
    {
        if (this.isCancelled())
        {
            return;
        }
        final boolean[] moveSelected = {isMove};
        try
        {
            if ((this.dstEndpoint.getProtocolFlags() & 0x1) == 0x0)
            {
                this.dialogs.question(this.title, this.strings.getString(194), -8, 0);
                return;
            }
            this.statusText = this.strings.getString(isMove ? 215 : 287);
            this.title = this.strings.getString2(172, this.srcEndpoint.getDisplayPath(),
                    this.dstEndpoint.getDisplayPath());
            this.progress.setLocation(this.title);
            this.progress.setProcessStatus(this.strings.getString(232));
            // A null listing sets message 310 as status and returns without a dialog.
            final ArrayList<LMIFile>[] filesBoth = this.dstEndpoint.listFilesForNames(this.srcPath, this.names);
            if (filesBoth == null)
            {
                this.statusText = this.strings.getString(310);
                return;
            }
            final ArrayList<LMIFile> srcFiles = filesBoth[0];
            final ArrayList<LMIFile> dstFiles = filesBoth[1];
            long totalSize = 0L;
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                totalSize += srcFiles.get(i).getSize();
            }
            if (this.command == Command.CMD_COPYMOVE)
            {
                int fileCount = 0;
                int folderCount = 0;
                for (int i = 0; i < srcFiles.size(); ++i)
                {
                    if (srcFiles.get(i).isDirectory())
                    {
                        ++folderCount;
                    }
                    else
                    {
                        ++fileCount;
                    }
                }
                boolean startCopy = this.confirmTransfer(this.title, fileCount, folderCount, totalSize, this.srcEndpoint.getDisplayPath(), this.srcPath, this.dstEndpoint.getDisplayPath(), this.dstPath, moveSelected);
                if (!startCopy)
                {
                    this.cancel();
                    return;
                }
            }
            else if (this.dialogs.getAnswer(-9) == Integer.MAX_VALUE)
            {
                String message;
                if (totalSize > 0L)
                {
                    message = this.strings.getString2(moveSelected[0] ? 50 : 62, Integer.toString(srcFiles.size()), FileUtils.formatSizeWithUnits(this.strings, totalSize, true, 2));
                }
                else
                {
                    message = this.strings.getString1(moveSelected[0] ? 109 : 89, Integer.toString(srcFiles.size()));
                }
                int question = this.dialogs.question(this.title, message, -5, 0);
                if (question != 1)
                {
                    this.cancel();
                    return;
                }
            }
            final int[] counts = new int[17];
            final long[] totals = new long[17];
            if (!this.markFiles(this.srcEndpoint, srcFiles, this.dstEndpoint, dstFiles, counts, totals, MarkMode.MARK_COPY))
            {
                this.cancel();
                return;
            }
            int lastFolderIndex = -1;
            for (int i = 0; i < srcFiles.size(); ++i)
            {
                if (srcFiles.get(i).isDirectory())
                {
                    lastFolderIndex = i;
                }
                else
                {
                    if ((srcFiles.get(i).getStatus() & 0x2) != 0x0)
                    {
                        continue;
                    }
                    // Unlike executeTransfer, entries excluded with bit 1 are subtracted from the
                    // total here.
                    if ((srcFiles.get(i).getStatus() & 0x1) != 0x0)
                    {
                        totalSize -= srcFiles.get(i).getSize();
                        continue;
                    }
                    final long size = srcFiles.get(i).getSize();
                    final int index = srcFiles.get(i).getPairIndex();
                    final long dstSize = dstFiles.get(index).getSize();
                    // A stored answer under key -1 applies to each collision; otherwise message
                    // 169 asks with plain byte counts.
                    int result = this.dialogs.getAnswer(-1);
                    if (result == Integer.MAX_VALUE)
                    {
                        final SimpleDateFormat f = new SimpleDateFormat();
                        final String fullPath = dstFiles.get(index).getFullPath();
                        final String date1 = f.format(srcFiles.get(i).getCreateDate());
                        final String date2 = f.format(dstFiles.get(index).getCreateDate());
                        result = this.dialogs.question(this.title, this.strings.getString5(169, FileUtils.getFullPath(fullPath), Long.toString(dstSize), date2, Long.toString(size), date1), -9, -1);
                    }
                    switch (result)
                    {
                        case 6:
                        case 7:
                            if (srcFiles.get(i).getSize() >= 2147483647L &&
                                    dstFiles.get(index).getSize() >= 2147483647L &&
                                    dstFiles.get(index).getSize() <= 2147483647L)
                            {
                                srcFiles.get(i).addStatus(4);
                                if (lastFolderIndex >= 0)
                                {
                                    srcFiles.get(lastFolderIndex).addStatus(4);
                                }
                                break;
                            }
                            srcFiles.get(i).setStatus((srcFiles.get(i).getStatus() & ~0x4)
                                    | 0x2);
                            if (lastFolderIndex >= 0)
                            {
                                srcFiles.get(lastFolderIndex).addStatus(2);
                                break;
                            }
                            break;
                        case 8:
                        case 9:
                            srcFiles.get(i).setStatus(0);
                            totalSize -= size;
                            break;
                        // Any other answer, -1 included, cancels the job.
                        default:
                            this.cancel();
                            return;
                    }
                }
            }
            this.progress.setTotalSize(totalSize);
            boolean[] cancelledExtra = new boolean[1];
            // The move choice from confirmTransfer reaches copyFiles, while the refresh below
            // still follows the isMove argument.
            dstEndpoint.copyFiles(title, srcPath, srcFiles, dstFiles, moveSelected[0], cancelledExtra,
                    dstId, progress);
            this.statusText = this.strings.getString1(73, Long.toString(totalSize));
            this.progress.setProcessStatus(this.statusText);
        }
        catch (Exception e)
        {
            this.dialogs.question(this.strings.getString(72), e.toString(), -8, 0);
        }
        finally
        {
            if (isMove)
            {
                this.refreshFolder(this.srcId);
            }
            if (isMove || refreshDst)
            {
                this.refreshFolder(this.dstId);
            }
        }
    }

    /**
     * Picks executeTransfer when both endpoints report isConnected2, else copySelection. It
     * refreshes the source after a move and the destination after a move or when asked. An open
     * job then hands the first name to fileReadyForOpen unless it was cancelled or failed.
     */
    void startTransfer(final boolean isMove, final boolean refreshDst, final boolean openWhenDone)
    {
        if (this.isCancelled())
        {
            return;
        }
        if (this.srcEndpoint.isConnected2() && this.dstEndpoint.isConnected2())
        {
            this.executeTransfer(isMove, false);
        }
        else
        {
            this.copySelection(isMove);
        }
        if (isMove)
        {
            this.refreshFolder(this.srcId);
        }
        if (isMove || refreshDst)
        {
            this.refreshFolder(this.dstId);
        }
        if (openWhenDone && !this.isCancelled() && !this.hasError())
        {
            this.uiCallback.fileReadyForOpen(this.srcId, this.names.get(0), this.srcPath, this.names.get(0), this.dstPath);
        }
    }

    /**
     * Public way to stop the job from outside the worker; cancel is synchronized.
     */
    public void requestCancel()
    {
        this.cancel();
    }

    public Command getCommand()
    {
        return this.command;
    }

    protected FMTransferProgressInfo getProgress()
    {
        return this.progress;
    }

    /**
     * Besides reading the flag, this cancels the job when either endpoint reports isDone, so each
     * poll in the transfer loops also notices a finished endpoint.
     */
    boolean isCancelled()
    {
        if (!this.cancelled)
        {
            if (this.srcEndpoint.isDone())
            {
                this.cancel();
            }
            else if (this.dstEndpoint != null && this.dstEndpoint.isDone())
            {
                this.cancel();
            }
        }
        return this.cancelled;
    }

    public boolean moveFiles(HostFileSource src, String s, String[] names, HostFileSource dst, String d)
    {
        return this.prepareTransfer(Command.CMD_MOVE, src, s, names, dst, d);
    }

    /**
     * Opens one file. The source is wrapped as in prepareTransfer, the destination is a new
     * MediaStoreFileSource built from the source session, and dstId 0 makes progress notices use
     * the source id. Paths are stored without separator rewriting. An unusable source starts the
     * error worker and returns false.
     */
    public boolean openFiles(HostFileSource src, String path, String fileName, String dstPath)
    {
        if (src.getSession().isConnected() || !src.getSession().needsConnection())
        {
            this.command = Command.CMD_OPEN;
            if (src.getSession().isLocalSource())
            {
                this.srcEndpoint = new MediaStoreFileSource((MediaStoreFileSource) src.getSession(),
                        this.dialogs);
            }
            else if (src.getSession().isRemoteFileSource())
            {
                this.srcEndpoint = new RemoteFileSource((RemoteFileSource) src.getSession(),
                        dialogs);
            }
            else if (src.getSession().isRemoteSource())
            {
                this.srcEndpoint = new WebDavFileSource((WebDavFileSource) src.getSession(),
                        dialogs);
            }
            this.srcId = src.getClientId();
            this.dstEndpoint = new MediaStoreFileSource(src.getSession(), this.connector, this.dialogs);
            this.dstId = 0L;
            this.srcPath = path;
            this.dstPath = dstPath;
            this.names.add(fileName);
            return this.startWorker(false);
        }
        this.srcId = src.getClientId();
        this.srcEndpoint = src.getSession();
        this.command = Command.CMD_SHOW_ERROR;
        this.startWorker(true);
        return false;
    }
}

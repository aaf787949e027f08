/*
 * Keeps two registries keyed by random long handles, one of browsing sessions (HostFileSource) and
 * one of transfers (FileTransfer), and sends each call to the entry its handle names. Sessions
 * come from the create*Operation methods. startTransfer and startCreateFolder look sessions up by
 * handle and register a new FileTransfer only when its start call returns true, otherwise
 * returning -1. An unknown handle yields a fixed default (false, true, null, 0 or an empty array)
 * rather than an exception. One callback, message table and credential pool are shared by all
 * sessions and transfers.
 */
package app.filetransfer;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;

import app.device.FmContextParams;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileManager {

    // default callback for dialogs and progress information
    FMUserInterfaceCB callback;
    /**
     * Given to every FileTransfer and to file and local sessions. Host sessions are built without
     * it.
     */
    ConnectionPool credentials;
    /**
     * One shared instance, passed to every HostFileSource this class creates.
     */
    StoreAccess hostRegistry;
    // an instance to store strings and error messages
    FileManagerMessages strings;
    // handle to unique file operation sessions
    Map<Long, HostFileSource> fileOperations;
    // handle to unique file transfer sessions
    Map<Long, FileTransfer> transfers;
    // used to generate handles to unique sessions
    Random random;

    public FileManager(FMUserInterfaceCB callback, String userName, String accessToken, String presenceToken) {
        this.callback = callback;
        credentials = new ConnectionPool(userName, accessToken, presenceToken);
        hostRegistry = new StoreAccess();
        strings = new FileManagerMessages();
        // Concurrent maps let lookups, puts and removes from different threads proceed without
        // locking. Only closeAll is synchronized.
        fileOperations = new ConcurrentHashMap<>();
        transfers = new ConcurrentHashMap<>();
        // Handles come from nextLong over the whole long range. A put under a handle already
        // present replaces the earlier entry.
        random = new Random();
    }

    public boolean setShowHidden(long fileOperationHandle, boolean show) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Forwards to the session's setOption8 and returns its result.
            return source.setOption8(show);
        }
        return false;
    }

    public void setSelection(long fileOperationHandle, String selectedFileName, String[] fileNames) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        // Hands the names to the session's requestChangeDirectory. Unknown handles are ignored.
        if (source != null)
            source.requestChangeDirectory(selectedFileName, fileNames);
    }

    public boolean addFiles(long fileOperationHandle, LMIFile[] selectedFiles) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Forwards the array to the session's requestDelete and returns its result.
            return source.requestDelete(selectedFiles);
        }
        return false;
    }

    public synchronized void closeAll() {
        Set<Long> transferHandles = transfers.keySet();
        if (transferHandles != null && transferHandles.size() > 0) {
            // Keys are copied to an array first, because each closeTransfer removes its entry from
            // the live key set.
            Object[] handles = transferHandles.toArray();
            for (int a = 0; a < handles.length; ++a) {
                closeTransfer((long)handles[a]);
            }
        }
        // Sessions are stopped only after every transfer found above has been cancelled.
        Set<Long> fileOperationHandles = fileOperations.keySet();
        if (fileOperationHandles != null && fileOperationHandles.size() > 0) {
            Object[] handles = fileOperationHandles.toArray();
            for (int a = 0; a < handles.length; ++a) {
                closeFileOperation((long)handles[a]);
            }
        }
    }

    public void closeFileOperation(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Removing before stopWorker means any later lookup of this handle gets the defaults.
            fileOperations.remove(fileOperationHandle);
            source.stopWorker();
        }
    }

    public void closeTransfer(long transferHandle) {
        FileTransfer transfer = transfers.get(transferHandle);
        if (transfer != null) {
            // The entry is removed before requestCancel, so getTransferProgress returns null from
            // then on.
            transfers.remove(transferHandle);
            transfer.requestCancel();
        }
    }

    public LMIDrive[] getDrives(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            return source.getDrives();
        }
        return new LMIDrive[0];
    }

    public LMIFile getFile(long fileOperationHandle, long index) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Index and element come from the session's getFileAt, and an unknown handle gives
            // null.
            return source.getFileAt(index);
        }
        return null;
    }

    public long getSpace(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
           // Returns the session's getFileCount. An unknown handle gives 0.
           return source.getFileCount();
        }
        return 0;
    }

    public long startTransfer(int operationType, FmContextParams fmParams,
                              long sourceFileOperationHandle, String fromBucketPath, String[] fileNames,
                              long destFileOperationHandle, String toBucketPath) {
        // Either lookup may give null for an unknown handle, and the null is passed to the
        // FileTransfer methods unchanged.
        HostFileSource sourceSource = fileOperations.get(sourceFileOperationHandle);
        HostFileSource destSource = fileOperations.get(destFileOperationHandle);
        long handle;
        handle = random.nextLong();
        // The transfer is built before the type is checked. It shares this manager's callback,
        // messages and credentials.
        FileTransfer transfer = new FileTransfer(handle, fmParams, callback, strings, credentials);
        // other operation types keep the handle without starting anything
        switch (operationType) {
            case 0:
                if (transfer.copyFiles(sourceSource, fromBucketPath, fileNames, destSource, toBucketPath)) {
                    // operation started
                    break;
                }
                handle = -1;
                break;
            case 1:
                if (transfer.copyOrMoveFiles(sourceSource, fromBucketPath, fileNames, destSource, toBucketPath)) {
                    // operation started
                    break;
                }
                handle = -1;
                break;
            case 2:
                if (transfer.moveFiles(sourceSource, fromBucketPath, fileNames, destSource, toBucketPath)) {
                    // operation started
                    break;
                }
                handle = -1;
                break;
        }
        // Only a handle other than -1 is registered. For example, type 2 whose moveFiles returns
        // false yields -1 and nothing is stored.
        if (handle != -1)
            transfers.put(handle, transfer);
        return handle;
    }

    public long createFilesOperation(FMFilesParams fileParams) {
        long handle = (long)random.nextLong();
        // Each create method draws a new handle, builds a session that receives that same handle,
        // registers it and returns it.
        fileOperations.put(handle, new HostFileSource(handle, callback, hostRegistry, strings, credentials, fileParams));
        return handle;
    }

    public long createHostOperation(FMHostParams hostParams, long callerHandle, long functionFlags) {
        long handle = (long)random.nextLong();
        // Host sessions are built from hostParams instead of the credential pool.
        fileOperations.put(handle, new HostFileSource(handle, callback, hostRegistry, strings, hostParams));
        return handle;
    }

    public long createLocalOperation(FMLocalParams params) {
        long handle = (long)random.nextLong();
        fileOperations.put(handle, new HostFileSource(handle, callback, hostRegistry, strings, credentials, params));
        return handle;
    }

    public long startCreateFolder(long fileOperationHandle, String currentLocation,
                                  String selectedFileName, String newFileName, FmContextParams fmParams) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        long handle = random.nextLong();
        FileTransfer transfer = new FileTransfer(handle, fmParams, callback, strings, credentials);
        // openFiles decides success. On false the handle becomes -1 and the transfer is dropped,
        // and a null source from an unknown handle is passed on.
        if (transfer.openFiles(source, currentLocation, selectedFileName, newFileName)) {
        } else {
            handle = -1;
        }
        if (handle != -1)
            transfers.put(handle, transfer);
        return handle;
    }

    public String getPath(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        // Returns the session's getRemoteCwd, or null for an unknown handle.
        if (source != null)
            return source.getRemoteCwd();
        return null;
    }

    public String getCurrentPath(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        // Returns the session's getPathSeparator. An unknown handle falls back to
        // MediaStoreFileSource.rootSeparator().
        if (source != null)
            return source.getPathSeparator();
        return MediaStoreFileSource.rootSeparator();
    }

    public String getErrorText(int errorCode) {
        // Error codes index the same message table that supplies dialog labels.
        return strings.getString(errorCode);
    }

    public boolean isComplete(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null)
            return source.isOption2Set();
        // The three is* queries report true for an unknown handle, while the setters report false.
        return true;
    }

    public boolean isReady(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null)
            return source.isOption4Set();
        return true;
    }

    public boolean isInactive(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null)
            return source.isOption8Set();
        return true;
    }

    public FMTransferProgressInfo getTransferProgress(long transferHandle) {
        FileTransfer transfer = transfers.get(transferHandle);
        if (transfer != null)
            return transfer.getProgress();
        // Null once the transfer is closed, or for a handle that was never registered.
        return null;
    }

    public boolean hasPendingWork(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Returns the session's requestCreateFolder result.
            return source.requestCreateFolder();
        }
        return false;
    }

    public boolean isRunning(long fileOperationHandle) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Returns the session's requestRefresh result.
            return source.requestRefresh();
        }
        return false;
    }

    public boolean removeFile(long fileOperationHandle, LMIFile selectedFile) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Returns the session's requestRename result for the given file.
            return source.requestRename(selectedFile);
        }
        return false;
    }

    public void setLocale(String locale) {
        // Loads messages into the one table that every session, transfer, dialog and getErrorText
        // reads from.
        strings.loadMessages(locale);
    }

    public boolean setSorted(long fileOperationHandle, boolean sort) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Forwards to setOption2 and returns its result.
            return source.setOption2(sort);
        }
        return false;
    }

    public boolean setRecursive(long fileOperationHandle, boolean recurseOverSubdirs) {
        HostFileSource source = fileOperations.get(fileOperationHandle);
        if (source != null) {
            // Forwards to setOption4 and returns its result.
            return source.setOption4(recurseOverSubdirs);
        }
        return false;
    }
}

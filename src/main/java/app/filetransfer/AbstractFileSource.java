/*
 * Base for file sources driven by a transfer engine. It keeps per-source state (current directory,
 * last error, resume position, stop and pause flags) and leaves listing, transfer and connection
 * work to subclasses through abstract methods. Static helpers read and write a binary wire format.
 * Multi-byte integers go out with ByteBuffer's big-endian bytes reversed, that is little-endian,
 * and strings carry a two-byte little-endian length. initTransferState fills a TransferState's
 * parallel per-item arrays from the selected files. processResponses then reads one-byte codes
 * from state.destFileNode, advancing transferredCount and totalCount, relaying codes to
 * state.sourceFolderNode and calling skipFile and skipEmpty. Errors are recorded through setError2
 * rather than thrown; this class uses code 0 for none, 1 for a message and -1 for a cancel.
 */
package app.filetransfer;

import android.text.TextUtils;

import app.controller.MainController;
import androidx.documentfile.provider.DocumentFile;

import com.mivilin.ignition.android.model.FMParams;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * AbstractFileSource represents one of the content providers supported by native file manager
 * It can be seen as the Java delegate object of each provider
 */
public abstract class AbstractFileSource {

    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FMFileSource");

    /**
     * Last error, written only through setError2, so code and message are always replaced
     * together.
     */
    String errorMessage;
    int errorCode;

    /**
     * Set true by abort; read through isDone.
     */
    protected boolean done;
    protected String currentPath = ""; // path to current dir.
    protected String displayPath = ""; // for display purposes

    protected OptionStore session;
    protected FileManagerMessages strings;
    protected FMDialogCallback handler;
    protected FMUserInterfaceCB userInterface;
    FMParams params;
    // used to check the "resumability" of the current operation
    boolean resumable;

    /**
     * Resume offset given to the constructor and changed only through setPosition.
     */
    long position;

    /**
     * Turned on by setConnected(true) and never turned off in this class.
     */
    private boolean stopRequested = false;

    /**
     * Written by setConnected and returned as is by isConnected.
     */
    private boolean paused = false;

    /**
     * resolvePath joins relative names against this, and listFilesForNames swaps it out
     * temporarily.
     */
    protected String currentDir = ""; // separator is used by the source!

    /**
     * Initialize the file source with the reference to its session and the user interface
     */
    protected AbstractFileSource(OptionStore session, FileManagerMessages strings,
                                 FMDialogCallback dlg, FMUserInterfaceCB ui, FMParams params, long position, boolean resumable) {
        // Only stores the arguments; nothing is opened or checked here.
        this.session = session;
        this.strings = strings;
        handler = dlg;
        userInterface = ui;
        this.params = params;
        this.position = position;
        this.resumable = resumable;
    }

    /**
     * Reads data from the given InputStream (with timeout) of <b>size</b> units
     *
     * @param stream   the stream to read from
     * @param data     prepared buffer which must be large enough to store the data
     * @param size     units to read from inputStream. it must be lte data.length, or negative to
     *                 fill the whole buffer
     * @param required true if we need to throw ex when the data couldn't be read of the required
     *                 size. may be false in case of intermittent reads (available() > 0).
     */
    protected static synchronized int readWithTimeout(InputStream stream, byte[] data, int size,
                                                      boolean required) throws IOException {
        // Count of bytes stored so far and also the return value, so a null stream yields 0
        // without reading.
        int currentPos = 0;

        if (stream == null) {
            return currentPos;
        }

        // Locking on the stream object keeps two reads of the same stream from interleaving their
        // bytes.
        synchronized (stream) {

            int remaining;
            long startTime = System.currentTimeMillis();

            // Polls until the target is reached or 10000 ms have passed since startTime. The
            // deadline covers the whole read, so a 4-byte read that gets 2 bytes and then nothing
            // returns 2 after about 10 s.
            do {
                // Target is size, or the whole buffer when size is negative, minus what has
                // already arrived.
                remaining = (size >= 0 ? size : data.length) - currentPos;
                // read returns -1 at end of stream; clamping to 0 leaves the count unchanged, so
                // the loop keeps polling until the deadline.
                int read = Math.max(0, stream.read(data, currentPos, remaining));
                currentPos += read;
                remaining -= read;

                // A short read waits 40 ms before polling again; an interrupt during the sleep is
                // swallowed.
                if (remaining > 0) {
                    try {
                        Thread.currentThread().sleep(40);
                    } catch (Exception e) {
                    }
                }
            }
            while (remaining > 0 && System.currentTimeMillis() < startTime + 10000);

            int expectedSize = size >= 0 ? size : data.length;
            // Only required reads turn a short count into an IOException; other reads return the
            // partial count and leave the rest of the buffer as it was.
            if (currentPos != expectedSize && required) {
                throw new IOException("Read timeout expired.");
            }
        } // synchronized

        return currentPos;
    }

    /**
     * Targets the whole buffer but does not require it; a timeout leaves the unread tail
     * untouched.
     */
    protected static void readFully(InputStream stream, byte[] data) throws IOException {
        readWithTimeout(stream, data, -1, false);
    }

    /**
     * Throws IOException if fewer than size bytes arrive within the 10 s window.
     */
    protected static synchronized void readExactly(InputStream stream, byte[] data, int size) throws IOException {
        readWithTimeout(stream, data, size, true);
    }

    /**
     * Returns a new array, so bytes that did not arrive in time stay zero instead of raising an
     * error; a negative length makes the allocation throw.
     */
    protected static byte[] readBytes(InputStream stream, int length) throws IOException {
        byte[] result = new byte[length];
        readFully(stream, result);
        return result;
    }

    /**
     * Writes one byte per character with no length prefix; characters outside US-ASCII become the
     * charset's replacement byte. A null stream is ignored, as in the other write helpers.
     */
    protected static void writeString(OutputStream stream, String value, boolean flush) throws IOException {
        if (stream == null)
            return;

        synchronized (stream) {
            stream.write(value.getBytes("US-ASCII"));
            if (flush)
                stream.flush();
        }
    }

    /**
     * Flushes only when asked, so several writes can leave together on one later flush.
     */
    protected static void writeByte(OutputStream stream, byte value, boolean flush) throws IOException {
        if (stream == null)
            return;

        synchronized (stream) {
            stream.write(new byte[]{value});
            if (flush)
                stream.flush();
        }
    }

    // write in reverse byte order
    protected static void writeInt(OutputStream stream, int value, boolean flush) throws IOException {
        if (stream == null)
            return;

        synchronized (stream) {
            // ByteBuffer gives big-endian bytes, so reversing sends little-endian: 0x01020304 goes
            // out as 04 03 02 01.
            byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
            stream.write(reverseBytes(bytes));
            if (flush)
                stream.flush();
        }
    }

    protected static void writeLong(OutputStream stream, long value, boolean flush) throws IOException {
        if (stream == null)
            return;

        synchronized (stream) {
            // Same reversed, little-endian layout as writeInt over 8 bytes.
            byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();
            stream.write(reverseBytes(bytes));
            if (flush)
                stream.flush();
        }
    }

    protected static void writeShort(OutputStream stream, short value, boolean flush) throws IOException {
        if (stream == null)
            return;

        synchronized (stream) {
            // 0x0102 goes out as 02 01, the layout readShort expects.
            byte[] bytes = ByteBuffer.allocate(2).putShort(value).array();
            stream.write(reverseBytes(bytes));
            if (flush)
                stream.flush();
        }
    }

    /**
     * Always flushes after the length-prefixed string.
     */
    protected static void writeUtf8(OutputStream stream, String value) throws IOException {
        writeLengthPrefixed(stream, value, true);
    }

    /**
     * Writes out the length of the string represented as 2 byte signed integer and then writes the string with UTF-8 encoding
     */
    protected static void writeLengthPrefixed(OutputStream stream, String value, boolean flush) throws IOException {
        if (stream == null)
            return;

        synchronized (stream) {
            // The length counts encoded bytes, not characters; "é" is 2 bytes.
            byte[] bytes = value.getBytes("UTF8");
            // Only the low 16 bits of the byte length are written, low byte first: 300 bytes gives
            // 2C 01. readString reads the same two bytes as a signed short.
            stream.write(new byte[]{
                    (byte) (bytes.length & 0xff),
                    (byte) ((bytes.length >> 8) & 0xff)
            });
            stream.write(bytes);

            if (flush)
                stream.flush();
        }
    }

    /**
     * Goes through readBytes, so at end of stream or on timeout it returns 0 rather than throwing.
     */
    protected static byte readByte(InputStream stream) throws IOException {
        byte[] dst = readBytes(stream, 1);

        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put(dst);
        return buffer.get(0);
    }

    protected static int readInt(InputStream stream) throws IOException {
        // read in reverse byte order
        byte[] dst = reverseBytes(readBytes(stream, 4));

        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(dst);
        // getInt reads big-endian, so the earlier reversal makes this the inverse of writeInt.
        return buffer.getInt(0);
    }

    protected static long readLong(InputStream stream) throws IOException {
        // read in reverse byte order
        byte[] dst = reverseBytes(readBytes(stream, 8));

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(dst);
        // Inverse of writeLong: eight bytes, least significant first.
        return buffer.getLong(0);
    }

    protected static short readShort(InputStream stream) throws IOException {
        // read in reverse byte order
        byte[] dst = reverseBytes(readBytes(stream, 2));

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(dst);
        // Inverse of writeShort; the result is signed, so bytes FF FF give -1.
        return buffer.getShort(0);
    }

    /**
     * Reads a query from the input stream, asks the dialog callback and writes the answer back
     */
    private static void handleQuery(String path, InputStream inputStream, OutputStream outputStream, FMDialogCallback ui) throws IOException {
        // Fields are read in wire order: flags and size as little-endian ints, then a
        // length-prefixed UTF-8 name.
        int flags = readInt(inputStream); // flag
        int fileSize = readInt(inputStream); // file size
        String fileName = readString(inputStream); // query

        int res = ui.question(path, fileName, flags, fileSize);

        // The dialog answer goes back as a type-9 byte followed by the answer as an int, flushed
        // at once.
        writeByte(outputStream, (byte) 9, false);
        writeInt(outputStream, res, true);
    }

    /**
     * Reads the two-byte prefix written by writeLengthPrefixed, then that many bytes. A prefix of
     * 0x8000 or more is negative and makes readBytes throw.
     */
    protected static String readString(InputStream stream) throws IOException {
        short length = readShort(stream);
        byte[] dst = readBytes(stream, length);
        return new String(dst, "UTF8");
    }

    /**
     * For fields whose length is known from context; there is no prefix on the wire.
     */
    protected static String readStringOfLength(InputStream stream, int length) throws IOException {
        byte[] dst = readBytes(stream, length);
        return new String(dst, "UTF8");
    }

    /**
     * Remote queries are read from destFileNode and answered on destFolderNode, the same pair
     * processResponses uses.
     */
    protected static void handleRemoteQuery(TransferState state, FMDialogCallback ui) throws IOException {
        handleQuery(state.path, state.destFileNode, state.destFolderNode, ui);
    }

    /**
     * Local queries use the source pair: sourceFileNode for reading and sourceFolderNode for the
     * answer.
     */
    protected static void handleLocalQuery(TransferState state, FMDialogCallback ui) throws IOException {
        handleQuery(state.path, state.sourceFileNode, state.sourceFolderNode, ui);
    }

    protected static byte[] reverseBytes(byte[] bytes) {
        return reverseBytesRange(bytes, 0, bytes.length);
    }

    /**
     * Returns a new array of len bytes taken from bytes[offset, offset+len) in reverse, leaving
     * the input unchanged. With {1,2,3,4}, offset 1 and len 2 the result is {3,2}.
     */
    protected static byte[] reverseBytesRange(byte[] bytes, int offset, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes[offset + len - i - 1];
        }

        return result;
    }

    /**
     * Rebuilds the per-item arrays of state from the files whose status has bit 0x2 set, in list
     * order. state.sourceType and state.destType must be set before the call, since they are used
     * to build target paths.
     */
    protected static void initTransferState(ArrayList<LMIFile> files, TransferState state) {
        state.doneFiles = 0;
        state.totalFiles = PROT2_MAX_QUEUE_ITEMS;
        state.transferredCount = 0;
        state.totalCount = 0;
        state.sourceFileNode = null;
        state.sourceFolderNode = null;
        state.destFileNode = null;
        state.destFolderNode = null;
        state.finished = true;

        // The first pass only counts matches so the arrays can be sized. doneFiles ends up as the
        // item count and bounds every index used in processResponses and skipFile.
        for (int i = 0; i < files.size(); i++) {
            if ((files.get(i).getStatus() & 2) != 0) {
                state.doneFiles++;
            }
        }

        state.sourceNames = new String[state.doneFiles];
        state.destNames = new String[state.doneFiles];
        state.fileNames = new String[state.doneFiles];
        state.sizes = new Long[state.doneFiles];
        state.sizeTotals = new Long[state.doneFiles];
        state.flags = new Boolean[state.doneFiles];
        state.overwriteFlags = new Boolean[state.doneFiles];
        state.sortOptions = new DocumentFile[state.doneFiles];
        state.pendingIndexes = new ArrayList<Integer>();
        int j = 0;
        // The second pass fills slot j for the j-th match, so both passes must apply the same
        // status test.
        for (int i = 0; i < files.size(); i++) {
            if ((files.get(i).getStatus() & 2) != 0) {
                state.sourceNames[j] = files.get(i).getName();
                state.destNames[j] = files.get(i).getFullPath();
                state.flags[j] = files.get(i).isDirectory();
                state.sizeTotals[j] = files.get(i).getSize();
                // Target path: the file's path relative to the source's current directory, with
                // separators switched to the destination's and resolved under the destination's
                // current directory.
                state.fileNames[j] = FileUtils.resolveDocumentPath(state.destType.getCurrentDirPath(),
                        FileUtils.replaceSeparators(
                                files.get(i).getNameWithRelativePath(state.sourceType.getCurrentDirPath(), state.sourceType.getSeparator()),
                                state.destType.getSeparator()), files.get(i).isDirectory(), true);
                // Each item starts with zero bytes counted, not overwritten and no document
                // reference; skipFile later subtracts sizeTotals minus sizes from the progress
                // total.
                state.sizes[j] = 0L;
                state.overwriteFlags[j] = false;
                state.sortOptions[j] = null;
                j++;
            }
        }
    }

    /**
     * Returns the text after the last dot, or an empty string: "a.tar.gz" gives "gz", "name."
     * gives "", and null gives "".
     */
    protected static String getFileExtension(String filename) {
        String ext = "";
        if (!TextUtils.isEmpty(filename)) {
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                ext = filename.substring(index + 1);
            }
        }

        return ext;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the current set of files
     */
    protected ArrayList<LMIFile> getFiles() {
        // Returns the field itself, so changes by the caller change this source's list.
        return files;
    }

    /**
     * list files in currentDir w/o setting it as currentDir
     */
    protected abstract ArrayList<LMIFile> listDirectory(ArrayList<String> filters, int dir);

    protected String getCurrentPath() throws IOException {
        return currentPath;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    protected String getCurrentDir() {
        return currentDir;
    }

    protected abstract String getSeparator();

    /**
     * The current directory with the separator added by FileUtils.ensureSuffix; initTransferState
     * builds target paths from it.
     */
    protected String getCurrentDirPath() {
        return toFullPath(getCurrentDir());
    }

    protected String toFullPath(String path) {
        return FileUtils.ensureSuffix(path, getSeparator());
    }

    protected abstract int getProtocolFlags();

    /**
     * Computed once. When empty it becomes currentPath, or a message string when currentPath is
     * empty too, and later changes to currentPath do not update it.
     */
    protected String getDisplayPath() {
        if (TextUtils.isEmpty(displayPath)) {
            displayPath = !TextUtils.isEmpty(currentPath) ? currentPath : strings.getString(244);
        }
        return displayPath;
    }

    protected long getPosition() {
        return position;
    }

    protected boolean isDone() {
        return done;
    }

    /**
     * True only for sources that are neither MediaStoreFileSource nor RemoteFileSource;
     * isRemoteFileSource is the separate check for the latter.
     */
    protected boolean isRemoteSource() {
        return !(this instanceof MediaStoreFileSource) && !(this instanceof RemoteFileSource);
    }

    /**
     * Returns the flag stored by setConnected.
     */
    public boolean isConnected() {
        return paused;
    }

    /**
     * Check if the given path is valid
     */
    protected abstract boolean isDirectory2(String dir);

    /**
     * Gates the local-only steps in processResponses and skipFile: batch reordering and deleting
     * overwritten documents.
     */
    protected boolean isLocalSource() {
        return (this instanceof MediaStoreFileSource);
    }

    protected boolean isRemoteFileSource() {
        return (this instanceof RemoteFileSource);
    }

    /**
     * Decides whether setExceptionError disconnects on an IOException.
     */
    protected boolean needsConnection() {
        return isRemoteFileSource();
    }

    /**
     * Resolves against currentDir with the rules of resolvePathAgainst.
     */
    protected String resolvePath(String path) {
        return resolvePathAgainst(currentDir, path);
    }

    /**
     * Combine the specified path to baseDir and return it
     */
    protected String resolvePathAgainst(String baseDir, String path) {
        // A drive-letter form such as "C:..." (second character ':') counts as absolute. All
        // checks are plain text comparisons; nothing on storage is consulted.
        if (path != null) {
            // make input absolute
            boolean isAbs = path.length() >= 2 && path.substring(1, 2).equals(":");
            // A name without a leading separator is relative and is always joined to baseDir.
            boolean isRelative = !isAbs && !path.startsWith(getSeparator());

            // A relative name gets a leading separator so later checks see one form: "b" becomes
            // "/b".
            if (isRelative) {
                path = getSeparator() + path;
            }

            // Drops one trailing separator, so "/a/b/" becomes "/a/b" before the prefix and ".."
            // checks.
            if (path.endsWith(getSeparator())) {
                path = path.substring(0, path.length() - getSeparator().length());
            }

            // The path is kept as is when absolute, or when it was given with a leading separator
            // and is already under baseDir or a prefix of baseDir. With an empty baseDir every
            // path is returned just separator-prefixed.
            if (isAbs || !isRelative && (path.startsWith(baseDir) || baseDir.startsWith(path))) {
                path = path;
            }
            //if given name equals ".." move up
            else if (path.equals(getSeparator() + "..")) {
                // ".." climbs one level by cutting baseDir at its last separator. "/a/b" gives
                // "/a" and "/a" gives "", while a baseDir with no separator is returned unchanged.
                int pos = baseDir.lastIndexOf(getSeparator());
                path = (pos != -1) ? baseDir.substring(0, pos) : baseDir;
            } else {
                // Otherwise the name is appended to baseDir with one separator between. Both "/a/"
                // and "/a" with "b" give "/a/b", and "../x" is not collapsed but becomes
                // "/a/../x".
                path = ((baseDir.endsWith(getSeparator()) ? baseDir.substring(0, baseDir.length() - getSeparator().length()) : baseDir) + path);
            }
        } else {
            // A null path resolves to baseDir itself.
            path = baseDir;
        }
        return path;
    }

    protected abstract boolean createDirectory(String name, boolean move);

    protected abstract ContentStream startDownload(String filename, long pos, FMTransferProgressInfo progress);

    protected abstract ByteSink startUpload(String path, long size, long totalSize, long date, int perm, FMTransferProgressInfo progress);

    /**
     * Does nothing by default; subclasses may override it.
     */
    protected void ping() throws IOException {
    }

    protected abstract void copyFiles(String dir, String path, ArrayList<LMIFile> filteredFiles, ArrayList<LMIFile> files, boolean move, boolean[] directions, long totalSize, FMTransferProgressInfo progress);

    protected abstract boolean canCopy(TransferState state);

    protected abstract boolean canMove(TransferState state);

    /**
     * Stored as state.totalFiles by initTransferState.
     */
    final static int PROT2_MAX_QUEUE_ITEMS = 0x8000;
    /**
     * getFiles returns this list directly.
     */
    ArrayList<LMIFile> files = new ArrayList<LMIFile>();

    String pendingName = null;

    protected abstract void executeTransfer(TransferState state, FMUserInterfaceCB rdp, long timeout, long now);

    /**
     * Handler for response code 8 in processResponses; by default it answers the query through the
     * dialog callback over the destination streams.
     */
    protected void processRemote(TransferState state) throws IOException {
        handleRemoteQuery(state, handler);
    }

    protected abstract boolean renameEntry(String oldName, String newName);

    /**
     * Same as processRemote but over the source streams.
     */
    protected void processLocal(TransferState state) throws IOException {
        handleLocalQuery(state, handler);
    }

    protected abstract void beginCommand();

    protected abstract void performTransfer(TransferState state, boolean started, FMUserInterfaceCB rdp, long ds);

    protected abstract ArrayList<LMIFile> listFilesFrom(String dir, int dir1);

    /**
     * Handles the responses of the other side; returns 0 on success, 10 on a reported error
     * message and 3 on cancel or failure
     */
    protected int processResponses(TransferState state, boolean block) {
        // Any exception, runtime errors included, is recorded by setExceptionError and turned into
        // result 3.
        try {
            int result = 0;
            // A non-blocking call proceeds only when bytes are already waiting; otherwise it just
            // flushes the source output and returns 0.
            if (block || state.destFileNode.available() > 0) {
                byte response;
                // Keeps reading while items remain unconfirmed and more bytes are already
                // available. A blocking call therefore waits for at least one code but drains only
                // what has arrived.
                do {
                    // Before a blocking read with nothing available, the destination output is
                    // flushed so buffered commands reach the other side before this side waits.
                    if (block && state.destFileNode.available() <= 0) {
                        state.destFolderNode.flush();
                    }

                    // On timeout or end of stream readByte gives 0, which falls to the default
                    // branch.
                    response = readByte(state.destFileNode);

                    switch (response) {
                        // Code 8 is an embedded query, answered before the next code is read.
                        case 8:
                            processRemote(state);
                            break;

                        // Code 7 refuses the current item at index transferredCount. The code is
                        // relayed to the source side, and skipFile without revert drops the item,
                        // together with the entries that follow a directory.
                        case 7:
                            if (state.sourceFolderNode != null) {
                                writeByte(state.sourceFolderNode, (byte) 7, false);
                            }
                            skipFile(state, state.transferredCount, false);
                            break;

                        // Code 5 means one more item was sent. transferredCount may not pass
                        // doneFiles, so an extra 5 is a protocol error.
                        case 5:
                            if (state.transferredCount >= state.doneFiles) {
                                setErrorMessage("Protocol error.");
                                return 3;
                            }
                            state.transferredCount++;
                            if (state.sourceFolderNode != null) {
                                writeByte(state.sourceFolderNode, (byte) 5, false);
                            }
                            break;

                        // Code 10 carries an error text for the current item. The loop goes on,
                        // and the caller gets 10 unless a later code returns 3.
                        case 10:
                            String errorMsg = readString(state.destFileNode);
                            result = 10;
                            setErrorMessage(errorMsg);
                            break;

                        // Code 6 confirms an item, so totalCount advances; when the transfer was
                        // cancelled, a local source first calls updateBatchOrder.
                        case 6:
                            if (state.cancelled && isLocalSource()) {
                                ((MediaStoreFileSource) this).updateBatchOrder(state);
                            }
                            state.totalCount++;
                            if (state.sourceFolderNode != null) {
                                writeByte(state.sourceFolderNode, (byte) 6, false);
                            }
                            // skipEmpty may set its own error. So a code-10 message is saved, the
                            // error cleared, and the message restored with code 0 only if
                            // skipEmpty left no error, while the result stays 10.
                            String pendingError = result == 10 ? getErrorMessage() : null;
                            resetError();
                            skipEmpty(state);
                            if (getErrorCode() != 0) {
                                return 3;
                            }
                            if (pendingError != null) {
                                setError2(0, pendingError);
                            }
                            break;

                        // Code 3 is a cancel from the other side. It is relayed, the cancel error
                        // (-1) is set and 3 is returned at once.
                        case 3:
                            if (state.sourceFolderNode != null) {
                                writeByte(state.sourceFolderNode, (byte) 3, false);
                            }
                            setError2(-1, strings.getString(283));
                            return 3;

                        // Any other code, including the 0 that readByte gives after a timeout,
                        // ends with a protocol error.
                        default:
                            setErrorMessage("Protocol error.");
                            return 3;
                    }

                    // wait till all the pending responses are processed
                    if (state.totalCount < state.doneFiles && state.destFileNode.available() > 0)
                        continue;
                    else
                        break;
                }
                while (true);
            }

            // Relayed codes are written without flush, so they leave together here; an early
            // return from inside the loop skips this flush.
            if (state.sourceFolderNode != null) {
                state.sourceFolderNode.flush();
            }
            return result;
        } catch (Exception e) {
            setExceptionError(e);
        }

        // Reached only after an exception.
        return 3;
    }

    protected abstract void cancelPending();

    /**
     * shall be called after an error is detected in the service
     * sets the cancel error and the done marker
     */
    protected void abort() {
        // Uses the same cancel code and message as response code 3.
        setError2(-1, strings.getString(283));
        done = true;
    }

    /**
     * Advances totalCount past entries whose sourceNames were blanked by skipFile, stopping at the
     * first non-empty name or at doneFiles.
     */
    protected void skipEmpty(TransferState state) {
        while (state.totalCount < state.doneFiles && TextUtils.isEmpty(state.sourceNames[state.totalCount])) {
            state.totalCount++;
        }

        // totalCount may not run ahead of transferredCount. With transferredCount 2 and entries 2
        // and 3 blanked, totalCount moves from 2 to 4 and "Protocol error." is recorded with code
        // 1.
        if (state.totalCount > state.transferredCount) {
            setErrorMessage("Protocol error.");
        }
    }

    /**
     * Storing true also sets stopRequested, which stays set afterwards; storing false changes only
     * the pause flag.
     */
    public void setConnected(boolean paused) {
        this.paused = paused;
        if (paused) {
            stopRequested = true;
        }
    }

    /**
     * With abort set, sends code 3 on the destination output first and returns quietly if that
     * write fails. It then blocks on responses until every item is confirmed, a call returns 3 or
     * 10, or an error code is left set.
     */
    protected void processAll(TransferState state, boolean abort) {
        if (abort) {
            try {
                writeByte(state.destFolderNode, (byte) 3, true);
            } catch (IOException e) {
                return;
            }
        }

        while (state.totalCount < state.doneFiles) {
            int result = processResponses(state, true);
            if (result == 3 || result == 10 || getErrorCode() != 0) {
                break;
            }
        }
    }

    protected abstract boolean connect();

    /**
     * Passing a null message means the message is cleared too.
     */
    protected void setErrorCode(int errorCode) {
        setError2(errorCode, null);
    }

    /**
     * Blanks the entry at pos so skipEmpty treats it as gone, and removes its unsent bytes from
     * the progress total. Without revert it also counts the entry as transferred; with revert on a
     * local source it drops the created documents, deleting overwritten ones.
     */
    protected void skipFile(TransferState state, int pos, boolean revert) {
        // A pos at or past doneFiles records a protocol error and changes nothing.
        if (pos >= state.doneFiles) {
            setErrorMessage("Protocol error.");
            return;
        }

        // if directory
        if (state.flags[pos]) {
            // A directory takes along every following file and every following directory whose
            // source name starts with its own name. The run ends at the first directory that does
            // not match, or at doneFiles.
            int first = pos;
            String prefix = state.sourceNames[pos];
            do {
                state.sourceNames[pos] = "";

                if (!state.flags[pos]) {
                    // Only files shrink the total, by sizeTotals minus the bytes already in sizes:
                    // a 1000-byte file with 300 sent removes 700.
                    state.progressInfo.setTotalSize(state.progressInfo.getTotalSize() - (state.sizeTotals[pos] - state.sizes[pos]));
                }

                // Reverting a local source drops the document reference, first deleting it when it
                // is a file that overwrote an existing one; overwritten directories are deleted
                // after the loop.
                if (revert && isLocalSource() && state.sortOptions[pos] != null) {
                    if (state.overwriteFlags[pos] && !state.flags[pos]) {
                        state.sortOptions[pos].delete(); // delete if it was overwritten
                    }
                    state.sortOptions[pos] = null;
                }

                // Without revert each entry counts as transferred, and the error is cleared before
                // skipEmpty so a leftover error does not stop the skip. An error from skipEmpty
                // ends the run early.
                if (!revert) {
                    state.transferredCount++;
                    resetError(); // err shall be cleared on skip

                    skipEmpty(state);
                    // skip the empty streams
                    if (getErrorCode() != 0) {
                        return;
                    }
                }
                pos++;
            }
            while (pos < state.doneFiles && (!state.flags[pos] || state.sourceNames[pos].startsWith(prefix)));

            // clean up the overwritten directories
            if (revert && isLocalSource()) {
                // Walks back from the last entry of the run to the directory itself, so later
                // entries are handled before earlier ones.
                for (int i = pos; i > first; i--) {
                    if (state.sortOptions[i - 1] != null) {
                        if (state.overwriteFlags[i - 1] && state.flags[i - 1]) {
                            state.sortOptions[i - 1].delete(); // delete if it was overwritten
                        }
                        state.sortOptions[i - 1] = null;
                    }
                }
            }
        } else // if file
        {
            state.sourceNames[pos] = "";

            state.progressInfo.setTotalSize(state.progressInfo.getTotalSize() - (state.sizeTotals[pos] - state.sizes[pos]));

            if (revert && isLocalSource() && state.sortOptions[pos] != null) {
                if (state.overwriteFlags[pos] && !state.flags[pos]) {
                    state.sortOptions[pos].delete(); // delete if it was overwritten
                }
                state.sortOptions[pos] = null;
            }

            // Here the error is not reset before skipEmpty, unlike in the directory branch.
            if (!revert) {
                state.transferredCount++;
                skipEmpty(state);
            }
        }
    }

    /**
     * Every error setter in this class goes through here. Code 0 with a message is used by
     * processResponses to keep an error text without counting it as a failure.
     */
    protected void setError2(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    protected abstract void receiveBatch(ArrayList<LMIFile> files, int target, int flags, boolean move, SyncThread dm);

    /**
     * Code 1, which processAll treats as a failure through getErrorCode.
     */
    protected void setErrorMessage(String message) {
        setError2(1, message);
    }

    protected abstract ArrayList<LMIDrive> listDrives(boolean includePath);

    protected void setExceptionError(Throwable e) {
        String errorMessage;
        // UnsupportedOperationException is reported as a permission message taken from the app's
        // string resources.
        if (e instanceof UnsupportedOperationException) {
            errorMessage = MainController.getInstance().getStringResource(R.string.fm_no_permission);
        } else {
            errorMessage = e.getMessage();

            // An IOException on a source that needs a connection disconnects it and puts another
            // message string in front of the exception text.
            if (e instanceof IOException && needsConnection()) {
                disconnect();
                errorMessage = strings.getString(53) + " " + errorMessage;
            }
        }

        // An exception with no message falls back to its toString text.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = e.toString();
            if (!TextUtils.isEmpty(errorMessage) && !errorMessage.contains(errorMessage)) {
                errorMessage = errorMessage + " " + errorMessage;
            }
        }

        // Recorded with code 1, like setErrorMessage.
        setError2(1, errorMessage);
    }

    /**
     * currentDir is switched to searchPath only for the first listing (mode 3) and restored before
     * the second (mode 7). Returns null if either listing is null, otherwise a two-element array
     * in that order.
     */
    protected ArrayList<LMIFile>[] listFilesForNames(String searchPath, ArrayList<String> files) {
        String path = currentDir;
        currentDir = searchPath;
        ArrayList<LMIFile> dirList = listDirectory(files, 3);
        // restore
        currentDir = path;
        if (dirList == null) {
            return null;
        }

        ArrayList<LMIFile> fileList = listDirectory(files, 7);
        if (fileList == null) {
            return null;
        }

        ArrayList<LMIFile>[] results = (ArrayList<LMIFile>[]) new ArrayList[]{
                dirList,
                fileList
        };
        return results;
    }

    /**
     * Sets code 0 and a null message.
     */
    protected void resetError() {
        setErrorCode(0);
    }

    protected abstract boolean deleteEntry(String dst);

    protected abstract boolean isConnected2();

    protected abstract boolean hasMore();

    protected abstract void disconnect();

    protected abstract boolean isSameHost();

    protected abstract long getModifiedTime(String dst);

    protected abstract long getFileSize(String dst);

    protected abstract int getListFlags();

    protected abstract ArrayList<LMIFile> getFilesAt(int currIndex);

    protected abstract boolean deleteAll(String[] names);

    public boolean isResumable() {
        return resumable;
    }

    protected void setResumable(boolean uploadFromLocal) {
        resumable = uploadFromLocal;
    }

    protected void setPosition(long offset) {
        position = offset;
    }

    protected abstract void writeBatch(ArrayList<LMIFile> files, AbstractFileSource destType, int currIndex, int length, SyncThread dm, FMTransferProgressInfo progressInfo) throws IOException;
}

/*
 * Serves device storage to the transfer engine through three kinds of path: plain file paths,
 * Storage Access Framework content URIs handled as DocumentFile objects, and, on API 30 and above,
 * MediaStore image, audio and video collections read and changed through ContentResolver queries.
 * Listing, renaming, creating and deleting choose a route per path with isMediaStorePath or
 * FileUtils.isContentUri. When a MediaStore write raises RecoverableSecurityException, the
 * operation waits for the system consent dialog and then retries. resolveFile turns paths into
 * DocumentFile objects and shares a static cache keyed by decoded path with the listing and
 * creation helpers. executeTransfer receives a batch over the byte protocol: openBatchFiles
 * creates or truncates files ahead, writeBytes stores each block, byte 6 acknowledges each entry,
 * and releaseBatchFiles runs in finally. performTransfer is the sending side, and copyFiles copies
 * or moves between local paths without the protocol.
 */
package app.filetransfer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import app.bga.FileManager;
import app.controller.MainController;
import app.errors.DeviceInfo;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class MediaStoreFileSource extends AbstractFileSource
{
    /**
     * Because this is true, listFilesFrom answers "/" by launching the document-tree picker and
     * listDrives adds a "/" drive, so the "/mnt" fallback in listFilesFrom is not reached.
     */
    public static final boolean ROOT_ALLOWED          =  true;
    /**
     * Gates every MediaStore feature here: the static block fills the collection URIs only when it
     * is true, and the consent-based delete and rename branches check it too.
     */
    public static final boolean SCOPED_STORAGE        =  Build.VERSION.SDK_INT >= 30;
    public static final boolean LEGACY_STORAGE        = !SCOPED_STORAGE;
    public static final boolean NEEDS_MEDIA_PERMISSION= Build.VERSION.SDK_INT >= 33 && !DeviceInfo.hasAllFilesAccess();
    /**
     * Lets deleteAll send one MediaStore.createDeleteRequest for a whole selection instead of
     * deleting item by item; it also holds on preview builds whose codename is "R".
     */
    public static final boolean BULK_DELETE_SUPPORTED =  Build.VERSION.SDK_INT >= 30 || Build.VERSION.CODENAME.equalsIgnoreCase("R");

    /**
     * Collection roots that decide whether a path counts as MediaStore, through a prefix test in
     * isMediaStorePath and an exact match in isMediaStoreRootUri. It stays empty below API 30, so
     * every path then takes the file or document route. DOWNLOADS_URI is assigned but not added
     * here.
     */
    private static ArrayList<Uri> MEDIA_STORE_URIS = new ArrayList<Uri>();
    /**
     * These stay null below API 30, so getDriveName may only run on scoped storage, which is how
     * listDrives calls it.
     */
    private static Uri DOWNLOADS_URI;
    private static Uri IMAGES_URI;
    private static Uri AUDIO_URI;
    private static Uri VIDEO_URI;
    private static FileLogger.TagLogger LOG8;
    /**
     * Shared by all instances and keyed by decoded path string; resolveFile reads it to avoid
     * walking document trees again, and the listing and creation helpers fill it. The insertion
     * order matters for the eviction rule in the static block.
     */
    private static LinkedHashMap<String, DocumentFile> FILE_CACHE;

    /**
     * Created in writeBatch under lock; it carries the full paths of the files being sent.
     */
    CommandChannel               commandChannel;
    /**
     * Recreated by receiveBatch under lock, sized to the number of files in the batch.
     */
    ProgressCounter              progressCounter;
    /**
     * Guards replacing commandChannel and progressCounter, which the batch methods set up.
     */
    Object                       lock = new Object();
    /**
     * connect reads the starting path from it, and the copy constructor passes the same pool to
     * the new source.
     */
    ConnectionPool stateProvider;
    /**
     * Taken from the app context at construction; instance methods use it for every MediaStore
     * query, open, update and delete, while the static helpers fetch their own resolver.
     */
    ContentResolver              resolver;

    static
    {
        // Each collection URI is both added to MEDIA_STORE_URIS and kept in its own field so
        // getDriveName can label it.
        if (SCOPED_STORAGE)
        {
            DOWNLOADS_URI = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

            IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            MediaStore.Images.Media.getContentUri(Build.VERSION.SDK_INT <= 28 ? "external"  : "external_primary");
            MEDIA_STORE_URIS.add(IMAGES_URI);

            AUDIO_URI = MediaStore.Audio.Media.getContentUri(Build.VERSION.SDK_INT <= 28 ? "external"  : "external_primary");
            MEDIA_STORE_URIS.add(AUDIO_URI);

            VIDEO_URI = MediaStore.Video.Media.getContentUri(Build.VERSION.SDK_INT > 28 ? "external_primary"  : "external");
            MEDIA_STORE_URIS.add(VIDEO_URI);
        }

        // Tag shared by all log calls in this class, including the cache eviction callback below.
        LOG8 = FileLogger.createTagLogger("FMLocalFileSource");

        /* Bounded cache; directories are kept by moving them to the end instead of evicting them. */

        FILE_CACHE = new LinkedHashMap<String, DocumentFile>()
        {
            // LinkedHashMap calls this after each put, and returning true drops the head entry.
            // With 2001 entries a file at the head is evicted at once. A directory at the head is
            // removed and put back at the tail; that nested put calls this method again with the
            // next head, so directories rotate to the tail one by one until a file entry is found
            // and evicted, and the outer call returns false.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, DocumentFile> eldest)
            {
                if (size() > 2000)
                {
                    final DocumentFile value = eldest.getValue();
                    boolean isDirectory;

                    try
                    {
                        // The type check can fail for a document that is no longer reachable; such
                        // an entry is treated as a file so it can be evicted.
                        isDirectory = value.isDirectory();
                    }
                    catch (Exception e)
                    {
                        LOG8.errorWithThrowable("Cannot check eldes cached entry.", e, FileLogger.VERBOSE);
                        isDirectory = false;
                    }

                    if (!isDirectory)
                        return true;

                    // Removing before putting is what moves the entry to the tail, since put on an
                    // existing key keeps its insertion position.
                    remove(eldest.getKey());
                    put(eldest.getKey(), value);
                }

                return false;
            }
        };
    }

    /**
     * Builds a local source from any other source: session, strings, user interface, position and
     * resume flag come from it, its parameters are copied into a new FMLocalParams from their map,
     * and the pool and dialog handler are the ones given.
     */
    protected MediaStoreFileSource(final AbstractFileSource original, ConnectionPool stateProvider1, FMDialogCallback handler)
    {
        this(original.session, original.strings, handler, original.userInterface, stateProvider1, new FMLocalParams(original.params.getAllParamsAsHashMap()), original.getPosition(), original.isResumable());
    }

    /**
     * Duplicates a MediaStore source with a different dialog handler; the params object and state
     * provider are the same references as in the source passed in.
     */
    protected MediaStoreFileSource(MediaStoreFileSource mediaStoreSource, FMDialogCallback handler)
    {
        this(mediaStoreSource.session, mediaStoreSource.strings, handler, mediaStoreSource.userInterface, mediaStoreSource.stateProvider, (FMLocalParams) mediaStoreSource.params, mediaStoreSource.getPosition(), mediaStoreSource.isResumable());
    }

    /**
     * The resolver comes from MainController, so MainController must hold a context before any
     * source is built.
     */
    protected MediaStoreFileSource(OptionStore session, FileManagerMessages strings, FMDialogCallback handler, FMUserInterfaceCB userInterface1, ConnectionPool stateProvider1, FMLocalParams params1, long position, boolean isResumable)
    {
        super(session, strings, handler,userInterface1,  params1, position, isResumable);
        stateProvider = stateProvider1;
        resolver = MainController.getInstance().getContext().getContentResolver();
    }

    /**
     * Opens a fresh stream on every call through openOutputStream2, passing errorOnFalse as the
     * append flag: false opens with mode "w" and replaces the content, true appends. bytesRead is
     * the start offset in bytes and remaining the count. Returns false with the error recorded, so
     * callers can show getErrorMessage. executeTransfer passes false only for the first write of
     * an entry and true afterwards.
     */
    private boolean writeBytes(DocumentFile documentFile, byte[] bytes, int bytesRead, int remaining, boolean errorOnFalse)
    {
        BufferedOutputStream os = null;

        try
        {
            os = new BufferedOutputStream(openOutputStream2(documentFile, errorOnFalse));
            os.write(bytes, bytesRead, remaining);
            os.flush();
            os.close();
            return true;
        }
        catch (Exception e)
        {
            // Stored so the caller's question dialog can append the failure text.
            setExceptionError(e);

            if (os != null)
                try { os.close(); } catch (Exception ignored) {}
        }

        return false;
    }

    /**
     * The drive path is the collection URI string, and size fields are zero because collections
     * report no capacity.
     */
    private void addDrive(Uri uri, int driveType, String driveName, ArrayList<LMIDrive> drives)
    {
        LMIDrive drive = new LMIDrive(driveType, 0, driveName, uri.toString(), 0L, 0L, 0L);
        drives.add(drive);
    }

    /**
     * Runs from executeTransfer's finally. The first pass drops document references of the batch
     * when the run was not stopped (isDone false), which leaves the later passes nothing to
     * delete. After a stop the references stay, and entries prepared by openBatchFiles but not yet
     * finished (from totalCount up to transferredCount) are removed: files whose overwriteFlags
     * marks them as freshly started, then, walking backward so later entries go first, directories
     * that openBatchFiles itself created.
     */
    private void releaseBatchFiles(TransferState state)
    {
        for (int i = 0; i < state.doneFiles; ++i)
        {
            // The directory marker NULL_FILE is kept so the directory passes below still see the
            // entry as prepared.
            if ((state.sortOptions[i] != null && ! LMIFile.NULL_FILE.equals(state.sortOptions[i])) && (!isDone() || state.sortOptions.length == 0))
                state.sortOptions[i] = null;
        }

        for (int i = state.totalCount; i < state.transferredCount; ++i)
        {
            if (!state.flags[i] && state.overwriteFlags[i] && state.sortOptions[i] != null && !LMIFile.NULL_FILE.equals(state.sortOptions[i]))
                state.sortOptions[i].delete();
        }

        for (int i = state.transferredCount - 1; i >= state.totalCount; --i)
        {
            if (state.flags[i] && state.overwriteFlags[i])
                deleteFileSafe(state.fileNames[i]);
        }
    }

    /**
     * Prepares entries ahead of the one being received, starting at startPos, and stops once 16
     * files are counted or their expected sizes reach 65536 bytes. Example: expected sizes 40000
     * and 30000 give 70000 after two files, so preparation stops with only two open. Each prepared
     * entry sends byte 5 on sourceFolderNode and increments transferredCount. Returns true only
     * when the caller must abort: the user answered -1, or sending byte 7 failed.
     */
    private boolean openBatchFiles(TransferState state, final int startPos) throws IOException
    {
        int index = startPos;

        long fileSizes = 0;
        int fileCounter = 0;

        /* Skip the entries already prepared, counting the open files. */

        while (index < state.doneFiles && (state.sortOptions[index] != null || TextUtils.isEmpty(state.sourceNames[index])))
        {
            if (state.sortOptions[index] != null && ! state.flags[index])
            {
                fileSizes += state.sizeTotals[index];
                ++fileCounter;
            }

            ++index;
        }

        while (index < state.doneFiles && fileSizes < 65536 && fileCounter < 16)
        {
            if (! TextUtils.isEmpty(state.sourceNames[index]))
            {
                if (state.flags[index])
                {
                    /* Create the requested directories for this node. */

                    for (boolean makeLoop = true; makeLoop; )
                    {
                        // With ignoreExistenceCheck false, an existing plain directory makes
                        // makeDirectory fail with error code 2; that case is accepted without a
                        // prompt and leaves overwriteFlags unset, so releaseBatchFiles will not
                        // delete a directory that was already there.
                        if (! makeDirectory(state.fileNames[index], false))
                        {
                            if (getErrorCode() != 2)
                            {
                                // Integer.MAX_VALUE from getAnswer means no stored answer. The
                                // user is asked only when the failing entry is the one at
                                // startPos; for later entries the loop is left at once, and the
                                // entry is still marked and announced below.
                                int nAnswer = handler.getAnswer(-6);
                                if (nAnswer == Integer.MAX_VALUE)
                                {
                                    if (startPos != index)
                                        break;

                                    nAnswer = handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.fileNames[index])) + ("\r\n\r\n" + getErrorMessage()), -7, -6);
                                }

                                // -1 makes executeTransfer send byte 3 and abort the batch.
                                if (nAnswer == -1)
                                    return true;

                                // Answers 8 and 9 send byte 7 and skip the entry, 10 retries
                                // makeDirectory, and any other answer goes on as if the directory
                                // existed.
                                switch (nAnswer)
                                {
                                    case 8:
                                    case 9:
                                    {
                                        try
                                        {
                                            writeByte(state.sourceFolderNode, (byte) 7, false);
                                        }
                                        catch (Exception e)
                                        {
                                            return true;
                                        }

                                        skipFile(state, index, true);
                                        break;
                                    }
                                    case 10:
                                    {
                                        continue;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        else
                            state.overwriteFlags[index] = Boolean.TRUE;

                        makeLoop = false;
                    }

                    /* Directories are marked with the null file. */

                    state.sortOptions[index] = LMIFile.NULL_FILE;

                    /* Prepare to select next entry in the node. */

                    writeByte(state.sourceFolderNode, (byte) 5, false);
                    ++state.transferredCount;
                }
                else
                {
                    /* Create the requested files for this node. */

                    for (boolean makeLoop = true; makeLoop; )
                    {
                        /* Try to create a document on this path. */

                        state.sortOptions[index] = createFileForWrite(state.fileNames[index], state.sizes[index] == 0);
                        if (state.sortOptions[index] == null)
                        {
                            // Flags -1 mean the entry is missing and bit 16 marks a directory. If
                            // an existing file carries any of the low three bits, they are cleared
                            // before one more attempt; for example flags 3 (read-only and hidden)
                            // become 3 & ~7 = 0. setWritable acts only on plain paths.
                            int flags = getFileFlagsAt(state.fileNames[index]);

                            if (flags != -1 && (flags & 16) == 0 && (flags & 7) != 0)
                                setWritable(state.fileNames[index], flags & (~7));

                            state.sortOptions[index] = createFileForWrite(state.fileNames[index], state.sizes[index] == 0);
                        }

                        // New files get the current time; setLastModified changes only plain
                        // paths, so content documents keep the provider's time.
                        if (state.sortOptions[index] != null)
                            setLastModified(FileUtils.getDecodedPath(state.sortOptions[index]), new Date().getTime());

                        makeLoop = false;

                        // Runs after each creation attempt. On failure it asks the user: 8 or 9
                        // send byte 7 and leave the document null, 10 sets makeLoop so the outer
                        // loop creates the file again, and -1 aborts.
                        for (boolean makeLoop2 = true; makeLoop2 && !makeLoop; )
                        {
                            if (state.sortOptions[index] == null)
                            {
                                int nAnswer = handler.getAnswer(-6);
                                if (nAnswer == Integer.MAX_VALUE)
                                {
                                    if (startPos != index)
                                        break;
                                    nAnswer = handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.fileNames[index])) + ("\r\n\r\n" + getErrorMessage()), -7, -6);
                                }

                                if (nAnswer == -1)
                                    return true;

                                if (nAnswer == 8 || nAnswer == 9)
                                {
                                    try
                                    {
                                        writeByte(state.sourceFolderNode, (byte) 7, false);
                                    }
                                    catch (Exception e)
                                    {
                                        return true;
                                    }

                                    makeLoop2 = false;
                                    continue;
                                }

                                if (nAnswer == 10)
                                {
                                    makeLoop = true;
                                    makeLoop2 = false;
                                    continue;
                                }
                            }

                            // True only for files opened from offset zero without an error, so
                            // releaseBatchFiles deletes only files this batch started, never a
                            // file being resumed.
                            state.overwriteFlags[index] = state.sizes[index] == 0 && getErrorCode() == 0;

                            // A resumed file is cut back to its resume offset. Example: resume at
                            // 1000 on a 1500-byte file truncates it to 1000; on an 800-byte file
                            // truncateFile returns false, the document is dropped and the user is
                            // asked again.
                            if (state.sizes[index] > 0 && ! truncateFile(state.sortOptions[index], state.sizes[index]))
                            {
                                state.sortOptions[index] = null;
                                continue;
                            }

                            makeLoop2 = false;
                        }
                    }

                    // Counted only after the file has been opened, which is what keeps the batch
                    // within 16 files and 65536 expected bytes.
                    fileSizes += state.sizeTotals[index];
                    ++fileCounter;

                    /* Prepare to select next entry in the node. */

                    writeByte(state.sourceFolderNode, (byte) 5, false);
                    ++state.transferredCount;
                }
            }

            ++index;
        }

        // Flushes the byte 5 announcements in one go before executeTransfer starts reading
        // responses.
        state.sourceFolderNode.flush();
        return false;
    }

    public static void clearCache()
    {
        // Clears the cache for every instance, since the map is static.
        FILE_CACHE.clear();
    }

    /**
     * Returns the named child when the lookup yields an existing directory, otherwise asks the
     * parent to create a directory of that name and caches it by decoded path. Any exception, or a
     * failed creation, yields null; createDirectory turns that null into an error.
     */
    protected static DocumentFile getChildFile(final DocumentFile documentFile, final String fileName)
    {
        try
        {
            DocumentFile result = FileUtils.findChild(documentFile, fileName, false, true);
            if (result != null && result.exists() && result.isDirectory())
                return result;

            result = documentFile.createDirectory(fileName);
            if (result != null)
                FILE_CACHE.put(FileUtils.getDecodedPath(result), result);

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the first item of the collection whose display name matches, or inserts a new row
     * carrying only DISPLAY_NAME and returns its URI; insert may return null. A static helper, so
     * it fetches the resolver from the application context.
     */
    protected static Uri findOrInsertUri(final Uri rootUri, String name)
    {
        final ContentResolver contentResolver = MainController.getInstance().getApplicationContext().getContentResolver();
        Uri uri = findUriByName(contentResolver, rootUri, name, 0);

        if (uri == null)
        {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);

            uri = contentResolver.insert(rootUri, contentValues);
        }

        return uri;
    }

    /**
     * Returns an existing non-directory child as it is, or creates the file and returns it looked
     * up again by name, cached under its decoded path. Exceptions give null.
     */
    protected static DocumentFile createChildFile(final DocumentFile documentFile, final String fileName)
    {
        try
        {
            DocumentFile result = FileUtils.findChild(documentFile, fileName, true, false);

            if (result != null && result.exists() && ! result.isDirectory())
                return result;

            // Only content-backed parents get a MIME type; for plain directories mimeType stays
            // null.
            final boolean isContentFile = FileUtils.isContentUri(FileUtils.getDecodedPath(documentFile));
            String mimeType = null;

            if (isContentFile)
            {
                // An existing entry's type wins, which only happens when the lookup found
                // something that was not a usable file.
                String primaryMimeType = result != null ? result.getType() : null;

                if (!TextUtils.isEmpty(primaryMimeType))
                    mimeType = primaryMimeType;
                else
                {
                    // The last dot-separated token is the extension. Example: "photo.JPG" gives
                    // "JPG"; if that lookup fails, "jpg" is tried next. "README" has one token and
                    // keeps application/octet-stream.
                    final String[] tokens = fileName.split("\\.");

                    mimeType = "application/octet-stream";

                    if (tokens.length > 1)
                    {
                        final String ext = tokens[tokens.length - 1].trim();

                        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String mimeType2 = mimeTypeMap.getMimeTypeFromExtension(ext);

                        if (mimeType2 == null)
                            mimeType2 = mimeTypeMap.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));

                        if (mimeType2 != null)
                            mimeType = mimeType2;
                    }
                }
            }

            documentFile.createFile(mimeType, fileName);
            result = FileUtils.findChild(documentFile, fileName, true, false);

            if (result != null)
                FILE_CACHE.put(FileUtils.getDecodedPath(result), result);

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Non-MediaStore paths are deleted through their DocumentFile. MediaStore items are deleted
     * through the resolver only on scoped storage, and a RecoverableSecurityException gets one
     * retry after the user grants consent. Any other case, or zero rows deleted, returns false.
     */
    private boolean deleteFile(String completeName)
    {
        if (!isMediaStorePath(completeName))
            return resolveFile(completeName).delete();
        else if (SCOPED_STORAGE)
        {
            try
            {
                if (resolver.delete(Uri.parse(completeName), null, null) != 0)
                    return true;
            }
            catch (RecoverableSecurityException e)
            {
                if (requestUserConsent(e) && resolver.delete(Uri.parse(completeName), null, null) != 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * Interactive delete of one path, used by deleteAll. It works out flags (-1 missing, 16
     * directory, 1 read-only, 2 hidden, 128 a reachable MediaStore item), then runs the missing,
     * directory, read-only and confirmation prompts, deletes a directory's contents through
     * deleteAll, and finally deletes the entry with retry. The outer loop repeats only when the
     * user answers 10 at the missing prompt. Exceptions end as false with the error recorded.
     */
    private boolean deleteWithConsent(String filePath, OperationType operationType)
    {
        try
        {
            while (true)
            {
                final boolean isContentPath = !isMediaStorePath(filePath);
                final DocumentFile documentFile = isContentPath ? resolveFile(filePath) : null;

                // A non-MediaStore path that does not resolve counts as deleted, so a multi-delete
                // goes on.
                if (documentFile == null && isContentPath)
                    return true;

                int flags;
                String fileName;
                boolean fileRemovedResult = true;
                boolean duplicateConfirmed = false;

                if (isContentPath)
                {
                    flags = getFileFlags(documentFile);
                    fileName = documentFile.getName();
                }
                else
                {
                    final Uri uri = Uri.parse(filePath);

                    if (SCOPED_STORAGE)
                    {
                        /* Opening for write tells whether the user's consent is needed. */

                        try
                        {
                            final ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "w");
                            if (parcelFileDescriptor != null)
                                parcelFileDescriptor.close();
                        }
                        catch (RecoverableSecurityException e)
                        {
                            // Marks that the system dialog has already run, so the confirmation
                            // step below uses its result instead of asking again.
                            duplicateConfirmed = true;
                            fileRemovedResult = requestUserConsent(e);
                        }
                    }

                    fileName = getDisplayName(uri);
                    // 128 has neither the directory nor the read-only bit, so a reachable
                    // MediaStore item goes straight to confirmation; a refused consent, a missing
                    // name or an unknown type gives -1 and the missing-file prompt.
                    if (fileRemovedResult && fileName != null && resolver.getType(uri) != null)
                        flags = 128;
                    else
                        flags = -1;
                }

                if (flags == -1)
                {
                    int nAnswer = handler.getAnswer(-4);

                    if (nAnswer == Integer.MAX_VALUE)
                    {
                        String message = strings.getString1(35, fileName);
                        if (!TextUtils.isEmpty(getErrorMessage()))
                            message = message + "\r\n\r\n" + getErrorMessage();

                        nAnswer = handler.question(getDisplayPath(), message, -7, -4);
                    }

                    // 8 and 9 skip this path without aborting, 10 looks it up again, and any other
                    // answer aborts the whole operation.
                    switch (nAnswer)
                    {
                        case 8:
                        case 9: {
                            return false;
                        }
                        case 10: {
                            continue;
                        }
                        default: {
                            abort();
                            return false;
                        }
                    }
                }

                /* Check directories. */

                if ((flags & 16) != 0)
                {
                    int nAnswer = handler.getAnswer(-3);

                    if (nAnswer == Integer.MAX_VALUE)
                    {
                        String message = strings.getString1(163, fileName);

                        if (!TextUtils.isEmpty(getErrorMessage()))
                            message = message + "\r\n\r\n" + getErrorMessage();

                        nAnswer = handler.question(getDisplayPath(), message, operationType == OperationType.OperationTypeMultiple ? -3 : -5, -3);
                    }

                    // 0 and 2 skip the path, 1 and 3 go on, and any other answer aborts.
                    if (nAnswer == 0 || nAnswer == 2)
                        return false;

                    if (nAnswer != 1 && nAnswer != 3)
                    {
                        abort();
                        return false;
                    }

                    // Stores answer 1 under -2, where the confirmation step looks through
                    // getAnswer(-2), so the contents deleted recursively below can find a stored
                    // answer instead of prompting one by one.
                    handler.putAnswer(-2, 1);
                }

                /* Check writeable. */

                if ((flags & 1) != 0)
                {
                    int nAnswer = handler.getAnswer(-7);

                    if (nAnswer == Integer.MAX_VALUE)
                    {
                        String message = strings.getString1(285, fileName);
                        if (!TextUtils.isEmpty(getErrorMessage()))
                            message = message + "\r\n\r\n" + getErrorMessage();

                        nAnswer = handler.question(getDisplayPath(), message, -3, -7);
                    }

                    if (nAnswer == 0 || nAnswer == 2)
                        return false;

                    if (nAnswer != 1 && nAnswer != 3)
                    {
                        abort();
                        return false;
                    }

                    // The read-only bit is cleared before setWritable; for example directory flags
                    // 17 become 16. setWritable only changes plain files and returns false for
                    // content paths.
                    flags &= ~1;

                    boolean repeatWritable = false;

                    do
                    {
                        if (!setWritable(filePath, flags))
                        {
                            int retryAnswer = handler.getAnswer(-4);
                            if (retryAnswer == Integer.MAX_VALUE)
                            {
                                String message = strings.getString1((flags & 16) != 0 ? 30 : 35, fileName);

                                if (!TextUtils.isEmpty(getErrorMessage()))
                                    message = message + "\r\n\r\n" + getErrorMessage();

                                retryAnswer = handler.question(getDisplayPath(), message, -7, -4);
                            }

                            switch (retryAnswer)
                            {
                                case 8:
                                case 9:
                                    break;
                                case 10:
                                    repeatWritable = true;
                                    continue;
                                default:
                                    abort();
                                    break;
                            }

                            return false;
                        }
                    }
                    while (repeatWritable);
                }

                /* Handle overwrite status. */

                if ((flags & 0x11) == 0)
                {
                    // Runs when neither the directory nor the read-only bit is set; MediaStore
                    // items with flags 128 give 128 & 0x11 = 0, so they always reach it.
                    int nAnswer;

                    if (duplicateConfirmed)
                        nAnswer = fileRemovedResult ? 1 : -1;
                    else
                        nAnswer = handler.getAnswer(-2);

                    if (nAnswer == Integer.MAX_VALUE)
                    {
                        String message = strings.getString1(177, fileName);
                        if (!TextUtils.isEmpty(getErrorMessage()))
                            message = message + "\r\n\r\n" + getErrorMessage();

                        nAnswer = handler.question(getDisplayPath(), message, operationType != OperationType.OperationTypeMultiple ? -5 : -3, -2);
                    }

                    // -1 aborts, 0 or 2 skip this path, and any other answer deletes.
                    if (nAnswer == -1)
                    {
                        abort();
                        return false;
                    }
                    else if (nAnswer == 0 || nAnswer == 2)
                        return false;
                }

                /* Delete directory content recursively. */

                if ((flags & 16) != 0)
                {
                    // Children are deleted through deleteAll, which comes back here for each
                    // child, so nested directories are emptied depth first; one failed child stops
                    // the parent delete.
                    DocumentFile[] documentList = listChildren(filePath);

                    if (documentList != null && documentList.length > 0)
                    {
                        final String[] dirContent = new String[documentList.length];

                        for (int i = 0; i < documentList.length; ++i)
                            dirContent[i] = FileUtils.getDecodedPath(documentList[i]);

                        if (!deleteAll(dirContent))
                            return false;
                    }
                }

                /* Try to delete current file or directory. */

                boolean result;
                boolean repeatOperation;

                do
                {
                    repeatOperation = false;
                    // deleteFile works on both kinds of path; prompts follow only when it fails
                    // and no answer is stored under -4, otherwise the failure is returned at once.
                    result = deleteFile(filePath);

                    if (!result && handler.getAnswer(-4) == Integer.MAX_VALUE)
                    {
                        // Directories and files use different message ids; non-MediaStore paths
                        // show the full path, MediaStore items their display name.
                        String message = strings.getString1(isDirectory2(filePath) ? 30 : 35, isContentPath ? FileUtils.getFullPath(filePath) : fileName);

                        if (!TextUtils.isEmpty(getErrorMessage()))
                            message = message + "\r\n\r\n" + getErrorMessage();

                        final int queryResult = handler.question(getDisplayPath(), message, -7, -4);
                        if (queryResult == -1)
                        {
                            abort();
                            return false;
                        }

                        // 10 retries the delete, 8 and 9 give up on this path, -1 (handled above)
                        // aborts, and any other answer returns the failed result.
                        switch (queryResult)
                        {
                            case 8:
                            case 9: {
                                return false;
                            }
                            case 10:
                            {
                                repeatOperation = true;
                                continue;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                while (repeatOperation);

                return result;
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot perform delete. (" + e.toString() + ")", FileLogger.VERBOSE);
        }

        return false;
    }

    /**
     * Maps a path to a DocumentFile. Content URIs that are documents come from the cache, from the
     * tree root when the URI names the root, or from a breadth-first search of the tree; other
     * content URIs are opened with fromTreeUri. A cached hit is checked again and dropped when the
     * document no longer exists. Plain paths use fromFile after FileUtils.stripFileScheme and are
     * not cached. Null means not found.
     */
    public static DocumentFile resolveFile(final String path)
    {
        DocumentFile documentFile;

        if (FileUtils.isContentUri(path))
        {
            boolean shouldInvalidate = false;
            final Context context = MainController.getInstance().getContext();
            // The trimmed form is the cache key and the value compared with decoded paths during
            // the tree search.
            final Uri fileUri = Uri.parse(FileUtils.trimSlashes(path));

            if (DocumentFile.isDocumentUri(context, fileUri))
            {
                documentFile = FILE_CACHE.get(fileUri.toString());

                if (documentFile == null)
                {
                    try
                    {
                        // An empty document id leaves documentFile null; an exception during the
                        // lookup is swallowed with the same result.
                        if (!TextUtils.isEmpty(DocumentsContract.getDocumentId(fileUri)))
                        {
                            final DocumentFile treeFile = DocumentFile.fromTreeUri(context, fileUri);

                            // The tree file equals the request only when the request names the
                            // tree root itself.
                            if (treeFile != null && FileUtils.getDecodedPath(treeFile).equals(fileUri.toString()))
                            {
                                FILE_CACHE.put(fileUri.toString(), treeFile);
                                documentFile = treeFile;
                            }
                            else
                            {
                                /* Search the tree for the requested document. */

                                final ArrayList<DocumentFile> fileList = new ArrayList<>();
                                fileList.add(treeFile);

                                // fileList grows while it is walked by index, so directories are
                                // visited level by level; every directory passed is cached on the
                                // way, which speeds up later lookups in the same tree. Example: a
                                // file two levels down needs the root listed first, then its
                                // subdirectories in turn until the match.
                                for (int index = 0; documentFile == null && index < fileList.size(); ++index)
                                {
                                    final DocumentFile[] children = fileList.get(index).listFiles();

                                    if (children != null)
                                    {
                                        for (final DocumentFile child : children)
                                        {
                                            final String decodedPath = FileUtils.getDecodedPath(child);

                                            if (decodedPath.equals(fileUri.toString()))
                                            {
                                                FILE_CACHE.put(decodedPath, child);
                                                documentFile = child;
                                                break;
                                            }

                                            if (child.isDirectory())
                                            {
                                                FILE_CACHE.put(decodedPath, child);
                                                fileList.add(child);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                    shouldInvalidate = true;
            }
            else
            {
                documentFile = FILE_CACHE.get(fileUri.toString());

                if (documentFile == null)
                {
                    documentFile = DocumentFile.fromTreeUri(context, fileUri);
                    // Non-document URIs are cached under the decoded path of the tree file, which
                    // may differ from the requested string.
                    FILE_CACHE.put(FileUtils.getDecodedPath(documentFile), documentFile);
                }
                else
                    shouldInvalidate = true;
            }

            if (shouldInvalidate)
            {
                // Removing and putting again moves the entry to the tail, away from eviction, and
                // re-keys it by its current decoded path; a document that has gone away is dropped
                // and null returned.
                FILE_CACHE.remove(fileUri.toString());

                if (!documentFile.exists())
                    documentFile = null;
                else
                    FILE_CACHE.put(FileUtils.getDecodedPath(documentFile), documentFile);
            }
        }
        else
            documentFile = DocumentFile.fromFile(new File(FileUtils.stripFileScheme(path)));

        return documentFile;
    }

    /**
     * Both plain and content paths in this source use "/" between components.
     */
    protected static String rootSeparator()
    {
        return "/";
    }

    /**
     * Returns -1 for a missing entry, otherwise a bitmask: 16 for a directory, 1 when the entry
     * can be read but not written, 2 when the name starts with a dot. Example: a writable
     * directory gives 16, and a read-only ".config" file gives 1 | 2 = 3.
     */
    private int getFileFlags(DocumentFile documentFile)
    {
        int flags;

        if (documentFile.exists())
        {
            flags = 0;
            if (documentFile.isDirectory()) flags = 16;
            if (! documentFile.canWrite() && documentFile.canRead()) flags |= 1;
            if (!TextUtils.isEmpty(documentFile.getName()) && documentFile.getName().startsWith(".")) flags |= 2;
        }
        else
            flags = -1;

        return flags;
    }

    /**
     * Any exception, including a null from resolveFile, gives -1 with the error recorded, so
     * callers treat the path as missing.
     */
    private int getFileFlagsAt(final String filePath)
    {
        int flags;

        try
        {
            DocumentFile documentFile = resolveFile(filePath);
            flags = getFileFlags(documentFile);
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot retrieve file attributes. (" + e.toString() + ")", FileLogger.VERBOSE);
            flags = -1;
        }

        return flags;
    }

    /**
     * Looks up the first row whose DISPLAY_NAME equals the name and appends its _ID to the
     * collection URI; an _ID of 42 gives the collection URI followed by "/42". No row, a null
     * cursor or any query error gives null.
     */
    public static Uri findUriByName(final ContentResolver contentResolver, final Uri contentUri, final String fileName, final int mediaType)
    {
        final String[] projection = new String[]{ MediaStore.MediaColumns._ID };
        final String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
        final String[] selectionArgs = new String[]{fileName};

        try
        {
            try (final Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null))
            {
                final int contentIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

                if (cursor.moveToNext())
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(contentIndex));
            }
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Content documents are read through the resolver and everything else as a plain file with any
     * file scheme removed.
     */
    private InputStream openInputStream(DocumentFile documentFile) throws FileNotFoundException
    {
        if (FileUtils.isContentFile(documentFile))
            return resolver.openInputStream(documentFile.getUri());
        else
        {
            final String path = FileUtils.getDecodedPath(documentFile);
            return new FileInputStream(FileUtils.stripFileScheme(path));
        }
    }

    private InputStream openInputStreamByPath(String path) throws FileNotFoundException
    {
        // Chooses the route from the path string alone, without resolving a DocumentFile first.
        return FileUtils.isContentUri(path) ? resolver.openInputStream(Uri.parse(path)) : new FileInputStream(FileUtils.stripFileScheme(path));
    }

    /**
     * Lists the given names inside referenceDocument. The first pass adds files (type 24), leaving
     * out dot-files when filePropertyRequest has flag 8; missing names prompt unless flag 4 is
     * set. The second pass adds each directory (type 23) followed by its whole listing through
     * listDirectoryFiles, so the result is files first, then each directory with its subtree. Null
     * means the user aborted.
     */
    private ArrayList<LMIFile> buildFileList(DocumentFile referenceDocument, ArrayList<String> names, final int filePropertyRequest)
    {
        ArrayList<LMIFile> reply = new ArrayList<LMIFile>();

        if (!referenceDocument.isDirectory() || !referenceDocument.exists())
            return reply;

        boolean hasDirectories = false;

        for (int i = 0; i < names.size(); ++i)
        {
            DocumentFile newEntry = FileUtils.findChild(referenceDocument, names.get(i), true, true);

            if (newEntry != null && newEntry.exists())
            {
                if (! newEntry.isDirectory())
                {
                    if ((getFileFlags(newEntry) & 2) == 0 || (filePropertyRequest & 8) == 0)
                    {
                        try
                        {
                            final String fileName = newEntry.getName();
                            final String decodedPath = FileUtils.getDecodedPath(newEntry);

                            // Type 24 marks a file and 23 a directory in every list this class
                            // builds.
                            reply.add(new LMIFile(24, fileName, fileName, FileUtils.getDecodedPath(newEntry), getFileExtension(fileName), newEntry.length(), newEntry.lastModified(), false, 0, 0L, "", getCurrentPath(), 0L, decodedPath, decodedPath, 0L));
                        }
                        catch (Exception ex)
                        {
                            LOG8.error(ex.toString(), FileLogger.VERBOSE);
                        }
                    }
                }
                else
                    hasDirectories = true;
            }
            else if ((filePropertyRequest & 4) == 0)
            {
                int queryResult = handler.question(getDisplayPath(), strings.getString1(108, names.get(i)), -7, -6);
                if (queryResult == -1)
                {
                    abort();
                    return null;
                }
                else if (queryResult == 10)
                     --i; /* Try to read again. */
            }
        }

        /* The document is scanned, now scan the subdirectories if needed. */

        if (hasDirectories)
        {
            // Runs only when the first pass met a directory, so a listing without directories
            // costs one pass.
            for (int i = 0; i < names.size(); ++i)
            {
                DocumentFile newEntry = FileUtils.findChild(referenceDocument, names.get(i), false, true);

                if (newEntry != null && newEntry.exists() && newEntry.isDirectory())
                {
                    try
                    {
                        final String fileName = newEntry.getName();
                        final String decodedPath = FileUtils.getDecodedPath(newEntry);

                        reply.add(new LMIFile(23, fileName, fileName, decodedPath, "", 0L, newEntry.lastModified(), false, 0, 0L, "", getCurrentPath(), 0L, decodedPath, decodedPath, 0L));
                    }
                    catch (Exception ex)
                    {
                        LOG8.error(ex.toString(), FileLogger.VERBOSE);
                    }

                    /* Try to scan the directory. */

                    ArrayList<LMIFile> returnFileList = listDirectoryFiles(newEntry, filePropertyRequest);
                    // Null from a nested listing means the user aborted there, so the whole
                    // listing is abandoned.
                    if (returnFileList == null)
                    {
                        abort();
                        return null;
                    }
                    else
                        reply.addAll(returnFileList);
                }
            }
        }

        return reply;
    }

    /**
     * Looks up each name in the collection and keeps the first matching row. The path is the
     * collection URI with the row's _ID appended, fileName receives the extension, and
     * DATE_MODIFIED is in seconds, so 60 becomes 60000 ms. A query error counts as not found and
     * prompts as in buildFileList, with 10 retrying the name and -1 returning null.
     */
    private ArrayList<LMIFile> buildMediaStoreList(final Uri uri, final ArrayList<String> files, final int filePropertyRequest)
    {
        final ArrayList<LMIFile> mediaFiles = new ArrayList<>();

        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED
        };

        String decodedPath, fileName;

        for (int i = 0; i < files.size(); ++i)
        {
            boolean found = false;

            try (final Cursor cursor = resolver.query(uri, projection, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{files.get(i)}, null))
            {
                final int id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                final int mimeType = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                final int displayName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                final int length = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                final int dateModified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

                if (cursor.moveToNext())
                {
                    final long idValue = cursor.getLong(id);
                    final String mimeValue = cursor.getString(mimeType);
                    final String nameValue = cursor.getString(displayName);
                    final int sizeValue = cursor.getInt(length);
                    final long dateModifiedValue = cursor.getLong(dateModified) * 1000L;
                    decodedPath = ContentUris.withAppendedId(uri, idValue).toString();
                    fileName = getFileExtension(nameValue);

                    mediaFiles.add(new LMIFile(24, nameValue, nameValue, decodedPath, fileName, sizeValue, dateModifiedValue, false, 0, 0L, "", getCurrentPath(), 0L, decodedPath, decodedPath, 0L));
                    found = true;
                }
            }
            catch (Exception ex)
            {
                found = false;
            }

            if (!found && (filePropertyRequest & 4) == 0)
            {
                int queryResult = handler.question(getDisplayPath(), strings.getString1(108, files.get(i)), -7, -6);
                if (queryResult == -1)
                {
                    abort();
                    return null;
                }
                else if (queryResult == 10)
                    --i;
            }
        }

        return mediaFiles;
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or null when there is no row or the value cannot
     * be read; a failing query or a missing column propagates to the caller.
     */
    public static String queryDisplayName(final Uri uri, final ContentResolver resolver)
    {
        final String[] projection = new String[]{ MediaStore.MediaColumns.DISPLAY_NAME };
        String displayName = null;

        try (final Cursor cursor = resolver.query(uri, projection, null, null, null))
        {
            final int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

            if (cursor.moveToNext())
            {
                try
                {
                    displayName = cursor.getString(displayNameIndex);
                }
                catch (Exception ex)
                {
                }
            }
        }

        return displayName;
    }

    /**
     * Returns the collection URI string the path starts with, or "" when none matches or the path
     * is null.
     */
    public static String getMediaStoreRoot(String path)
    {
        try
        {
            for (Uri uri : MEDIA_STORE_URIS)
            {
                final String uriString = uri.toString();
                if (path.startsWith(uriString))
                    return uriString;
            }
        }
        catch (Exception ex)
        {
        }

        return "";
    }

    /**
     * Compares against each collection field; any other URI is labelled "-".
     */
    public static String getDriveName(final Uri uri)
    {
        if (DOWNLOADS_URI.equals(uri))
            return MainController.getInstance().getStringResource(R.string.fm_logical_drive_name_for_downloads);
        else if (IMAGES_URI.equals(uri))
            return MainController.getInstance().getStringResource(R.string.fm_logical_drive_name_for_images);
        else if (AUDIO_URI.equals(uri))
            return MainController.getInstance().getStringResource(R.string.fm_logical_drive_name_for_audio);
        else if (VIDEO_URI.equals(uri))
            return MainController.getInstance().getStringResource(R.string.fm_logical_drive_name_for_video);

        return "-";
    }

    /**
     * Content documents open through the resolver with mode "wa" to append or "w" otherwise. Plain
     * files open with FileOutputStream, dropping the first five characters of a "file:" URI; for
     * example "file:/sdcard/a.txt" becomes "/sdcard/a.txt".
     */
    private static OutputStream openOutputStream2(DocumentFile documentFile, boolean append) throws FileNotFoundException
    {
        if (FileUtils.isContentFile(documentFile))
        {
            final Context context = MainController.getInstance().getContext();
            return context.getContentResolver().openOutputStream(documentFile.getUri(), append ? "wa" : "w");
        }
        else
        {
            String path = FileUtils.getDecodedPath(documentFile);
            return new FileOutputStream(FileUtils.isFileUri(path) ? path.substring(5) : path, append);
        }
    }

    private OutputStream openOutputStreamByPath(String path, boolean append) throws FileNotFoundException
    {
        final OutputStream outputStream;

        if (FileUtils.isContentUri(path))
        {
            // Non-MediaStore content paths go through resolveFile for the document's own URI,
            // while MediaStore item URIs are opened as given.
            final Uri uri = !isMediaStorePath(path) ? resolveFile(path).getUri() : Uri.parse(path);
            outputStream = resolver.openOutputStream(uri, append ? "wa" : "w");
        }
        else
        {
            outputStream = new FileOutputStream(FileUtils.isFileUri(path) ? path.substring(5) : path, append);
        }

        return outputStream;
    }

    /**
     * Returns an empty list for anything that is not an existing directory; otherwise gathers the
     * child names and hands them to buildFileList, which recurses into subdirectories, so the
     * whole subtree is listed.
     */
    private ArrayList<LMIFile> listDirectoryFiles(DocumentFile directory, int filePropertyRequest)
    {
        if (!directory.exists() || !directory.isDirectory())
            return new ArrayList<LMIFile>();

        final ArrayList<String> names = new ArrayList<String>();

        final DocumentFile[] children = directory.listFiles();
        for (int i = 0; i < children.length; i++)
            names.add(children[i].getName());

        return buildFileList(directory, names, filePropertyRequest);
    }

    /**
     * Launches the system consent dialog held by the exception through the current screen
     * controller, passing a one-slot queue, and waits on that queue through waitForResult. Only an
     * Integer -1, Activity.RESULT_OK, counts as consent. Any failure sets a message and returns
     * false.
     */
    private boolean requestUserConsent(RecoverableSecurityException e)
    {
        boolean result = false;

        try
        {
            final ArrayBlockingQueue<Object> abqArgs1      = new ArrayBlockingQueue<Object>(1);

            IntentSender intentSender = e.getUserAction().getActionIntent().getIntentSender();

            MainController.getInstance().getCurrentScreenController().startIntentSenderWithQueue(intentSender, 24385, null, 0, 0, 0, null, abqArgs1);

            Object response = MainController.getInstance().waitForResult(abqArgs1, new Integer(0));
            if (response != null && response instanceof Integer && ((Integer) response).intValue() == -1)
                result = true;

            return result;
        }
        catch (Exception exception)
        {
            setErrorMessage("Cannot get user's consent to perform this operation.");
            LOG8.errorWithThrowable("Cannot get user's consent to perform this operation.", exception, FileLogger.VERBOSE);
            return false;
        }
    }

    /**
     * A prefix test, so item URIs such as a collection URI followed by "/42" also match. The list
     * is empty below API 30, and a null path is caught, so both give false.
     */
    public static boolean isMediaStorePath(String path)
    {
        try
        {
            for (Uri uri : MEDIA_STORE_URIS)
            {
                final String uriString = uri.toString();
                if (path.startsWith(uriString))
                    return true;
            }
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    /**
     * True only for a collection root itself. A trailing slash is removed first, so the images URI
     * with "/" appended matches but the same URI followed by "/42" does not.
     */
    public static boolean isMediaStoreUriString(String path)
    {
        try
        {
            Uri uri = Uri.parse(path.endsWith("/") ? path.substring(0,  path.length() - 1) : path);
            return isMediaStoreRootUri(uri);
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    public static boolean isMediaStoreRootUri(Uri uri)
    {
        // Exact URI equality, unlike the prefix test in isMediaStorePath.
        return MEDIA_STORE_URIS.contains(uri);
    }

    private DocumentFile[] listChildren(String path)
    {
        return resolveFile(path).listFiles();
    }

    /**
     * Changes only plain files that exist, are not writable and whose flags lack bit 1; for
     * example flags 0 on a read-only file make it writable. Content paths always return false.
     */
    private boolean setWritable(String filePath, int nHeaderFlags)
    {
        boolean result = false;

        try
        {
            if (!FileUtils.isContentUri(filePath))
            {
                final File file = new File(filePath);
                if (file.exists() && (nHeaderFlags & 1) == 0 && !file.canWrite())
                    result = file.setWritable(true);
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot set file attributes. (" + e.toString() + ")", FileLogger.VERBOSE);
        }

        return result;
    }

    /**
     * Only plain files are stamped; content documents return false and keep the provider's time.
     */
    private boolean setLastModified(String filePath, long time)
    {
        boolean result = false;

        try
        {
            if (!FileUtils.isContentUri(filePath))
            {
                final File file = new File(filePath);
                if (file.exists())
                    result = file.setLastModified(time);
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot set file modification time. (" + e.toString() + ")", FileLogger.VERBOSE);
        }

        return result;
    }

    /**
     * A FileOutputStream is cut to target through its channel. Other streams cannot be resized
     * here, so they are only flushed and closed, and any change in size comes from the mode the
     * stream was opened with.
     */
    protected static void truncateStream(OutputStream stream, long target) throws IOException
    {
        if (stream instanceof FileOutputStream)
        {
            FileChannel channel = ((FileOutputStream)stream).getChannel();

            channel.truncate(target);
            channel.close();
        }
        else
        {
            stream.write(new byte[]{0}, 0,0);
            stream.flush();
            stream.close();
        }
    }

    /**
     * Works only on an existing regular file at least target bytes long. A non-zero target opens
     * the stream in append mode, so opening does not empty the file before the channel cuts it.
     * Example: a 1500-byte file with target 1000 keeps its first 1000 bytes; target 0 opens with
     * "w"; an 800-byte file with target 1000 returns false.
     */
    protected boolean truncateFile(DocumentFile documentFile, long target)
    {
        boolean result = false;

        OutputStream stream = null;

        try
        {
            if (documentFile.exists() && documentFile.isFile() && documentFile.length() >= target)
            {
                stream = openOutputStream2(documentFile, target != 0);
                truncateStream(stream, target);
                result = true;
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return result;
    }

    /**
     * Lists one directory level. Flag 0x10000000 returns an empty list without listing, and flag 8
     * leaves out dot-entries. Content entries are cached by decoded path for later resolveFile
     * calls. Returns null when the document is not an existing directory, when listFiles gives
     * null (error code 1), or on an exception; an entry that fails is left out.
     */
    protected ArrayList<LMIFile> listFiles(final int filePropertyRequest, final DocumentFile documentFile)
    {
        ArrayList<LMIFile> returnList = null;

        try
        {
            final boolean exists = documentFile.exists();
            final boolean isDirectory = documentFile.isDirectory();

            if (exists && isDirectory)
            {
                if ((filePropertyRequest & 0x10000000) == 0)
                {
                    final DocumentFile[] files = documentFile.listFiles();

                    if (files != null)
                    {
                        final ArrayList<LMIFile> fileList = new ArrayList<LMIFile>();

                        for (final DocumentFile currentFile : files)
                        {
                            final int fileFlags = getFileFlags(currentFile);

                            if ((filePropertyRequest & 8) == 0 || (fileFlags & 2) == 0)
                            {
                                try
                                {
                                    final String currentName = currentFile.getName();
                                    final String decodedPath = FileUtils.getDecodedPath(currentFile);

                                    fileList.add(currentFile.isDirectory()
                                            ? new LMIFile(23, currentName, currentName, decodedPath, null, 0L, currentFile.lastModified(), false, 0, 0L, "", getCurrentPath(), 0L, decodedPath, decodedPath, 0L)
                                            : new LMIFile(24, currentName, currentName, FileUtils.getDecodedPath(currentFile), getFileExtension(currentName), currentFile.length(), currentFile.lastModified(), false, 0, 0L, "", getCurrentPath(), 0L, decodedPath, decodedPath, 0L));

                                    if (FileUtils.isContentUri(decodedPath))
                                        FILE_CACHE.put(decodedPath, currentFile);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        }

                        returnList = fileList;
                    }
                    else
                        setErrorCode(1);
                }
                else
                {
                    returnList = new ArrayList<LMIFile>();
                }
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot update file list. Retrieving file list failed. (" + e.toString() + ")", FileLogger.VERBOSE);
        }

        return returnList;
    }

    protected ArrayList<LMIFile> listFilesAt(final int filePropertyRequest, final String filePath)
    {
        try
        {
            // Collection roots are listed through a MediaStore query because they are not document
            // trees.
            if (isMediaStoreUriString(filePath))
                return queryMediaStoreFiles(filePropertyRequest, Uri.parse(filePath));

            return listFiles(filePropertyRequest, resolveFile(filePath));
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot update file list. Retrieving file list failed. (" + e.toString() + ")", FileLogger.VERBOSE);
            return null;
        }
    }

    @Override
    protected ArrayList<LMIFile> listDirectory(ArrayList<String> names, int filePropertyRequest)
    {
        // Lists named entries of the current directory with whichever builder matches its kind.
        if (!isMediaStoreUriString(currentDir))
            return buildFileList(resolveFile(currentDir), names, filePropertyRequest);

        return buildMediaStoreList(Uri.parse(currentDir), names, filePropertyRequest);
    }

    /**
     * Lists every row of a collection, sorted by display name ascending, as type-24 files whose
     * path is the collection URI with the row _ID appended; DATE_MODIFIED seconds become
     * milliseconds. A row that fails to read is skipped, while a query failure propagates to the
     * caller.
     */
    protected ArrayList<LMIFile> queryMediaStoreFiles(final int filePropertyRequest, final Uri uri)
    {
        final ArrayList<LMIFile> mediaFiles = new ArrayList<>();

        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED
        };

        final Context applicationContext = MainController.getInstance().getContext();
        String decodedPath, fileName;

        try (final Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME + " ASC"))
        {
            final int id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            final int mimeType = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            final int displayName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            final int length = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            final int dateModified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

            while (cursor.moveToNext())
            {
                try
                {
                    final long idValue = cursor.getLong(id);
                    final String mimeValue = cursor.getString(mimeType);
                    final String nameValue = cursor.getString(displayName);
                    final long sizeValue = cursor.getLong(length);
                    final long dateModifiedValue = cursor.getLong(dateModified) * 1000L;
                    decodedPath = ContentUris.withAppendedId(uri, idValue).toString();
                    fileName = getFileExtension(nameValue);

                    mediaFiles.add(new LMIFile(24, nameValue, nameValue, decodedPath, fileName, sizeValue, dateModifiedValue, false, 0, 0L, "", getCurrentPath(), 0L, decodedPath, decodedPath, 0L));
                }
                catch (Exception ex)
                {
                }
            }
        }

        return mediaFiles;
    }

    @Override
    protected String getSeparator()
    {
        return rootSeparator();
    }

    @Override
    protected int getProtocolFlags()
    {
        return -1;
    }

    /**
     * Keeps pendingIndexes, a stack of directory entries in this batch, and deletes destination
     * documents whose subtree has been passed. For a file the document is deleted through
     * checkWritableDoc, and a failure clears finished. For a directory, pending entries that are
     * not its ancestors are deleted before it is pushed. On the last entry everything pending is
     * deleted. Example: with pending A and A/B, a new directory A/C keeps A, deletes A/B, and
     * leaves A and A/C.
     */
    protected void updateBatchOrder(TransferState state)
    {
        final boolean atEnd =         state.totalCount == state.doneFiles - 1;
        final boolean isDirectory =   state.flags[state.totalCount];
        int   location;

        if (atEnd)
            location = 0;
        else if (isDirectory)
        {
            /* Find the last pending directory that contains the current one. */

            final String  currDir = state.destNames[state.totalCount] + state.sourceType.getSeparator();
            int index;

            for (index = state.pendingIndexes.size() - 1; index >= 0; --index)
            {
                final String  getDir = state.destNames[state.pendingIndexes.get(index)] + state.sourceType.getSeparator();

                // Both sides end with the separator, so "A/" matches "A/C/" but not "AB/".
                if (currDir.length() >= getDir.length() && currDir.substring(0, getDir.length()).equals(getDir))
                    break;
            }

            location = index + 1;
        }
        else
            location = state.pendingIndexes.size();

        // Deletion failures clear finished, which performTransfer checks to warn that the
        // operation was only partly done.
        if (!isDirectory && !checkWritableDoc(state.sortOptions[state.totalCount]))
            state.finished = false;

        if (isDirectory && atEnd)
            state.pendingIndexes.add(state.totalCount);

        for (int index = state.pendingIndexes.size() - 1; index >= location; --index)
        {
            if (!deleteFileSafe(state.destNames[state.pendingIndexes.get(index)]))
                state.finished = false;
        }

        while (state.pendingIndexes.size() > location)
            state.pendingIndexes.remove(location);

        if (isDirectory && !atEnd)
            state.pendingIndexes.add(state.totalCount);
    }

    @Override
    public boolean isDirectory2(String path)
    {
        // A path that does not resolve counts as not a directory instead of throwing.
        final DocumentFile documentFile = resolveFile(path);
        return documentFile != null && documentFile.exists() && documentFile.isDirectory();
    }

    /**
     * Copies one local file to another in 65536-byte chunks and reports progress after each chunk
     * unless stopped. Returns true only when the loop ended without isDone, so a stopped copy
     * reports failure. An exception aborts the whole operation and shows message 94 with the
     * destination path.
     */
    protected boolean copyStreamToFile(String pendingName, String sourcePath, String fileName, long componentId, FMTransferProgressInfo progressInfo)
    {
        InputStream in = null;
        OutputStream out = null;
        boolean result = false;

        try
        {
            final long fileSize = getFileSize(sourcePath);
            in = openInputStreamByPath(sourcePath);
            out = openOutputStreamByPath(fileName, false);

            byte[] buffer = new byte[65536];
            int readTotal = 0;
            int bufferLength;

            while ((bufferLength = in.read(buffer)) > 0 && !isDone())
            {
                out.write(buffer, 0, bufferLength);

                readTotal += bufferLength;

                // A zero-size source reports 100. Example: 65536 of 200000 bytes gives
                // round(32.768) = 33.
                final int percent = fileSize != 0L ? (int) Math.round(readTotal * 100.0 / fileSize) : 100;
                final long processed = readTotal;
                progressInfo.addProcessed(bufferLength);

                if (!isDone())
                {
                    userInterface.notifyFileProgressed(componentId, fileName, percent, processed);
                    userInterface.notifyTransferListeners(componentId, false);
                }
            }

            result = !isDone();
        }
        catch (Exception e)
        {
            abort();
            setExceptionError(e);
            handler.question(pendingName, strings.getString1(94, FileUtils.getFullPath(fileName)) + ("\r\n\r\n" + getErrorMessage()), -8, 0);
        }
        finally
        {
            if (in != null) try {in.close();} catch (Exception e) {}
            if (out != null) try {out.close();} catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * For plain paths an existing directory returns true when ignoreExistenceCheck is set and
     * otherwise fails with error code 2; mkdirs also creates missing parents. Content paths are
     * never created here: true only when they already resolve to a directory.
     */
    protected boolean makeDirectory(String newEntryName, boolean ignoreExistenceCheck)
    {
        try
        {
            if (! FileUtils.isContentUri(newEntryName))
            {
                File newDir = new File(newEntryName);

                if (newDir.exists() && newDir.isDirectory())
                {
                    if (ignoreExistenceCheck)
                        return true;

                    setErrorCode(2);
                    return false;
                }

                return newDir.mkdirs();
            }
            else
            {
                DocumentFile newDir = resolveFile(newEntryName);

                if (newDir != null && newDir.exists() && newDir.isDirectory())
                    return true;
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
        }

        return false;
    }

    /**
     * The parameter currentDir is a relative path, split on "/" and walked from getCurrentDir.
     * Missing components are created through getChildFile, and existing directories are followed;
     * the last component counts as done when it already exists only if ignoreFileListFlag is set.
     * Example: "a/b/c" where only a exists follows a, creates b and c, and returns true.
     * Collection roots are refused.
     */
    @Override
    protected boolean createDirectory(String currentDir, boolean ignoreFileListFlag)
    {
        boolean result = false;

        try
        {
            String currentDir2 = getCurrentDir();
            if (isMediaStoreUriString(currentDir2))
            {
                setErrorMessage("Cannot make new directory in a Media Store.");
                LOG8.error("Cannot make new directory in a Media Store.", FileLogger.VERBOSE);
                return false;
            }

            DocumentFile documentFile = resolveFile(currentDir2);
            String[] list = currentDir.split(getSeparator());

            int i;
            for (i = 0, currentDir2 = getSeparator(); i < list.length; ++i)
            {
                DocumentFile documentFile2 = documentFile.findFile(list[i]);

                if (documentFile2 == null || !documentFile2.exists())
                {
                    documentFile = getChildFile(documentFile, list[i]);
                    if (documentFile == null)
                        throw new Exception("");

                    currentDir2 += list[i] + getSeparator();
                }
                else if (documentFile2.isDirectory() && (i < list.length - 1 || ignoreFileListFlag))
                {
                    documentFile = documentFile2;
                    currentDir2 += list[i] + getSeparator();
                }
                else
                {
                    setErrorMessage(strings.getString1(97, currentDir2 + list[i]));
                    documentFile = null;
                }
            }

            if (documentFile != null && i == list.length)
                result = true;
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot make new directory. (" + e.toString() + ")", FileLogger.VERBOSE);
        }

        return result;
    }

    @Override
    protected ContentStream startDownload(String remoteFile, long position, FMTransferProgressInfo transferProgressInfo)
    {
        ContentStream result = null;
        try
        {
            // Opens the path for reading and wraps it in an InflatingInputStream; failures return
            // null with the error recorded.
            result = new InflatingInputStream(openInputStreamByPath(remoteFile), null, true);
        }
        catch (Exception e)
        {
            setExceptionError(e);
        }

        return result;
    }

    @Override
    protected ByteSink startUpload(String remoteFile, long size, long modifiedTime, long position, int flags, FMTransferProgressInfo transferProgressInfo)
    {
        ByteSink result = null;
        try
        {
            // Opens the path for overwriting, never appending, and wraps it in a
            // CompressedOutputStream; failures return null with the error recorded.
            result = CompressedOutputStream.create(openOutputStreamByPath(remoteFile, false), null, true);
        }
        catch (Exception e) { setExceptionError(e); }

        return result;
    }

    /**
     * A content URI is not created here: only an existing non-directory document is returned. A
     * plain path is split into parent and name and created through createChildFile. truncateFile
     * cuts the file to zero when asked, and quietly does nothing for a null document. Null means
     * no file could be had.
     */
    protected DocumentFile createFileForWrite(final String fileName, final boolean truncateFile)
    {
        if (FileUtils.isContentUri(fileName))
        {
            final DocumentFile resultFile = resolveFile(fileName);

            if (resultFile != null && resultFile.exists() && !resultFile.isDirectory())
            {
                if (truncateFile)
                    truncateFile(resultFile, 0);

                return resultFile;
            }
        }
        else
        {
            final String parentPath = FileUtils.getParentPath(fileName);
            final String name = FileUtils.getFileName(fileName);

            if (parentPath != null && name != null)
            {
                final DocumentFile resultFile = createChildFile(resolveFile(parentPath), name);

                if (truncateFile)
                    truncateFile(resultFile, 0);

                return resultFile;
            }
        }

        return null;
    }

    protected boolean checkWritableDoc(DocumentFile documentFile)
    {
        try
        {
            // Returns true for null and the directory marker, otherwise deletes the document and
            // returns the result of the delete.
            return documentFile == null || LMIFile.NULL_FILE.equals(documentFile) || documentFile.delete();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Copies or moves local entries from toFullPath(dstPath) into the current directory, in
     * sourceFiles order with each directory before its contents. Directories are created first; on
     * a move, finished source directories are deleted once every entry beneath them has been
     * moved. Files are copied through copyStreamToFile with any existing destination set aside, or
     * moved by rename or DocumentsContract.moveDocument. Entries whose status shares no bit with
     * 0x16 are passed over.
     */
    @Override
    protected void copyFiles(String srcPath, String dstPath, ArrayList<LMIFile> sourceFiles, ArrayList<LMIFile> destFiles, boolean deleteSource, boolean[] sourceDeleted, long componentId, FMTransferProgressInfo progressInfo)
    {
        final String szSourcePath = toFullPath(dstPath);
        final String szDestPath = getCurrentDirPath();

        final ArrayList<String> moveTargetPath = new ArrayList<String>();
        final ArrayList<Boolean> results = new ArrayList<Boolean>();

        // Starts true and is cleared by any source directory of a move that could not be removed.
        sourceDeleted[0] = true;

        String sourcePathTmp = szSourcePath;
        String destPathTmp = szDestPath;
        int sourceFilePermissions = -1;

        for (int i = 0; i < sourceFiles.size() && !isDone(); ++i)
        {
            if ((sourceFiles.get(i).getStatus() & 0x16) == 0)
                continue;

            if (sourceFiles.get(i).isDirectory())
            {
                String destNameNoPath = sourceFiles.get(i).getNameWithRelativePath(szSourcePath, getSeparator());
                // sourcePathTmp and destPathTmp become the base for files that follow, until the
                // next directory entry.
                sourcePathTmp = FileUtils.resolveDocumentPath(szSourcePath, destNameNoPath, true, false);
                destPathTmp = FileUtils.resolveDocumentPath(szDestPath, destNameNoPath, true, true);
                progressInfo.setCurrentFile(destPathTmp);

                progressInfo.setProcessStatus(deleteSource ? MainController.getInstance().getFormattedString(R.string.fm_transfer_moved, i + "/" + sourceFiles.size()) : MainController.getInstance().getFormattedString(R.string.fm_transfer_copied, i + "/" + sourceFiles.size()));

                userInterface.notifyTransferListeners(componentId, true);

                if (deleteSource)
                {
                    /* Try to remove the directories moved. */

                    int parentEntryIndex = -1;

                    // Finds the nearest tracked source directory that contains the new one;
                    // tracked directories after it hold no more pending entries and are removed
                    // from the deepest up, as long as their results are still TRUE. Example:
                    // tracked S/A and S/A/B, new directory S/C: no match, so S/A/B then S/A are
                    // removed and both lists shrink to zero.
                    for (int parentIndex = moveTargetPath.size() - 1; parentIndex >= 0; --parentIndex)
                    {
                        if (sourcePathTmp.startsWith(moveTargetPath.get(parentIndex)))
                        {
                            /* Parent folder found, the elements after it are removed. */

                            parentEntryIndex = parentIndex;
                            break;
                        }
                    }

                    int deleteIndex;

                    for (deleteIndex = moveTargetPath.size() - 1; deleteIndex > parentEntryIndex && results.size() > deleteIndex && results.get(deleteIndex).booleanValue(); --deleteIndex)
                    {
                        if (! deleteFileSafe(moveTargetPath.get(deleteIndex)))
                        {
                            sourceDeleted[0] = false;
                            resetError();
                        }
                    }

                    // Stays true only if the loop reached parentEntryIndex, meaning no FALSE
                    // result stopped it early.
                    sourceDeleted[0] = sourceDeleted[0] && deleteIndex == parentEntryIndex;

                    /* Cleanup the element vectors holding their information. */

                    FileUtils.resizeStringList(moveTargetPath, parentEntryIndex + 1, "");
                    FileUtils.resizeBooleanList(results, parentEntryIndex + 1, false);
                }

                boolean makeDirectoryLoop = true;

                // ignoreExistenceCheck is true so an existing destination directory is reused. -1
                // aborts, 8 and 9 skip the subtree, and 10 or any other answer retries.
                while (makeDirectoryLoop && !makeDirectory(destPathTmp, true) && !isDone())
                {
                    int nAnswer = handler.question(srcPath, strings.getString1(108, FileUtils.getFullPath(destPathTmp)) + ("\r\n\r\n" + getErrorMessage()), -7, -6);
                    if (nAnswer != -1)
                    {
                        switch (nAnswer)
                        {
                            case 8:
                            case 9: {
                                /* Skip the whole subtree. */

                                final String currentFile = sourceFiles.get(i).getName();
                                final int nameLength = currentFile.length();
                                long subfolderSize = 0L;

                                for (++i; i < sourceFiles.size(); ++i)
                                {
                                    if (!sourceFiles.get(i).isDirectory())
                                        subfolderSize += sourceFiles.get(i).getSize();
                                    else if (!sourceFiles.get(i).getName().substring(0, nameLength).equals(currentFile))
                                        break;
                                }

                                progressInfo.setTotalSize(progressInfo.getTotalSize() - subfolderSize);
                                --i;

                                // Files left in the source mean no tracked source directory may be
                                // deleted.
                                for (int k = 0; k < results.size(); ++k)
                                    results.set(k, Boolean.FALSE);

                                break;
                            }
                            case 10:
                            default: {
                                continue;
                            }
                        }
                    }
                    else
                        abort();

                    makeDirectoryLoop = false;
                }

                // Only directories created without trouble are tracked for removal after a move.
                if (deleteSource && makeDirectoryLoop)
                {
                    moveTargetPath.add(sourcePathTmp);
                    results.add(Boolean.TRUE);
                }

                // Later file paths are joined onto these bases, so they must end with the
                // separator.
                sourcePathTmp += getSeparator();
                destPathTmp += getSeparator();

                continue;
            }

            if (isDone())
                break;

            final String sourceFile = FileUtils.resolveFilePath(sourcePathTmp, sourceFiles.get(i), false);
            progressInfo.setCurrentFile(sourceFile, sourceFiles.get(i).getSize(), 0L);

            progressInfo.setProcessStatus(deleteSource ? MainController.getInstance().getFormattedString(R.string.fm_transfer_moved, i + "/" + sourceFiles.size()) : MainController.getInstance().getFormattedString(R.string.fm_transfer_copied, i + "/" + sourceFiles.size()));

            final String fileName = FileUtils.resolveFilePath(destPathTmp, sourceFiles.get(i), !deleteSource);

            if (!TextUtils.isEmpty(fileName))
            {
                userInterface.notifyFileStarted(componentId, fileName);
                userInterface.notifyTransferListeners(componentId, true);
            }

            if (!deleteSource)
            {
                // A missing source prompts: 10 reads the flags again, 8 and 9 leave them at -1 so
                // the file is skipped, and any other answer aborts the whole copy.
                for (boolean repeat = true; repeat; )
                {
                    sourceFilePermissions = getFileFlagsAt(sourceFile);
                    if (sourceFilePermissions == -1)
                    {
                        switch (handler.question(srcPath, strings.getString1(108, FileUtils.getFullPath(sourceFile)) + ("\r\n\r\n" + getErrorMessage()), -7, -6))
                        {
                            case 8:
                            case 9:
                                break;
                            case 10:
                                continue;
                            default:
                                abort();
                                return;
                        }
                    }

                    repeat = false;
                }

                if (sourceFilePermissions != -1)
                {
                    final long modifiedTime = getModifiedTime(sourceFile);
                    String backupName = null;

                    // An existing plain destination is renamed to the first free name fileName +
                    // "._SyncTmp" + n, n from 1 to 1000; if "a.txt._SyncTmp1" exists,
                    // "a.txt._SyncTmp2" is tried. With no free name, or a failed rename, the file
                    // is skipped.
                    if (!FileUtils.isContentUri(fileName) && getFileFlagsAt(fileName) != -1)
                    {
                        /* Move the existing destination file aside until the copy succeeds. */

                        int counter = 0;
                        int backupFlags;

                        do
                        {
                            ++counter;
                            backupName = fileName + "._SyncTmp" + Integer.toString(counter);
                            backupFlags = getFileFlagsAt(backupName);
                        }
                        while (backupFlags != -1 && counter < 1000);

                        boolean renamed = backupFlags == -1;

                        if (renamed)
                        {
                            try
                            {
                                renamed = new File(fileName).renameTo(new File(backupName));
                            }
                            catch (Exception e)
                            {
                                setExceptionError(e);
                                renamed = false;
                            }
                        }

                        if (!renamed)
                            continue;
                    }

                    // A failed copy puts the original back under its name, or removes a partly
                    // written content destination; success applies the source flags and time and
                    // deletes the backup.
                    if (!copyStreamToFile(srcPath, sourceFile, fileName, componentId, progressInfo))
                    {
                        try
                        {
                            if (backupName != null)
                                new File(backupName).renameTo(new File(fileName));
                            else if (FileUtils.isContentUri(fileName))
                                deleteFile(fileName);
                        }
                        catch (Exception e)
                        {
                            setExceptionError(e);
                        }
                    }
                    else
                    {
                        setWritable(fileName, sourceFilePermissions);
                        setLastModified(fileName, modifiedTime);

                        if (backupName != null)
                        {
                            try
                            {
                                new File(backupName).delete();
                            }
                            catch (Exception e)
                            {
                                setExceptionError(e);
                            }
                        }

                        userInterface.notifyFileFinished(componentId, fileName, getErrorCode() == 0);
                        userInterface.notifyTransferListeners(componentId, true);
                    }
                }
            }
            else
            {
                boolean moveFile;

                // An existing destination is made writable if needed and deleted first; the move
                // goes ahead only if that delete worked or nothing was there.
                if (!TextUtils.isEmpty(fileName) && (sourceFilePermissions = getFileFlagsAt(fileName)) != -1)
                {
                    if ((sourceFilePermissions & 1) != 0)
                        setWritable(fileName, sourceFilePermissions & (~1));

                    moveFile = resolveFile(fileName).delete();
                }
                else
                    moveFile = true;

                if (moveFile)
                {
                    try
                    {
                        // Two plain paths are renamed in place; anything involving a content path
                        // is moved from its parent into the resolved destination directory, with a
                        // non-null URI counting as success.
                        if (!FileUtils.isContentUri(sourceFile) && !FileUtils.isContentUri(fileName))
                        {
                            moveFile = new File(sourceFile).renameTo(new File(fileName));
                        }
                        else
                        {
                            final DocumentFile oldDocumentFile = resolveFile(sourceFile);
                            final DocumentFile newParent = resolveFile(destPathTmp);
                            final Uri uriResult = DocumentsContract.moveDocument(resolver, oldDocumentFile.getUri(), oldDocumentFile.getParentFile().getUri(), newParent.getUri());

                            moveFile = uriResult != null;
                        }
                    }
                    catch (Exception e)
                    {
                        setExceptionError(e);
                        moveFile = false;
                    }
                }

                if (moveFile)
                {
                    // A move copies no bytes one by one, so the whole file size is added to
                    // progress at once.
                    progressInfo.addProcessed(sourceFiles.get(i).getSize());

                    userInterface.notifyFileFinished(componentId, fileName, getErrorCode() == 0);
                    userInterface.notifyTransferListeners(componentId, true);
                }
                else
                {
                    // The file stays in the source, so every tracked source directory is kept.
                    for (int k = 0; k < results.size(); ++k)
                        results.set(k, Boolean.FALSE);
                }
            }
        }

        /* Try to remove the directories moved. */

        if (deleteSource)
        {
            // After the last entry, the tracked directories still listed are removed from the
            // deepest up, under the same rule as inside the loop.
            int deleteIndex;

            for (deleteIndex = moveTargetPath.size() - 1; deleteIndex > -1 && results.size() > deleteIndex && results.get(deleteIndex).booleanValue(); --deleteIndex)
            {
                if (!deleteFileSafe(moveTargetPath.get(deleteIndex)))
                    sourceDeleted[0] = false;
            }

            sourceDeleted[0] = sourceDeleted[0] && deleteIndex == -1;
        }
    }

    @Override
    protected boolean canMove(TransferState state)
    {
        return true;
    }

    @Override
    protected boolean canCopy(TransferState state)
    {
        return true;
    }

    @Override
    protected boolean renameEntry(String path, String newName)
    {
        boolean result = false;

        try
        {
            // Non-MediaStore entries are renamed through DocumentFile and cached again under their
            // decoded path after the rename.
            if (!isMediaStorePath(path))
            {
                final DocumentFile documentFile = resolveFile(path);

                if (documentFile.exists())
                {
                    result = documentFile.renameTo(newName);

                    if (!result)
                        setErrorMessage(strings.getString(145));
                    else
                        FILE_CACHE.put(FileUtils.getDecodedPath(documentFile), documentFile);
                }
            }
            else if (SCOPED_STORAGE)
            {
                // MediaStore items are renamed by updating DISPLAY_NAME, which needs write access;
                // a RecoverableSecurityException asks for consent first, and a refusal leaves the
                // result false.
                final Uri uri = Uri.parse(path);
                boolean consentGranted;

                /* Opening for write tells whether the user's consent is needed. */

                try
                {
                    final ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "w");
                    if (parcelFileDescriptor != null)
                        parcelFileDescriptor.close();

                    consentGranted = true;
                }
                catch (RecoverableSecurityException e)
                {
                    consentGranted = requestUserConsent(e);
                }

                if (consentGranted)
                {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);

                    if (resolver.update(uri, contentValues, null, null) != 0)
                        result = true;
                }
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot perform rename. (" + e.toString() + ")", FileLogger.VERBOSE);
        }

        return result;
    }

    @Override
    protected void cancelPending()
    {

    }

    /**
     * Sends a batch over the byte protocol on destFolderNode. For each entry it waits on
     * processResponses until transferredCount passes the entry's index. A directory is checked and
     * answered with byte 0, or byte 4 and a message. A file is read from its resume offset in
     * blocks of state.totalFiles bytes: byte 0 and a full block, or byte 1, the length, header
     * size 8, the file time and the final partial block. A file shorter than its offset sends byte
     * 2 with its size. Compression is on for the batch and switched off in finally.
     */
    @Override
    protected void performTransfer(TransferState state, boolean interactive, FMUserInterfaceCB userInterface, long componentId)
    {
        /* Clear error code and selected property. */

        resetError();

        InputStream ois = null;

        try
        {
            state.destFolderNode.setCompressionMode(true);

            /* Prepare quick variables for input. */

            final byte[] inputBuffer = new byte[state.totalFiles];

            /* Scan all files in this batch to process them one by one. */

            for (int thisIndex = 0; thisIndex < state.doneFiles; ++thisIndex)
            {
                resetError();

                boolean abortReceived;

                do
                {
                    // Repeats while transferredCount is not past this index and no 10 has come
                    // back; any error code set by a response ends the batch through the catch.
                    abortReceived = processResponses(state, state.transferredCount <= thisIndex) == 10;

                    if (getErrorCode() != 0)
                        throw new Exception();
                }
                while (state.transferredCount <= thisIndex && !abortReceived);

                // An empty name marks an entry that was skipped earlier.
                if (TextUtils.isEmpty(state.sourceNames[thisIndex]) && !abortReceived)
                    continue;

                if (isDone() || abortReceived)
                {
                    // processAll runs before abort so responses already on the way are consumed.
                    processAll(state, true);

                    if (abortReceived)
                    {
                        LOG8.debug("WRITE ERROR #3: abortReceived is true in BatchRead", FileLogger.ZONE_N);
                        handler.question(getDisplayPath(), strings.getString1(94, state.fileNames[thisIndex]) + ("\r\n\r\n" + getErrorMessage()), -8, -6);
                    }

                    abort();
                    throw new Exception();
                }

                if (state.flags[thisIndex])
                {
                    state.progressInfo.setCurrentFile(state.destNames[thisIndex], 0L, 0L);

                    state.progressInfo.setProcessStatus(state.cancelled ? MainController.getInstance().getFormattedString(R.string.fm_transfer_moved, thisIndex + "/" + state.destNames.length) : MainController.getInstance().getFormattedString(R.string.fm_transfer_copied, thisIndex + "/" + state.destNames.length));

                    userInterface.notifyTransferListeners(state.progressInfo.getTransferID(), true);

                    int flags = getFileFlagsAt(state.destNames[thisIndex]);
                    // The directory must exist as a directory, otherwise byte 4 with the error
                    // text, or string 119 when there is none, stops the batch.
                    if (flags == -1 || (flags & 16) == 0)
                    {
                        String errorMessage = getErrorMessage();
                        String errorReply = errorMessage == null ? strings.getString(119) : errorMessage;

                        writeByte(state.destFolderNode, (byte) 4, false);
                        writeUtf8(state.destFolderNode, errorReply);
                        handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.destNames[thisIndex])) + ("\r\n\r\n" + getErrorMessage()), -8, 0);

                        processAll(state, false);
                        abort();
                        throw new Exception();
                    }

                    writeByte(state.destFolderNode, (byte) 0, true);
                    state.destFolderNode.flush();
                    continue;
                }

                // The document is resolved once and kept in state for the rest of this entry.
                if (state.sortOptions[thisIndex] == null)
                    state.sortOptions[thisIndex] = resolveFile(state.destNames[thisIndex]);

                final DocumentFile sourceFile = state.sortOptions[thisIndex];

                // Only a document that neither exists nor can be read prompts. 8 and 9 send byte
                // 7, blank the name and advance totalCount when this is the next entry to finish;
                // other answers except -1 go on and try to send anyway.
                if (!sourceFile.exists() && !sourceFile.canRead())
                {
                    int nAnswer = handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.destNames[thisIndex])) + ("\r\n\r\n" + getErrorMessage()), -7, -6);
                    if (nAnswer == -1)
                    {
                        processAll(state, true);
                        abort();
                        throw new Exception();
                    }

                    if (nAnswer == 8 || nAnswer == 9)
                    {
                        writeByte(state.destFolderNode, (byte) 7, true);

                        state.sourceNames[thisIndex] = "";
                        if (state.totalCount == thisIndex)
                            ++state.totalCount;

                        continue;
                    }
                }

                // The resume offset comes from the receiver; reading starts there.
                long offset = state.sizes[thisIndex];

                state.progressInfo.setCurrentFile(state.destNames[thisIndex], state.sizeTotals[thisIndex], offset);

                state.progressInfo.setProcessStatus(state.cancelled ? MainController.getInstance().getFormattedString(R.string.fm_transfer_moved, thisIndex + "/" + state.destNames.length) : MainController.getInstance().getFormattedString(R.string.fm_transfer_copied, thisIndex + "/" + state.destNames.length));

                userInterface.notifyFileStarted(componentId, state.fileNames[thisIndex]);

                final long actualSize = sourceFile.length();

                if (actualSize >= offset)
                {
                    // A change of size on disk corrects the expected total; a file expected at
                    // 5000 bytes that now has 6000 adds 1000.
                    if (actualSize != state.sizeTotals[thisIndex])
                    {
                        state.progressInfo.addCurrentSize((int) (actualSize - state.sizeTotals[thisIndex]));
                        state.sizeTotals[thisIndex] = actualSize;
                    }

                    userInterface.notifyTransferListeners(state.progressInfo.getTransferID(), true);

                    ois = openInputStream(sourceFile);

                    // The skip must cover exactly the offset, or the receiver's data would land at
                    // the wrong place.
                    if (ois == null || offset != 0L && ois.skip(offset) != offset)
                        throw new Exception("Cannot open input stream to " + sourceFile.getUri().toString());

                    while (true)
                    {
                        final boolean abortReceived2 = processResponses(state, false) == 10;

                        if (isDone() || abortReceived2)
                        {
                            processAll(state, true);
                            if (abortReceived2)
                            {
                                LOG8.debug("WRITE ERROR #4: abortReceived is true in BatchRead", FileLogger.ZONE_N);
                                handler.question(getDisplayPath(), strings.getString1(94, state.fileNames[thisIndex]) + ("\r\n\r\n" + getErrorMessage()), -8, -6);
                            }

                            abort();
                            throw new Exception();
                        }

                        if (getErrorCode() != 0)
                            throw new Exception();

                        int read;
                        try
                        {
                            // A read failure sends byte 4 with the exception text so the receiver
                            // stops too, then aborts locally.
                            read = Math.max(0, ois.read(inputBuffer, 0, state.totalFiles));
                        }
                        catch (IOException ioe)
                        {
                            final String errorMessage = ioe.getMessage();

                            writeByte(state.destFolderNode, (byte) 4, false);
                            writeString(state.destFolderNode, errorMessage != null ? errorMessage : "", true);

                            handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.destNames[thisIndex])) + ("\r\n\r\n" + (errorMessage == null ? "" : errorMessage)), -8, 0);

                            processAll(state, false);
                            abort();

                            throw new Exception();
                        }

                        offset += read;

                        // Growth while reading raises the expected size so progress stays
                        // consistent.
                        if (offset > state.sizeTotals[thisIndex])
                        {
                            state.progressInfo.addCurrentSize((int) (offset - state.sizeTotals[thisIndex]));
                            state.sizeTotals[thisIndex] = offset;
                        }

                        if (read < state.totalFiles)
                        {
                            /* Last block of the file. */

                            writeByte(state.destFolderNode, (byte) 1, false);
                            writeInt(state.destFolderNode, read, false);
                            writeShort(state.destFolderNode, (short) 8, false);
                            writeLong(state.destFolderNode, FileUtils.toFileTime(sourceFile.lastModified()), false);
                            state.destFolderNode.write(inputBuffer, 0, read);

                            if (state.destType.isResumable())
                                writeInt(state.destFolderNode, 700, true);

                            state.destFolderNode.flush();
                            state.progressInfo.addProcessed(read);

                            if (!isDone())
                            {
                                userInterface.notifyFileProgressed(componentId, state.fileNames[thisIndex], state.progressInfo.getCurrentPercent(), state.progressInfo.getCurrentProcessed());
                                userInterface.notifyTransferListeners(state.progressInfo.getTransferID(), false);
                            }

                            userInterface.notifyFileFinished(componentId, state.fileNames[thisIndex], getErrorCode() == 0);
                            userInterface.notifyTransferListeners(state.progressInfo.getTransferID(), true);

                            ois.close();
                            break;
                        }

                        writeByte(state.destFolderNode, (byte) 0, false);
                        state.destFolderNode.write(inputBuffer, 0, read);
                        state.destFolderNode.flush();

                        state.progressInfo.addProcessed(read);

                        /* Report back current status. */

                        if (!isDone())
                        {
                            userInterface.notifyFileProgressed(componentId, state.fileNames[thisIndex], state.progressInfo.getCurrentPercent(), state.progressInfo.getCurrentProcessed());
                            userInterface.notifyTransferListeners(state.progressInfo.getTransferID(), false);
                        }
                    }

                    state.destFolderNode.flush();
                    continue;
                }

                /* The file is shorter than the requested offset, send its size. */

                writeByte(state.destFolderNode, (byte) 2, false);
                writeLong(state.destFolderNode, actualSize, false);
                writeShort(state.destFolderNode, (short) 8, false);
                writeLong(state.destFolderNode, FileUtils.toFileTime(sourceFile.lastModified()), true);
                // The receiver handles byte 2 by cutting its copy to this size with truncateFile,
                // so no data follows.
                state.progressInfo.setCurrentSize(actualSize);
            }

            /* Stop here if nothing more to send and receive. */

            state.destFolderNode.flush();

            // Waits until every entry has been acknowledged, stopping early on response 3 or 10.
            while (state.totalCount < state.doneFiles)
            {
                final int responseId = processResponses(state, true);

                if (responseId == 3 || responseId == 10)
                    break;

                if (getErrorCode() != 0)
                    throw new Exception();
            }

            // A cancelled run that could not delete every source entry shows message 103.
            if (state.cancelled && !state.finished)
                handler.question(state.path, strings.getString(103), -8, 0);
        }
        catch (Exception e)
        {
            // An error code of -1 is kept as it is; otherwise the exception text becomes the
            // error.
            if (getErrorCode() != -1)
                setExceptionError(e);

            LOG8.error("Batch read failed. (" + e.toString() + ")", FileLogger.ZONE_N);
        }
        finally
        {
            try
            {
                state.destFolderNode.flush();
            }
            catch (Exception e)
            {
            }

            try
            {
                state.destFolderNode.setCompressionMode(false);
            }
            catch (Exception e)
            {
            }

            if (ois != null)
                try { ois.close(); } catch (Exception e) {}
        }
    }

    public String getDisplayName(final Uri uri)
    {
        // Uses this source's resolver with the static query.
        return queryDisplayName(uri, resolver);
    }

    /**
     * Receives a batch over the byte protocol: responses arrive on sourceFileNode and replies go
     * out on sourceFolderNode. Once isDone is set, byte 3 is sent once and the loop goes on as a
     * zombie, reading the rest without preparing files, acknowledging or stopping on write
     * failures. Directories accept 0 (acknowledged with 6), 3, 4, 7 or 8. Files accept 0 (full
     * block), 1 (last block with header), 2 (final size, no data), 3, 4, 7 and 8. Each finished
     * entry sends byte 6 and increments totalCount. Protocol errors return early; finally still
     * releases the batch.
     */
    @Override
    protected void executeTransfer(TransferState state, FMUserInterfaceCB uiCallbacks, long primaryTransferID, long secondaryTransferID)
    {
        /* Clear error code and selected property. */

        resetError();

        int thisIndex = 0;
        // The trailing byte after a cancel is read here unless the normal end below has read it.
        boolean readTrailingByte = true;

        try
        {
            state.sourceFileNode.resetState(true);

            /* Prepare to read the incoming batch. */

            final byte[] inputBuffer = new byte[state.totalFiles + 16];
            boolean isZombie = false;

            for (thisIndex = 0; thisIndex < state.doneFiles; ++thisIndex)
            {
                resetError();

                if (! isZombie && isDone())
                {
                    /* Send abort response to indicate client that we want to cancel the batch. */

                    writeByte(state.sourceFolderNode, (byte) 3, true);
                    isZombie = true;
                }

                /* Validate we actually have something at this index. */

                if (TextUtils.isEmpty(state.sourceNames[thisIndex]))
                {
                    ++state.totalCount;
                    continue;
                }

                /* Prepare this batch of files by creating/truncating local files. */

                if (! isZombie && openBatchFiles(state, thisIndex))
                {
                    writeByte(state.sourceFolderNode, (byte) 3, true);
                    abort();
                    throw new Exception();
                }

                // openBatchFiles can blank the name while skipping, so the check is repeated.
                if (TextUtils.isEmpty(state.sourceNames[thisIndex]))
                {
                    ++state.totalCount;
                    continue;
                }

                if (state.flags[thisIndex])
                {
                    /* Directory entry. */

                    state.progressInfo.setCurrentFile(state.destNames[thisIndex], 0L, 0L);

                    state.progressInfo.setProcessStatus(state.cancelled ? MainController.getInstance().getFormattedString(R.string.fm_transfer_moved, thisIndex + "/" + state.destNames.length) : MainController.getInstance().getFormattedString(R.string.fm_transfer_copied, thisIndex + "/" + state.destNames.length));

                    uiCallbacks.notifyTransferListeners(state.progressInfo.getTransferID(), true);

                    final byte response = readByte(state.sourceFileNode);

                    if (response == 0)
                    {
                        writeByte(state.sourceFolderNode, (byte) 6, true);
                        ++state.totalCount;
                        continue;
                    }

                    if (response == 3)
                    {
                        writeByte(state.sourceFolderNode, (byte) 3, true);
                        abort();
                        throw new Exception();
                    }

                    if (response == 4)
                    {
                        final String remoteMessage = readString(state.sourceFileNode);
                        handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.fileNames[thisIndex])) + "\r\n\r\n" + remoteMessage, -8, 0);
                        writeByte(state.sourceFolderNode, (byte) 3, true);
                        abort();
                        throw new Exception();
                    }

                    if (response == 7)
                    {
                        skipFile(state, thisIndex, true);
                        ++state.totalCount;
                        continue;
                    }

                    if (response == 8)
                    {
                        // totalCount is not advanced for an 8 here.
                        processLocal(state);
                        continue;
                    }

                    setErrorMessage("Protocol error.");
                    return;
                }

                /* Transfer the file. */

                long offset = state.sizes[thisIndex];

                state.progressInfo.setCurrentFile(state.destNames[thisIndex], state.sizeTotals[thisIndex], offset);

                state.progressInfo.setProcessStatus(state.cancelled ? MainController.getInstance().getFormattedString(R.string.fm_transfer_moved, thisIndex + "/" + state.destNames.length) : MainController.getInstance().getFormattedString(R.string.fm_transfer_copied, thisIndex + "/" + state.destNames.length));

                // With a secondary ID set, progress is reported under it with fileNames; otherwise
                // under the primary ID with destNames.
                uiCallbacks.notifyFileStarted(secondaryTransferID != 0L ? secondaryTransferID : primaryTransferID, secondaryTransferID != 0L ? state.fileNames[thisIndex] : state.destNames[thisIndex]);

                uiCallbacks.notifyTransferListeners(state.progressInfo.getTransferID(), true);

                if (state.sortOptions[thisIndex] == null)
                    state.sortOptions[thisIndex] = resolveFile(state.fileNames[thisIndex]);

                boolean receiving = true;
                boolean countAsDone = true;
                // The first write of the entry in this call opens without append; every later
                // write appends.
                boolean append = false;

                while (receiving)
                {
                    if (! isZombie && isDone())
                    {
                        writeByte(state.sourceFolderNode, (byte) 3, true);
                        throw new Exception();
                    }

                    final byte response = readByte(state.sourceFileNode);

                    if (response == 0)
                    {
                        /* Raw data block of a full buffer. */

                        for (int received = 0; received < state.totalFiles; )
                        {
                            final int read = state.sourceFileNode.read(inputBuffer, 0, state.totalFiles - received);

                            if (read <= 0)
                            {
                                LOG8.error("FMInputStream returned " + read + " bytes. [" + state.sourceFileNode.toString() + "]", FileLogger.ZONE_N);

                                String networkMessage = "Network error.";
                                try
                                {
                                    networkMessage = MainController.getInstance().getRawMessage(49);
                                }
                                catch (Exception e)
                                {
                                }

                                throw new IOException(networkMessage);
                            }

                            received += read;
                            offset += read;

                            if (offset > state.sizeTotals[thisIndex])
                            {
                                state.progressInfo.addCurrentSize((int) (offset - state.sizeTotals[thisIndex]));
                                state.sizeTotals[thisIndex] = offset;
                            }

                            boolean written = writeBytes(state.sortOptions[thisIndex], inputBuffer, 0, read, append);

                            // One retry after 100 ms, always in append mode.
                            if (!written)
                            {
                                /* Retry once after a short pause in append mode. */

                                try
                                {
                                    Thread.sleep(100L);
                                }
                                catch (Exception e)
                                {
                                }

                                written = writeBytes(state.sortOptions[thisIndex], inputBuffer, 0, read, true);
                            }

                            // While draining as a zombie, a write failure does not stop the loop.
                            if (!written && !isZombie)
                            {
                                final String errorMessage = getErrorMessage();
                                handler.question(state.path, strings.getString1(94, FileUtils.getFullPath(state.fileNames[thisIndex])) + "\r\n\r\n" + errorMessage, -8, 0);
                                abort();
                                writeByte(state.sourceFolderNode, (byte) 3, true);
                                throw new Exception();
                            }

                            state.progressInfo.addProcessed(read);

                            if (! isDone())
                            {
                                uiCallbacks.notifyFileProgressed(secondaryTransferID != 0L ? secondaryTransferID : primaryTransferID, secondaryTransferID != 0L ? state.fileNames[thisIndex] : state.destNames[thisIndex], state.progressInfo.getCurrentPercent(), state.progressInfo.getCurrentProcessed());
                                uiCallbacks.notifyTransferListeners(state.progressInfo.getTransferID(), false);
                            }

                            append = true;
                        }
                    }
                    else if (response == 1)
                    {
                        /* Last data block with header. */

                        final ByteBuffer header = ByteBuffer.allocate(6).put(reverseBytes(readBytes(state.sourceFileNode, 6)));
                        ((Buffer) header).position(0);

                        final int headerSize = 0xffff & header.getShort();
                        final int dataSize = header.getInt();

                        if (headerSize > inputBuffer.length)
                        {
                            setErrorMessage("Protocol error.");
                            return;
                        }

                        readExactly(state.sourceFileNode, inputBuffer, headerSize);

                        long timeValue = 0L;

                        // A header of at least 8 bytes starts with the file time, reversed in the
                        // same way before it is read.
                        if (headerSize >= 8)
                        {
                            final ByteBuffer timeBuffer = ByteBuffer.allocate(8).put(reverseBytesRange(inputBuffer, 0, 8));
                            ((Buffer) timeBuffer).position(0);
                            timeValue = FileUtils.fromFileTime(timeBuffer.getLong());
                        }

                        for (int received = 0; received < dataSize; )
                        {
                            // The data after the header can exceed one block, so it is read in
                            // pieces up to the buffer length.
                            final int read = readWithTimeout(state.sourceFileNode, inputBuffer, Math.min(dataSize - received, inputBuffer.length), false);

                            if (read <= 0)
                            {
                                String networkMessage = "Network error.";
                                try
                                {
                                    networkMessage = MainController.getInstance().getRawMessage(49);
                                }
                                catch (Exception e)
                                {
                                }

                                throw new IOException(networkMessage);
                            }

                            received += read;
                            offset += read;

                            if (offset > state.sizeTotals[thisIndex])
                            {
                                state.progressInfo.addCurrentSize((int) (offset - state.sizeTotals[thisIndex]));
                                state.sizeTotals[thisIndex] = offset;
                            }

                            if (!writeBytes(state.sortOptions[thisIndex], inputBuffer, 0, read, append) && !isZombie)
                            {
                                final String errorMessage = getErrorMessage();
                                handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.fileNames[thisIndex])) + "\r\n\r\n" + errorMessage, -8, 0);
                                writeByte(state.sourceFolderNode, (byte) 3, true);
                                abort();
                                throw new Exception();
                            }

                            state.progressInfo.addProcessed(read);

                            if (! isDone())
                            {
                                uiCallbacks.notifyFileProgressed(secondaryTransferID != 0L ? secondaryTransferID : primaryTransferID, secondaryTransferID != 0L ? state.fileNames[thisIndex] : state.destNames[thisIndex], state.progressInfo.getCurrentPercent(), state.progressInfo.getCurrentProcessed());
                                uiCallbacks.notifyTransferListeners(state.progressInfo.getTransferID(), false);
                            }
                        }

                        // The time is set after all data is written, so the writes do not
                        // overwrite it; only plain paths change.
                        if (state.sortOptions[thisIndex] != null && timeValue != 0L)
                            setLastModified(FileUtils.getDecodedPath(state.sortOptions[thisIndex]), timeValue);

                        receiving = false;
                    }
                    else if (response == 2)
                    {
                        /* Final size of the file without data. */

                        final ByteBuffer header = ByteBuffer.allocate(10).put(reverseBytes(readBytes(state.sourceFileNode, 10)));
                        ((Buffer) header).position(0);

                        final int headerSize = 0xffff & header.getShort();
                        final long fileSize = header.getLong();

                        if (headerSize > inputBuffer.length)
                        {
                            setErrorMessage("Protocol error.");
                            return;
                        }

                        readExactly(state.sourceFileNode, inputBuffer, headerSize);

                        long timeValue = 0L;

                        if (headerSize >= 8)
                        {
                            final ByteBuffer timeBuffer = ByteBuffer.allocate(8).put(reverseBytesRange(inputBuffer, 0, 8));
                            ((Buffer) timeBuffer).position(0);
                            timeValue = FileUtils.fromFileTime(timeBuffer.getLong());
                        }

                        // The bytes that will not come are taken off the total: expected 5000 with
                        // offset 3000 lowers it by 2000.
                        state.progressInfo.setTotalSize(state.progressInfo.getTotalSize() - (state.sizeTotals[thisIndex] - offset));
                        // Cuts the local copy to the sender's size; truncateFile does nothing when
                        // the local file is already shorter.
                        truncateFile(state.sortOptions[thisIndex], fileSize);

                        if (state.sortOptions[thisIndex] != null && timeValue != 0L)
                            setLastModified(FileUtils.getDecodedPath(state.sortOptions[thisIndex]), timeValue);

                        receiving = false;
                    }
                    else if (response == 3)
                    {
                        writeByte(state.sourceFolderNode, (byte) 3, true);
                        abort();
                        throw new Exception();
                    }
                    else if (response == 4)
                    {
                        final String remoteMessage = readString(state.sourceFileNode);
                        handler.question(state.path, strings.getString1(108, FileUtils.getFullPath(state.fileNames[thisIndex])) + "\r\n\r\n" + remoteMessage, -8, 0);
                        writeByte(state.sourceFolderNode, (byte) 3, true);
                        abort();
                        throw new Exception();
                    }
                    else if (response == 7)
                    {
                        // A skipped file is counted here, so countAsDone stays false to avoid a
                        // second increment and a byte 6 acknowledgement.
                        skipFile(state, thisIndex, true);
                        ++state.totalCount;
                        receiving = false;
                        countAsDone = false;
                    }
                    else if (response == 8)
                    {
                        processLocal(state);
                    }
                    else
                    {
                        setErrorMessage("Protocol error.");
                        return;
                    }
                }

                // Clearing the reference means releaseBatchFiles will not delete this finished
                // file.
                if (countAsDone)
                {
                    state.sortOptions[thisIndex] = null;

                    if (! isZombie)
                        writeByte(state.sourceFolderNode, (byte) 6, true);

                    ++state.totalCount;
                }

                uiCallbacks.notifyFileFinished(secondaryTransferID != 0L ? secondaryTransferID : primaryTransferID, secondaryTransferID != 0L ? state.fileNames[thisIndex] : state.destNames[thisIndex], getErrorCode() == 0);
                uiCallbacks.notifyTransferListeners(state.progressInfo.getTransferID(), true);
            }

            // After a zombie run the peer's closing 3 is answered with 3 and the source aborts.
            if (thisIndex == state.doneFiles && isZombie && readByte(state.sourceFileNode) == 3)
            {
                writeByte(state.sourceFolderNode, (byte) 3, true);
                abort();
            }

            // For a cancelled run that finished every entry, one more byte is read; a 7 shows
            // message 103.
            if (state.cancelled && state.totalCount == state.doneFiles)
            {
                state.sourceFolderNode.flush();

                if (readByte(state.sourceFileNode) == 7)
                    handler.question(state.path, FileUtils.getFullPath(strings.getString(103)), -8, 0);
            }
            readTrailingByte = false;
        }
        catch (Exception e)
        {
            if (getErrorCode() != -1)
                setExceptionError(e);

            if (thisIndex < state.doneFiles)
                uiCallbacks.notifyFileFinished(secondaryTransferID != 0L ? secondaryTransferID : primaryTransferID, secondaryTransferID != 0L ? state.fileNames[thisIndex] : state.destNames[thisIndex], false);

            LOG8.error("Batch write failed. (" + e.toString() + ")", FileLogger.ZONE_N);
        }
        finally
        {
            if (readTrailingByte && state.cancelled)
            {
                try
                {
                    readByte(state.sourceFileNode);
                }
                catch (Exception e)
                {
                }
            }

            /* Release this batch. */

            releaseBatchFiles(state);

            try
            {
                state.sourceFolderNode.flush();
            }
            catch (Exception e)
            {
            }

            // Pairs with resetState(true) at the start of the method.
            state.sourceFileNode.resetState(false);
        }
    }

    /**
     * Navigates to a path and lists it. An empty path clears currentDir and returns null; "/"
     * starts the document-tree picker with request code 1011 and returns null. Collection roots
     * are queried and other paths resolved. On success currentDir becomes the document's decoded
     * path for content URIs, or the path as given, and files and pendingName are updated; on
     * failure they keep their old values.
     */
    @Override
    protected ArrayList<LMIFile> listFilesFrom(String filePath, int filePropertyRequest)
    {
        if (TextUtils.isEmpty(filePath))
        {
            currentDir = filePath;
            return null;
        }

        if (filePath.equals("/"))
        {
            if (ROOT_ALLOWED)
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                MainController.getInstance().getMainActivity().startActivityForResult(intent, 1011);
                return null;
            }

            filePath = "/mnt";
            currentDir = "/mnt";
        }

        DocumentFile documentFile;

        ArrayList<LMIFile> fileList;

        if (isMediaStoreUriString(filePath))
        {
            fileList = queryMediaStoreFiles(filePropertyRequest, Uri.parse(filePath));
            documentFile = null;
        }
        else
        {
            documentFile = resolveFile(filePath);
            fileList = listFiles(filePropertyRequest, documentFile);
        }

        if (fileList != null)
        {
            currentDir = FileUtils.isContentUri(filePath) && documentFile != null ? FileUtils.getDecodedPath(documentFile) : filePath;

            files = fileList;
            pendingName = currentDir;
            return fileList;
        }

        return null;
    }

    @Override
    protected boolean connect()
    {
        // Local storage needs no connection, so the pool's path becomes the current path and the
        // call always succeeds.
        currentPath = stateProvider.getPath();
        setConnected(true);
        return true;
    }

    /**
     * Deletes without prompts: directories are emptied depth first and any failed child stops the
     * delete. MediaStore items go through deleteAll, which can show the system delete dialog;
     * below API 30 they return false.
     */
    @Override
    protected boolean deleteEntry(final String path)
    {
        try
        {
            if (!isMediaStorePath(path))
            {
                final DocumentFile documentFile = resolveFile(path);

                if (documentFile.isDirectory())
                {
                    final DocumentFile[] list = documentFile.listFiles();

                    if (list != null && list.length > 0)
                    {
                        for (int i = 0; i < list.length; ++i)
                            if (!deleteEntry(FileUtils.getDecodedPath(list[i])))
                                return false;
                    }
                }

                return documentFile.delete();
            }

            if (SCOPED_STORAGE)
                return deleteAll(new String[]{path});

            return false;
        }
        catch (Exception e)
        {
            setExceptionError(e);
            return false;
        }
    }

    @Override
    protected boolean isConnected2()
    {
        // False while a collection root is being browsed.
        return ! isMediaStoreUriString(getCurrentDir());
    }

    /**
     * Sends one createDeleteRequest when bulk delete is supported and every path is a MediaStore
     * item; true only when the dialog returns -1 (RESULT_OK). Otherwise each path goes through
     * deleteWithConsent, stopping at the first failure. Example: a MediaStore item followed by
     * "/sdcard/a.txt" makes the mixed selection use the one-by-one route for both. An empty array
     * returns true.
     */
    @Override
    @SuppressLint("NewApi")
    protected boolean deleteAll(String[] files)
    {
        boolean result = true;

        final OperationType operationType = files.length > 1 ? OperationType.OperationTypeMultiple : OperationType.OperationTypeSingle;
        boolean mediaStoreAvailable = BULK_DELETE_SUPPORTED && files.length > 0;
        final ArrayList<Uri> mediaStoreUris = new ArrayList<>();

        // One path outside MediaStore ends the loop and makes the whole selection take the
        // one-by-one route.
        for (int i = 0; i < files.length && mediaStoreAvailable; ++i)
        {
            mediaStoreAvailable = BULK_DELETE_SUPPORTED && isMediaStorePath(files[i]);

            if (mediaStoreAvailable)
                mediaStoreUris.add(Uri.parse(files[i]));
        }

        if (!mediaStoreAvailable)
        {
            for (int i = 0; i < files.length && result; ++i)
                result = deleteWithConsent(files[i], operationType);
        }
        else
        {
            try
            {
                PendingIntent pi = MediaStore.createDeleteRequest(resolver, mediaStoreUris);
                final ArrayBlockingQueue<Object> abqArgs1 = new ArrayBlockingQueue<Object>(1);
                MainController.getInstance().getCurrentScreenController().startIntentSenderWithQueue(pi.getIntentSender(), 24385, null, 0, 0, 0, null, abqArgs1);
                Object answerReceived = MainController.getInstance().waitForResult(abqArgs1, new Integer(0));

                if (answerReceived == null || !(answerReceived instanceof Integer) || ((Integer) answerReceived).intValue() != -1)
                    result = false;
            }
            catch (Exception exception)
            {
                LOG8.errorWithThrowable("Cannot create request intent.", exception, FileLogger.VERBOSE);
                return false;
            }
        }

        return result;
    }

    @Override
    protected boolean hasMore()
    {
        // Listings here are complete in one call.
        return false;
    }

    @Override
    protected void disconnect()
    {
        setConnected(false);
    }

    @Override
    protected boolean isSameHost()
    {
        return !isMediaStoreUriString(getCurrentDir());
    }

    @Override
    protected void receiveBatch(ArrayList<LMIFile> files, int deleteSourceFlag, int destinationProtocol, boolean isUpdate, SyncThread syncThread)
    {
        // The counter is replaced under lock before waiting, so a new batch starts counting from
        // zero.
        synchronized (lock)
        {
            progressCounter = new ProgressCounter(files.size());
        }

        // Blocks the caller until the sync thread ends.
        syncThread.waitForTermination();
    }

    @Override
    protected ArrayList<LMIDrive> listDrives(boolean addNetworkDrive)
    {
        final ArrayList<LMIDrive> driveList = new ArrayList<LMIDrive>();
        final boolean isScopedStorage = SCOPED_STORAGE;

        // The first drive always points at FileManager.downloadRoot; its label comes from raw
        // message 517 on scoped storage and 58 otherwise.
        final LMIDrive downloadFolder = new LMIDrive(17, 0, MainController.getInstance().getRawMessage(isScopedStorage ? 517 : 58), FileManager.downloadRoot, 0L, 0L, 0L);
        driveList.add(downloadFolder);

        if (isScopedStorage)
        {
            // One drive per collection, labelled through getDriveName; this only runs on scoped
            // storage, where the collection fields are set.
            for (Uri uri : MEDIA_STORE_URIS)
                addDrive(uri, 17, getDriveName(uri), driveList);
        }

        if (ROOT_ALLOWED)
        {
            final LMIDrive serverFolders = new LMIDrive(17, 0, MainController.getInstance().getRawMessage(388), "/", 0L, 0L, 0L);
            driveList.add(serverFolders);
        }

        return driveList;
    }

    @Override
    protected void writeBatch(ArrayList<LMIFile> files, AbstractFileSource nativeSource, int deleteSourceFlag, int destinationProtocol, SyncThread syncThread, FMTransferProgressInfo progressInfo)
    {
        int counter;

        synchronized (lock)
        {
            // A new channel for each batch, created under lock so no other thread sees a
            // half-built one.
            commandChannel = new CommandChannel(null, null, deleteSourceFlag, destinationProtocol);
            counter = 0;
        }

        for (; counter < files.size(); ++counter)
        {
            final LMIFile file = files.get(counter);

            // Only entries with status bit 4 that are not directories are sent, by full path.
            if ((file.getStatus() & 4) != 0 && !file.isDirectory() && commandChannel.sendCommand(file.getFullPath()) == -1)
            {
                // After sendCommand returns -1, the loop steps over entries without status bit 4
                // or that are directories, and keeps stepping while readPacket on this 4104-byte
                // buffer returns 0.
                byte[] buffer = new byte[4104];

                do
                {
                    ++counter;
                    if (counter >= files.size())
                        break;

                    while (counter < files.size() && ((files.get(counter).getStatus() & 4) == 0 || files.get(counter).isDirectory()))
                        ++counter;
                }
                while (counter >= files.size() || commandChannel.readPacket(buffer) == 0);
            }
        }
    }

    protected boolean deleteFileSafe(String path)
    {
        try
        {
            // Any exception, including one from a path that does not resolve, gives false.
            return resolveFile(path).delete();
        }
        catch (Exception e) {return false;}
    }

    @Override
    protected int getListFlags()
    {
        return 0;
    }

    @Override
    protected void beginCommand()
    {

    }

    @Override
    protected long getFileSize(String filePath)
    {
        // Stays 0 for a missing entry, a directory or any failure, so callers cannot tell an empty
        // file from an error by the value alone.
        long size = 0;

        try
        {
            // MediaStore items report the SIZE column of their one row; a missing row sets error 1
            // with message 119.
            if (isMediaStorePath(filePath))
            {
                Cursor cursor = null;
                try
                {
                    cursor = resolver.query(Uri.parse(filePath), new String[]{MediaStore.MediaColumns.SIZE}, null, null, null);

                    final int cSIZE = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

                    if (cursor.moveToNext())
                        size = cursor.getLong(cSIZE);
                    else
                        setError2(1, strings.getString(119));
                }
                catch (Throwable e)
                {
                    // The cursor is closed before rethrowing so the outer catch can record the
                    // error.
                    if (cursor != null)
                        cursor.close();
                    throw e;
                }

                cursor.close();
            }
            else
            {
                // Documents and plain files report their length only when they exist and are not
                // directories.
                DocumentFile documentFile = resolveFile(filePath);

                if (documentFile.exists() && !documentFile.isDirectory())
                    size = documentFile.length();
                else
                    setError2(1, strings.getString(119));
            }
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot determine file length. (" + e.toString() + ")", FileLogger.ZONE_N);
        }

        return size;
    }

    @Override
    protected ArrayList<LMIFile> getFilesAt(int filePropertyRequest)
    {
        // Lists whatever currentDir points at, MediaStore collection or document tree.
        return listFilesAt(filePropertyRequest, currentDir);
    }

    @Override
    protected long getModifiedTime(String fileName)
    {
        long modifiedTime;

        try
        {
            // Milliseconds from DocumentFile; failures are logged and give 0.
            modifiedTime = resolveFile(fileName).lastModified();
        }
        catch (Exception e)
        {
            setExceptionError(e);
            LOG8.error("Cannot determine last modification date of a file. (" + e.toString() + ")", FileLogger.ZONE_N);
            modifiedTime = 0;
        }

        return modifiedTime;
    }
}

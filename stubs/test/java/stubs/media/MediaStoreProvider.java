package stubs.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the system MediaStore provider (authority "media") that
 * app.filetransfer.MediaStoreFileSource, FileTransfer and FileUtils use on API 30+: the
 * collections MediaStore.Images.Media / Audio.Media / Video.Media (volumes "external" and
 * "external_primary", one volume here) and MediaStore.Downloads, each item as collection/_id.
 * Robolectric 4.18.1 registers its own FakeMediaProvider there (a final class over an in-memory
 * table): it lists every item in every collection, never looks at the files (SIZE and
 * DATE_MODIFIED stay empty after a write through openOutputStream) and has no call(), so
 * MediaStore.createDeleteRequest fails. This one works over a real folder, as the device does: an
 * item is a file under root (default Environment.getExternalStorageDirectory(), outside Android/);
 * Images, Audio and Video are the files of that MIME type anywhere below root, Downloads the files
 * below Download/. Rows are read from the files on each query. It does what those callers ask:
 * query with a projection of _id, mime_type, _display_name, _size, date_modified, selection
 * "column = ?" or none, sort "column [ASC|DESC]"; insert of a _display_name (new file in Pictures/,
 * Music/, Movies/ or Download/, or relative_path); update of _display_name (renames the file);
 * delete; getType; openFile in any mode, read as ParcelFileDescriptor.parseMode reads it ("w"
 * keeps the old length, "wt" truncates); call "create_delete_request" (MediaStore.createDeleteRequest),
 * whose PendingIntent starts an activity intent carrying the items: the test, acting as the user who
 * allows it, passes that intent to performDeleteRequest and then returns RESULT_OK.
 * Register in a test: Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)
 * (this replaces Robolectric's one); setRoot(folder) to serve another folder.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String ACTION_DELETE_REQUEST = "stubs.media.action.DELETE_REQUEST";

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};

    private File root;
    private final Map<Long, File> files = new HashMap<>();
    private final Map<File, Long> ids = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    public synchronized void setRoot(File folder) {
        root = folder;
        files.clear();
        ids.clear();
    }

    public synchronized File getRoot() {
        if (root == null) {
            root = Environment.getExternalStorageDirectory();
        }
        return root;
    }

    // Collections

    /** "image", "audio", "video" or "download" for a collection or item URI of this provider. */
    private static String collection(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 2 || !(s.get(0).equals("external") || s.get(0).equals("external_primary"))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String kind = s.get(1);
        int depth = kind.equals("downloads") ? 2 : 3;
        if ((kind.equals("images") || kind.equals("audio") || kind.equals("video")) && s.size() >= 3 && s.get(2).equals("media")
                || kind.equals("downloads")) {
            if (s.size() == depth || s.size() == depth + 1) {
                return kind.equals("images") ? "image" : kind.equals("downloads") ? "download" : kind;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == (collection(uri).equals("download") ? 3 : 4);
    }

    private static Uri collectionUri(Uri uri) {
        return isItem(uri) ? uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build() : uri;
    }

    private static String defaultFolder(String kind) {
        switch (kind) {
            case "image": return Environment.DIRECTORY_PICTURES;
            case "audio": return Environment.DIRECTORY_MUSIC;
            case "video": return Environment.DIRECTORY_MOVIES;
            default: return Environment.DIRECTORY_DOWNLOADS;
        }
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    private boolean belongs(File f, String kind) {
        if (kind.equals("download")) {
            return f.getPath().startsWith(new File(getRoot(), Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator);
        }
        return mimeType(f.getName()).startsWith(kind + "/");
    }

    private long idOf(File f) {
        Long id = ids.get(f);
        if (id == null) {
            id = nextId++;
            ids.put(f, id);
            files.put(id, f);
        }
        return id;
    }

    /** The files of the collection (or the one item) that uri names. */
    private List<File> items(Uri uri) {
        String kind = collection(uri);
        List<File> out = new ArrayList<>();
        if (isItem(uri)) {
            File f = files.get(ContentUris.parseId(uri));
            if (f != null && f.isFile() && belongs(f, kind)) {
                out.add(f);
            }
            return out;
        }
        walk(getRoot(), kind, out);
        return out;
    }

    private void walk(File dir, String kind, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory()) {
                // app-specific storage is not indexed on a device either
                if (!(dir.equals(getRoot()) && c.getName().equals("Android"))) {
                    walk(c, kind, out);
                }
            } else if (belongs(c, kind)) {
                out.add(c);
            }
        }
    }

    private Object value(File f, String column) {
        switch (column) {
            case MediaStore.MediaColumns._ID: return idOf(f);
            case MediaStore.MediaColumns.MIME_TYPE: return mimeType(f.getName());
            case MediaStore.MediaColumns.DISPLAY_NAME: return f.getName();
            case MediaStore.MediaColumns.SIZE: return f.length();
            case MediaStore.MediaColumns.DATE_MODIFIED: return f.lastModified() / 1000;
            default: throw new IllegalArgumentException("Invalid column " + column);
        }
    }

    /** The items of uri that match selection, which is null or "column = ?" with one argument. */
    private List<File> select(Uri uri, String selection, String[] args) {
        List<File> found = items(uri);
        if (selection == null || selection.trim().isEmpty()) {
            return found;
        }
        String[] parts = selection.split("=");
        if (parts.length != 2 || !parts[1].trim().equals("?") || args == null || args.length != 1) {
            throw new IllegalArgumentException("Unsupported selection " + selection);
        }
        String column = parts[0].trim();
        List<File> out = new ArrayList<>();
        for (File f : found) {
            if (String.valueOf(value(f, column)).equals(args[0])) {
                out.add(f);
            }
        }
        return out;
    }

    // ContentProvider

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        List<File> rows = select(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<File> byColumn = (a, b) -> {
                Object x = value(a, order[0]);
                Object y = value(b, order[0]);
                return x instanceof Long ? Long.compare((Long) x, (Long) y) : String.valueOf(x).compareTo(String.valueOf(y));
            };
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File f : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(f, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<File> item = isItem(uri) ? items(uri) : null;
        return item == null || item.isEmpty() ? null : mimeType(item.get(0).getName());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String kind = collection(uri);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (isItem(uri) || name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Insert needs a collection and a display name: " + uri);
        }
        String type = values.containsKey(MediaStore.MediaColumns.MIME_TYPE)
                ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : mimeType(name);
        if (!kind.equals("download") && !type.startsWith(kind + "/")) {
            throw new IllegalArgumentException("MIME type " + type + " cannot be inserted into " + uri);
        }
        String folder = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : defaultFolder(kind);
        File dir = new File(getRoot(), folder);
        File f = new File(dir, name);
        // like the device: a taken name gets " (1)", " (2)"... before the extension
        int dot = name.lastIndexOf('.');
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !f.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(collectionUri(uri), idOf(f));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int count = 0;
        for (File f : select(uri, selection, selectionArgs)) {
            if (name == null || name.equals(f.getName())) {
                continue;
            }
            File renamed = new File(f.getParentFile(), name);
            long id = idOf(f);
            if (!renamed.exists() && f.renameTo(renamed)) {
                ids.remove(f);
                ids.put(renamed, id);
                files.put(id, renamed);
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (File f : select(uri, selection, selectionArgs)) {
            if (f.delete()) {
                files.remove(ids.remove(f));
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> item = isItem(uri) ? items(uri) : null;
        if (item == null || item.isEmpty()) {
            throw new FileNotFoundException("No item at " + uri);
        }
        return ParcelFileDescriptor.open(item.get(0), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            return super.call(method, arg, extras);
        }
        Intent request = new Intent(ACTION_DELETE_REQUEST);
        request.setClipData(extras.getParcelable(MediaStore.EXTRA_CLIP_DATA));
        Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0, request,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /**
     * What the system does when the user allows a delete request: deletes the items the request's
     * intent carries. Returns how many were deleted.
     */
    public int performDeleteRequest(Intent request) {
        int count = 0;
        ClipData items = request.getClipData();
        for (int i = 0; items != null && i < items.getItemCount(); i++) {
            count += delete(items.getItemAt(i).getUri(), null, null);
        }
        return count;
    }
}

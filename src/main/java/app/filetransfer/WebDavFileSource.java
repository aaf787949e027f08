package app.filetransfer;

import android.text.TextUtils;
import android.util.Xml;

import app.controller.MainController;
import app.controller.SiteConnectionController;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A WebDAV variant of AbstractFileSource in which server-side copy, move and batch transfer hooks
 * are empty or answer false, so only listing, property, delete, rename, mkdir and stream
 * operations reach the server.
 */
public class WebDavFileSource extends AbstractFileSource {

    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FMWebDavFileSource");

    /**
     * Set only by the copy constructor; disconnect reads it to leave the native files client
     * registered when a copy goes away.
     */
    private boolean isCopy;

    /**
     * Connection behind the stream most recently opened by startDownload or startUpload; each of
     * those calls replaces it with a new one.
     */
    WebDavConnection request;

    /**
     * Starts disconnected; connect does no network work and only marks the source connected.
     */
    protected WebDavFileSource(OptionStore session, FileManagerMessages strings, FMDialogCallback handler, FMUserInterfaceCB ui, FMFilesParams params) {
        super(session, strings, handler, ui, params, 5L, false);
        this.isCopy = false;
    }

    /**
     * Shares the session, strings, user interface and params of the other source but takes its own
     * dialog handler, and is flagged as a copy so its disconnect does not unregister the shared
     * client.
     */
    protected WebDavFileSource(WebDavFileSource other, FMDialogCallback handler) {
        this(other.session, other.strings, handler, other.userInterface, (FMFilesParams) other.params);
        this.isCopy = true;
    }

    // Protected Methods

    @Override
    protected ArrayList<LMIFile> listDirectory(ArrayList<String> paths, int recursionDepth) {
        // Resolves the requested names against the current directory, reusing the cached listing
        // when that directory was the last one loaded by listFilesFrom.
        return collectFiles(this.currentDir, paths, recursionDepth);
    }

    @Override
    protected String getSeparator() {
        return "/";
    }

    @Override
    protected int getProtocolFlags() {
        return -1;
    }

    /**
     * Asks the server whether the path's resourcetype holds a collection element. checkProperty
     * records an error whenever the answer is no, because its parser check throws, so the error
     * code and message saved before the call are put back after it; a plain file therefore does
     * not leave a stale error behind.
     */
    @Override
    protected boolean isDirectory2(String path) {
        boolean result = false;
        try {
            int errorCode = this.getErrorCode();
            String errorMessage = this.getErrorMessage();
            result = checkProperty(path, "resourcetype", "collection");
            setError2(errorCode, errorMessage);
        } catch (Exception e) {
            setExceptionError(e);
        }
        return result;
    }

    /**
     * Builds the flat list of entries for a selection: each requested name is resolved against
     * path and looked up in the directory's entries, and a directory match is followed by its
     * whole subtree. Returns null when the user aborts at a missing entry.
     */
    protected ArrayList<LMIFile> collectFiles(String path, ArrayList<String> paths, int recursionDepth) {
        ArrayList<LMIFile> result = new ArrayList<LMIFile>();
        String child;
        boolean found;
        ArrayList<LMIFile> currentFiles;
        // pendingName is set by listFilesFrom, so a match means this.files already lists this
        // directory and no PROPFIND is needed; the copy keeps the removals below from touching the
        // cache.
        if (path.equals(pendingName)) {
            currentFiles = new ArrayList<LMIFile>();
            currentFiles.addAll(this.files);
        } else {
            currentFiles = listFilesRecursive(path, recursionDepth);
        }
        for (int idx = 0; idx < paths.size(); idx++) {
            found = false;
            child = resolvePathAgainst(path, paths.get(idx));
            for (int jdx = 0; jdx < currentFiles.size(); jdx++) {
                if (currentFiles.get(jdx).getFullPath().equals(child)) {
                    LMIFile file = currentFiles.get(jdx);
                    result.add(file);
                    if (file.isDirectory()) {
                        result.addAll(this.listFilesRecursive(child, recursionDepth));
                    }
                    // Removing the match shortens later searches and stops a name listed twice in
                    // paths from being added twice; the second occurrence then counts as missing.
                    currentFiles.remove(jdx);
                    found = true;
                    break;
                }
            }
            // Bit 4 of recursionDepth suppresses the missing-entry prompt. Otherwise the user is
            // asked with message 108; an answer of -1 aborts the whole operation, and any other
            // answer just skips that name.
            if (!found && ((recursionDepth & 4) == 0)) {
                if (this.handler.question(this.getDisplayPath(), this.strings.getString1(108, paths.get(idx)), 0, -6) == -1) {
                    abort();
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * Sends MKCOL. A 2xx status is success; with ignoreExists a 405, which a server returns when
     * the collection is already there, also counts as success. Any other status has already been
     * turned into an error message by sendRequest, which the log line reads.
     */
    @Override
    protected boolean createDirectory(String path, boolean ignoreExists) {
        try {
            int responseCode = sendRequest("MKCOL", path, null, true);
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            if ((responseCode == 405) && ignoreExists) {
                return true;
            }
            LOG.error("Cannot make new directory. (" + getErrorMessage() + ")", FileLogger.ZONE_N);
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot make new directory. (" + e.toString() + ")", FileLogger.ZONE_N);
        }
        return false;
    }

    /**
     * Opens a GET whose response body is returned as the read stream. Returns null with an error
     * message when the connection cannot be opened or throws.
     */
    @Override
    protected ContentStream startDownload(String path, long fromPos, FMTransferProgressInfo progressInfo) {
        InflatingInputStream istream = null;
        try {
            this.request = new WebDavConnection((FMFilesParams) this.params, this.strings);
            this.request.setMethod("GET");
            this.request.setRelativePath(path);
            this.request.setReadMode();
            // Empty Accept-Encoding and Translate F are added to every request this class sends,
            // so the body comes back as the raw file content.
            this.request.addHeader("Accept-Encoding", "");
            this.request.addHeader("Translate", "F");
            if (this.request.open()) {
                istream = request.getResponseReader();
            } else {
                this.setErrorMessage("Cannot access input stream.");
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot access input stream. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return istream;
    }

    /**
     * Opens a PUT whose request body is returned as the write stream, after checking the server's
     * free space. Returns null with an error recorded when space is short, the connection cannot
     * be opened, or anything throws.
     */
    @Override
    protected ByteSink startUpload(String path, long fileSize, long gmt, long timestamp, int fileEncoding, FMTransferProgressInfo progressInfo) {
        CompressedOutputStream ostream = null;
        try {
            this.request = new WebDavConnection((FMFilesParams) this.params, this.strings);
            // query the available quota; a failed query is ignored
            long available = Long.MAX_VALUE;
            try {
                available = getLongProperty("/", "quota-available-bytes");
            } catch (Exception e) {
                // A server without the quota property leaves available at Long.MAX_VALUE, so the
                // check below passes and the upload goes ahead; resetting clears the error the
                // failed lookup recorded.
                resetError();
            }
            // gmt carries the file's total size (FileTransfer passes it third); the quota value
            // was thrown away and Long.MAX_VALUE compared, so "not enough space" never came.
            if (available < gmt) {
                // Example: available 1000 and gmt 2000 throws here with message 11, the same text
                // a 507 status gives; the catch below records it and null is returned.
                throw new Exception(strings.getString(11));
            }
            this.request.setMethod("PUT");
            this.request.setRelativePath(path);
            this.request.setWriteMode();
            this.request.addHeader("Accept-Encoding", "");
            this.request.addHeader("Translate", "F");
            if (this.request.open()) {
                ostream = request.getRequestWriter();
            } else {
                this.setErrorMessage("Cannot access output stream.");
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot access output stream. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return ostream;
    }

    /**
     * Server-side copy is not implemented; canCopy and canMove answer false for every state.
     */
    @Override
    protected void copyFiles(String src, String dst, ArrayList<LMIFile> sfl, ArrayList<LMIFile> dfl, boolean isMove, boolean[] stopSignal, long fromUid, FMTransferProgressInfo progressInfo) {
    }

    @Override
    protected boolean canCopy(TransferState state) {
        return false;
    }

    @Override
    protected boolean canMove(TransferState state) {
        return false;
    }

    // Private Methods

    private int handleResponseCode(int responseCode, WebDavConnection request, boolean reportNotFound) {
        if ((responseCode >= 200 && responseCode < 300) || (responseCode == 404 && !reportNotFound)) {
            return 0;
        }
        int long_message_code = 145;
        switch(responseCode) {
            case 412:
                setError2(2, this.strings.getString(long_message_code));
                break;
            case 404:
                long_message_code = 119;
            case 401:
                setErrorMessage(this.strings.getString(long_message_code));
                break;
            case 507:
                setErrorMessage(this.strings.getString(11));
                break;
            case 403:
                setErrorMessage(this.strings.getString(long_message_code));
                break;
            case 405:
                setError2(2, this.strings.getString(long_message_code));
                break;
            default:
                LOG.warning("Unhandled response (status) code in FMWebDavFileSource: " + responseCode, FileLogger.ZONE_N);
                long_message_code = 114;
                setErrorMessage(this.strings.getString(long_message_code));
        }
        return responseCode;
    }

    /**
     * Deletes one entry after asking the user, returning true only when the DELETE finally
     * succeeds. The prompt is skipped when the handler already holds an answer for the flag, -3
     * for directories and -2 for files.
     */
    private boolean deleteOne(String path, OperationType type) {
        try {
            int attrib = getAttributes(path);
            // getAttributes answers from the cached listing, so the kind of entry comes from
            // this.files and not from the server.
            boolean isDir = ((attrib & 0x10) != 0) ? true : false;
            int flag = isDir ? -3 : -2;
            int long_message_code = isDir ? 163 : 177;
            int answer = this.handler.getAnswer(flag);
            // Integer.MAX_VALUE from getAnswer means no stored answer, so the user is asked; the
            // default offered is -3 in a multiple delete and -5 for a single one.
            if (answer == Integer.MAX_VALUE) {
                int defAnswer = type == OperationType.OperationTypeMultiple ? -3 : -5;
                answer = this.handler.question(this.getDisplayPath(), this.strings.getString1(long_message_code, FileUtils.getFullPath(path)), defAnswer, flag);
            }
            switch (answer) {
                case 1:
                case 3:
                    if (isDir) {
                        // Stores answer 1 for the file flag so files met after this directory is
                        // confirmed are not asked about again.
                        this.handler.putAnswer(-2, 1);
                    }
                    // ask how to go on after each failed delete
                    while (handleResponseCode(sendRequest("DELETE", path, null, false), null, true) != 0) {
                        answer = this.handler.getAnswer(-4);
                        if (answer == Integer.MAX_VALUE) {
                            answer = this.handler.question(this.getDisplayPath(), this.strings.getString1(35, FileUtils.getFullPath(path)) + "\r\n\r\n" + this.getErrorMessage(), -7, -4);
                        }
                        switch (answer) {
                        case 8:
                        case 9:
                            return false;
                        case 10:
                            break;
                        default:
                            this.abort();
                            return false;
                        }
                    }
                    return true;
                // 0 and 2 skip this entry without aborting; any other answer aborts the operation.
                case 0:
                case 2:
                    return false;
                default:
                    this.abort();
                    return false;
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot perform delete. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return false;
    }

    /**
     * Returns 0x10 for a directory and 0 for a file found in the cached listing by exact full
     * path, and -1 when the path is not cached.
     */
    private int getAttributes(String path) {
        int attributes = -1;
        try {
            for (LMIFile l : this.files) {
                if (l.getFullPath().equals(path)) {
                    attributes = 0;
                    if (l.isDirectory()) {
                        attributes |= 0x10;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot retrieve file attributes. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return attributes;
    }


    /**
     * Expands a directory depth-first into one flat list in which each directory is directly
     * followed by its subtree. A failed listing counts as empty.
     */
    private ArrayList<LMIFile> listFilesRecursive(String currentDir, int recursionDepth) {
        ArrayList<LMIFile> items = this.fetchFileList(recursionDepth, currentDir);
        if (items == null) {
            items = new ArrayList<LMIFile>();
        }
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).isDirectory()) {
                ArrayList<LMIFile> files = this.listFilesRecursive(items.get(index).getFullPath(), recursionDepth);
                // Children go right after their directory, and the index jumps past them because
                // the recursive call has already expanded them. Example: [A(dir), b] with A giving
                // [A/x, A/y]: both are inserted at 1, index becomes 0 + 2, then 3 after ++, which
                // is b.
                items.addAll(index + 1, files);
                index += files.size();
            }
        }
        return items;
    }

    /**
     * Reads a property and parses it as a long. An empty or absent value throws "Property not
     * found." and a non-numeric one throws NumberFormatException; both reach the caller.
     */
    private long getLongProperty(String path, String propertyName) throws Exception {
        String value = getStringProperty(path, propertyName);
        long lvalue = 0;
        if (!TextUtils.isEmpty(value)) {
            lvalue = Long.parseLong(value);
        } else {
            throw new Exception("Property not found.");
        }
        return lvalue;
    }

    /**
     * Sends a Depth 0 PROPFIND for one DAV: property and returns the first text inside it, or null
     * when the status is neither 200 nor 207, the property element is empty, or parsing fails (the
     * error is then recorded).
     */
    private String getStringProperty(String path, String propertyName) {
        String result = null;
        try {
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n"
                    + "<d:propfind xmlns:d=\"DAV:\">" + "\n"
                    + "   <d:prop>" + "\n"
                    + "       <d:" + propertyName + "/>" + "\n"
                    + "   </d:prop>" + "\n"
                    + "</d:propfind>" + "\n";
            WebDavConnection request = new WebDavConnection((FMFilesParams) this.params, this.strings);
            request.setMethod("PROPFIND");
            request.setRelativePath(path);
            request.setRequestBody(body);
            request.addHeader("Accept-Encoding", "");
            request.addHeader("Translate", "F");
            request.addHeader("Depth", "0");
            request.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");

            int responseCode = request.execute();
            if (responseCode == 200 || responseCode == 207) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(request.getResponseStream(), "UTF-8");
                parser.nextTag();
                // A 207 reply is walked through multistatus, response, any href elements,
                // propstat, any status elements and prop before reaching the property; a 200 reply
                // is expected to start with the property element itself. Passing null as namespace
                // to require accepts the element in any namespace.
                if (responseCode == 207) {
                    parser.require(XmlPullParser.START_TAG, null, "multistatus");
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "response");
                    parser.nextTag();
                    while (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("href")) {
                        // Steps through the text of the skipped element to its END_TAG; nextTag
                        // then lands on the following start tag.
                        do {
                            parser.next();
                        } while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT));
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.START_TAG, null, "propstat");
                    parser.nextTag();
                    while (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("status")) {
                        do {
                            parser.next();
                        } while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT));
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.START_TAG, null, "prop");
                    parser.nextTag();
                }
                parser.require(XmlPullParser.START_TAG, null, propertyName);
                while (true) {
                    // Stops at the property's own end tag, which an empty element reaches at once,
                    // and otherwise takes the first TEXT event found.
                    boolean finished = (parser.next() == XmlPullParser.END_TAG) || (parser.getEventType() == XmlPullParser.END_DOCUMENT);
                    if (finished) {
                        break;
                    } else {
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            result = parser.getText();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot retrieve property (\"" + propertyName + "\") value. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return result;
    }

    /**
     * Sends the same Depth 0 PROPFIND as getStringProperty but returns true only when the first
     * child element of the property is named propertyValue. A different or missing child makes
     * require throw, which is caught, recorded as an error and answered with false.
     */
    private boolean checkProperty(String path, String propertyName, String propertyValue) {
        boolean result = false;
        try {
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n"
                    + "<d:propfind xmlns:d=\"DAV:\">" + "\n"
                    + "   <d:prop>" + "\n"
                    + "       <d:" + propertyName + "/>" + "\n"
                    + "   </d:prop>" + "\n"
                    + "</d:propfind>" + "\n";
            WebDavConnection request = new WebDavConnection((FMFilesParams) this.params, this.strings);
            request.setMethod("PROPFIND");
            request.setRelativePath(path);
            request.setRequestBody(body);
            request.addHeader("Accept-Encoding", "");
            request.addHeader("Translate", "F");
            request.addHeader("Depth", "0");
            request.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");

            int responseCode = request.execute();
            if (responseCode == 200 || responseCode == 207) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(request.getResponseStream(), "UTF-8");
                parser.nextTag();
                if (responseCode == 207) {
                    parser.require(XmlPullParser.START_TAG, null, "multistatus");
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "response");
                    parser.nextTag();
                    while (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("href")) {
                        do {
                            parser.next();
                        } while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT));
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.START_TAG, null, "propstat");
                    parser.nextTag();
                    while (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("status")) {
                        do {
                            parser.next();
                        } while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT));
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.START_TAG, null, "prop");
                    parser.nextTag();
                }
                parser.require(XmlPullParser.START_TAG, null, propertyName);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, propertyValue);
                result = true;
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot retrieve property (\"" + propertyName + "\") value. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return result;
    }

    /**
     * Reads every response element of a multistatus body into out and skips any other child. On
     * return the parser sits on the multistatus end tag.
     */
    private void parseMultiStatus(XmlPullParser parser, String basePath, ArrayList<LMIFile> out) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "multistatus");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("response")) {
                parseResponse(parser, basePath, out);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads one response: the href gives the entry's path relative to basePath, and each following
     * propstat adds entries for that path. An href outside basePath leaves path null and one equal
     * to basePath leaves it empty; either way its propstat is skipped, which for a Depth 1 listing
     * drops the listed collection's own entry.
     */
    private void parseResponse(XmlPullParser parser, String basePath, ArrayList<LMIFile> out) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "response");
        String path = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("href")) {
                parser.require(XmlPullParser.START_TAG, null, "href");
                String href = readText(parser);
                // Drops only a whole default HTTPS port, so the hrefs of a server on a port such
                // as 44321 keep it.
                href = href.replace(":443/", "/");
                if (href.startsWith(basePath)) {
                    path = href.substring(basePath.length());
                }
                parser.require(XmlPullParser.END_TAG, null, "href");
            } else if (name.equals("propstat") && (!TextUtils.isEmpty(path))) {
                parsePropStat(parser, out, path);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads one propstat; a prop is parsed only when the status read before it in the same
     * propstat ends with 200 OK, so blocks reporting missing properties add no entry.
     */
    private void parsePropStat(XmlPullParser parser, ArrayList<LMIFile> out, String path) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "propstat");
        String status = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("status")) {
                parser.require(XmlPullParser.START_TAG, null, "status");
                status = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, "status");
            } else if (name.equals("prop") && (status.toUpperCase().endsWith("200 OK"))) {
                parseFileProperties(parser, out, path);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads size, modification time and collection type from one prop element and appends one
     * LMIFile built from them, with path used as both name and path. Properties that are absent or
     * fail to parse stay at false and 0.
     */
    private void parseFileProperties(XmlPullParser parser, ArrayList<LMIFile> out, String path) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "prop");
        boolean isDir = false;
        long size = 0;
        long timestamp = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("getlastmodified")) {
                parser.require(XmlPullParser.START_TAG, null, "getlastmodified");
                String modifiedTime = readText(parser);
                // Two date patterns are tried in turn; when both fail the failures are only logged
                // and timestamp stays 0.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    Date date = format.parse(modifiedTime);
                    timestamp = date.getTime();
                } catch (Exception e) {
                    LOG.debug(e.toString(), FileLogger.VERBOSE);
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                        Date date = format.parse(modifiedTime);
                        timestamp = date.getTime();
                    } catch (Exception e1) {
                        LOG.debug(e1.toString(), FileLogger.VERBOSE);
                    }
                }
                parser.require(XmlPullParser.END_TAG, null, "getlastmodified");
            } else if (name.equals("getcontentlength")) {
                parser.require(XmlPullParser.START_TAG, null, "getcontentlength");
                String fileSize = readText(parser);
                try {
                    size = Long.parseLong(fileSize);
                } catch (Exception e) { }
                parser.require(XmlPullParser.END_TAG, null, "getcontentlength");
            } else if (name.equals("resourcetype")) {
                parser.require(XmlPullParser.START_TAG, null, "resourcetype");
                // An empty resourcetype moves straight to its end tag; when a collection child is
                // there, isDir is set and the parser is stepped past its end tag. A missing
                // collection makes require throw, which is caught, leaving the parser where the
                // end-tag check expects it.
                parser.next();
                try {
                    parser.require(XmlPullParser.START_TAG, null, "collection");
                    isDir = true;
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, null, "collection");
                    parser.next();
                } catch (Exception e) { }
                parser.require(XmlPullParser.END_TAG, null, "resourcetype");
            } else {
                skipElement(parser);
            }
        }
        int type = isDir ? 23 : 24;
        LMIFile item = new LMIFile(type, path, path, "", AbstractFileSource.getFileExtension(path), size, timestamp, false, 0, 0, "", getDisplayPath(), 0, "", "", 0);
        out.add(item);
    }

    /**
     * Sends a MOVE to dst, given as a path below the configured WebDAV URL, and returns the raw
     * status. Without overwrite the Overwrite F header makes the server refuse an existing target,
     * which renameEntry sees as 412.
     */
    private int moveResource(String src, String dst, boolean overwrite) throws IOException {
        WebDavConnection request = new WebDavConnection((FMFilesParams) this.params, this.strings);
        request.setMethod("MOVE");
        request.setRelativePath(src);
        request.addHeader("Accept-Encoding", "");
        request.addHeader("Translate", "F");
        request.addHeader("Destination", ((FMFilesParams) this.params).getWebDavURL() + dst);
        if (!overwrite) {
            request.addHeader("Overwrite", "F");
        }
        return request.execute();
    }

    /**
     * Sends a body-less request and returns its status. When out is given, a non-null response
     * body is appended to it; when handleResult is set, the status is also turned into an error
     * message with 404 counted as a failure.
     */
    private int sendRequest(String method, String name, ArrayList<String> out, boolean handleResult) throws IOException {
        WebDavConnection request = new WebDavConnection((FMFilesParams) this.params, this.strings);
        request.setMethod(method);
        request.setRelativePath(name);
        request.addHeader("Accept-Encoding", "");
        request.addHeader("Translate", "F");
        int responseCode = request.execute();
        if (out != null) {
            String body = request.getResponseBody();
            if (body != null) {
                out.add(body);
            }
        }
        if (handleResult) {
            handleResponseCode(responseCode, request, true);
        }
        return responseCode;
    }

    /**
     * Returns the element's text, or "" when it has none. Either way the parser ends on the
     * element's end tag, which the callers then check with require.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and everything inside it by counting nesting. Example for
     * <a><b/></a>: start at a gives 1, b start gives 2, b end gives 1, a end gives 0, so the
     * parser stops on a's end tag and the caller's next call moves beyond it.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    protected void writeBatch(ArrayList<LMIFile> files, AbstractFileSource current, int firstIndex, int lastIndex, SyncThread background, FMTransferProgressInfo progressInfo) {
    }

    @Override
    protected void beginCommand() {
    }

    @Override
    protected void performTransfer(TransferState state, boolean shouldCancel, FMUserInterfaceCB progressInfo, long encoding) {
    }

    @Override
    protected boolean hasMore() {
        return false;
    }

    /**
     * Does its work only once per connection, since the connected flag is cleared first. Only a
     * source not made by the copy constructor removes the native files client, and only when the
     * main controller has a native controller.
     */
    @Override
    protected void disconnect() {
        if (isConnected()) {
            setConnected(false);
        } else {
            return;
        }

        if (!isCopy) {
            SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
            if (controller != null) {
                long nativeController = controller.getNativeController(false);
                if (nativeController != 0) {
                    MainController.getIgnitionLib().removeFilesClient(nativeController, params.getAllParamsAsHashMap());
                }
            }
        }
    }

    @Override
    protected boolean isSameHost() {
        return false;
    }

    /**
     * Loads the listing of fn and, when it succeeds, makes fn the current directory and caches the
     * result in files and pendingName for collectFiles and getAttributes. An empty fn sets the
     * current directory without a request, and a failed listing leaves all state unchanged; both
     * return null.
     */
    @Override
    protected ArrayList<LMIFile> listFilesFrom(String fn, int deep) {
        if (TextUtils.isEmpty(fn)) {
            currentDir = fn;
            return null;
        }
        ArrayList<LMIFile> files = this.fetchFileList(deep, fn);
        if (files != null) {
            currentDir = fn;
            this.files = files;
            this.pendingName = fn;
            return files;
        }
        return null;
    }

    @Override
    protected void receiveBatch(ArrayList<LMIFile> files, int firstIndex, int lastIndex, boolean copy, SyncThread bgThread) {
    }

    @Override
    protected int getListFlags() {
        return 0;
    }

    @Override
    protected void cancelPending() {
    }

    /**
     * Sets the current and display paths to the site's friendly name; the server is first
     * contacted by later requests.
     */
    @Override
    protected boolean connect() {
        this.currentPath = this.displayPath =  ((FMFilesParams) this.params).getFriendlyName();
        setConnected(true);
        return true;
    }

    /**
     * Unlike deleteOne, this sends the DELETE without asking, and a 404 counts as success, so
     * removing an entry that is already gone returns true.
     */
    @Override
    protected boolean deleteEntry(String path) {
        try {
            int responseCode = sendRequest("DELETE", path, null, false);
            return (handleResponseCode(responseCode, null, false) == 0);
        } catch (Exception e) {
            setExceptionError(e);
        }
        return false;
    }

    @Override
    protected boolean isConnected2() {
        return false;
    }

    @Override
    protected ArrayList<LMIDrive> listDrives(boolean fromBackground) {
        ArrayList<LMIDrive> driveList = new ArrayList<LMIDrive>();
        // The server is shown as a single drive whose root path is "/".
        driveList.add(new LMIDrive(3, 0, "root", "/", 0, 0, 0));
        return driveList;
    }

    /**
     * Deletes the entries in order and stops at the first one that fails or is skipped; with more
     * than one entry the prompts offer the multiple-delete default.
     */
    @Override
    protected boolean deleteAll(String[] files) {
        boolean ret = true;
        OperationType type = files.length > 1 ? OperationType.OperationTypeMultiple : OperationType.OperationTypeSingle;
        for (int idx = 0; idx < files.length && ret; idx++) {
            ret = deleteOne(files[idx], type);
        }
        return ret;
    }

    @Override
    protected ArrayList<LMIFile> getFilesAt(int recursive) {
        return this.fetchFileList(recursive, this.currentDir);
    }

    /**
     * Renames with a MOVE that first refuses to overwrite. When the target exists (412) the user
     * is asked with message 59, and only answer 6 repeats the MOVE with overwrite; any other
     * answer returns false without setting an error. The final status is turned into an error
     * message and success means 2xx.
     */
    @Override
    protected boolean renameEntry(String oldName, String newName) {
        boolean ret = false;
        try {
            // first try without overwrite
            int response = this.moveResource(oldName, newName, false);
            if (response == 412) {
                if (this.handler.question(this.getDisplayPath(), this.strings.getString1(59, newName), -12, -5) == 6) {
                    response = this.moveResource(oldName, newName, true);
                } else {
                    return false;
                }
            }
            handleResponseCode(response, null, true);
            ret = (response >= 200 && response < 300);
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot perform rename. (" + e.toString() + ")", FileLogger.ZONE_N);
        }
        return ret;
    }

    @Override
    protected void executeTransfer(TransferState transfer, FMUserInterfaceCB progressInfo, long offset, long size) {
    }

    /**
     * Reads getcontentlength with a Depth 0 PROPFIND; any failure records an error and returns 0.
     */
    @Override
    protected long getFileSize(String path) {
        long length = 0;
        try {
            length = this.getLongProperty(path, "getcontentlength");
        } catch (Exception e) {
            setExceptionError(e);
        }
        return length;
    }

    /**
     * Reads getlastmodified: an all-digit value is taken as the timestamp number itself, anything
     * else is parsed as an English HTTP date. A missing value or a parse failure leaves 0 with an
     * error recorded.
     */
    @Override
    protected long getModifiedTime(String path) {
        long timestamp = 0;
        try {
            String rawDate = getStringProperty(path, "getlastmodified");
            if (rawDate != null) {
                if (rawDate.matches("[0-9]+")) {
                    timestamp = Long.parseLong(rawDate);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    Date date = format.parse(rawDate);
                    timestamp = date.getTime();
                }
            } else {
                this.setErrorMessage("Cannot determine modification date of " + path);
            }
        } catch (Exception e) {
            setExceptionError(e);
        }
        return timestamp;
    }

    /**
     * Lists one directory level with a Depth 1 PROPFIND for the modification time, length and
     * resource type, and returns the parsed entries, or null when the status is neither 200 nor
     * 207 or anything throws. The Depth header is 1 whatever deep is, so deeper levels only come
     * from listFilesRecursive.
     */
    protected ArrayList<LMIFile> fetchFileList(int deep, String sourcePath) {
        ArrayList<LMIFile> out = null;
        try {
            WebDavConnection request = new WebDavConnection((FMFilesParams) this.params, this.strings);
            request.setMethod("PROPFIND");
            request.setRelativePath(sourcePath);
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n"
                    + "<d:propfind xmlns:d=\"DAV:\">" + "\n"
                    + "   <d:prop>" + "\n"
                    + "       <d:getlastmodified/>" + "\n"
                    + "       <d:getcontentlength/>" + "\n"
                    + "       <d:resourcetype/>" + "\n"
                    + "   </d:prop>" + "\n"
                    + "</d:propfind>" + "\n";
            request.setRequestBody(body);
            request.addHeader("Accept-Encoding", "");
            request.addHeader("Translate", "F");
            request.addHeader("Depth", "1");
            request.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
            request.setContentType("GetFileList");
            int responseCode = request.execute();
            if (responseCode == 200 || responseCode == 207) {
                ArrayList<LMIFile> parsed = new ArrayList<LMIFile>();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(request.getResponseStream(), "UTF-8");
                parser.nextTag();
                // Hrefs in the reply are matched against the request's full URL with a trailing
                // separator, so each entry's path becomes its name relative to the listed
                // directory.
                String basePath = FileUtils.ensureSuffix(request.getFullUrl(), getSeparator());
                parseMultiStatus(parser, basePath, parsed);
                for (LMIFile item : parsed) {
                    // Each entry's path is rewritten to the requested directory plus its name, and
                    // its source path to the full URL form; collectFiles and getAttributes match
                    // on these paths.
                    item.setPath(FileUtils.ensureSuffix(sourcePath, getSeparator()) + item.getName());
                    item.setSourcePath(basePath + item.getName());
                }
                out = parsed;
            }
        } catch (Exception e) {
            setExceptionError(e);
            LOG.error("Cannot update file list. Retrieving file list failed. (" + e.toString() + ")", FileLogger.VERBOSE);
        }
        return out;
    }

}

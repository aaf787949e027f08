package stubs.webdav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the "Files" cloud: the WebDAV server that app.filetransfer.WebDavFileSource and
 * WebDavConnection reach at the URL that registerNewFilesClient hands over (FMFilesParams
 * WebDavURL / ClientId / ClientAccessToken). A loopback HTTP server over a real folder, doing the
 * verbs and headers that client sends: PROPFIND (Depth 0 and 1; getlastmodified,
 * getcontentlength, resourcetype, quota-available-bytes, quota-used-bytes), GET, PUT (chunked),
 * MKCOL, DELETE and MOVE (Destination as a full URL, Overwrite F). Every request must carry Basic
 * credentials (okhttp3.Credentials.basic(clientId, token)) that the server accepts; others get 401.
 * Answers in the shape the client parses: hrefs are full URLs built on the request URL as the
 * client wrote it (not percent-encoded, a collection's children without a trailing slash), and in
 * each propstat the status comes before the prop. Uploads count against a quota (setQuota;
 * quota-available-bytes is the quota less what the folder holds; a PUT beyond it gets 507).
 * Start: new WebDavServer(folder, ShadowIgnitionAPIEntry::isFilesClient).start(), then
 * System.setProperty("stubs.webdav.url", server.url()) before the Files login (or a fixed client
 * id and token with the other constructor); stop() at the end.
 * Under Robolectric the client's GET and PUT go through the JDK's HttpURLConnection, which cannot
 * read a download opened the way WebDavConnection.open() opens it: call
 * OkHttpUrlConnection.install() first (it stands in for Android's own HttpURLConnection).
 */
public final class WebDavServer {

    /** The path the server answers under (as in the account stand-in's default WebDAV URL). */
    public static final String CONTEXT = "/files";

    private static final String DAV = "DAV:";
    /** rfc1123-date as HTTP writes it (two-digit day, GMT). */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final String[] ALL_PROPS = {"resourcetype", "getcontentlength", "getlastmodified",
            "quota-available-bytes", "quota-used-bytes"};

    private final Path root;
    private final BiPredicate<String, String> credentials;
    private volatile long quota = 1L << 30;
    private HttpServer server;
    private ExecutorService executor;
    private Path uploads;

    /** Accepts only this client id and token. */
    public WebDavServer(Path root, String user, String token) {
        this(root, (u, t) -> u.equals(user) && t.equals(token));
    }

    /**
     * Accepts the client ids and tokens that credentials accepts, e.g. the ones the account
     * stand-in handed out (ShadowIgnitionAPIEntry::isFilesClient).
     */
    public WebDavServer(Path root, BiPredicate<String, String> credentials) {
        this.root = root.toAbsolutePath().normalize();
        this.credentials = credentials;
    }

    /** Starts on a free port. */
    public WebDavServer start() throws IOException {
        return start(0);
    }

    public WebDavServer start(int port) throws IOException {
        Files.createDirectories(root);
        // PUT bodies are received outside the served folder, so a half-done upload is never listed.
        uploads = Files.createTempDirectory("webdav-put");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webdav-stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, this::handle);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            try {
                deleteTree(uploads);
            } catch (IOException e) {
                // only the empty upload folder in the temp directory stays behind
            }
            server = null;
        }
    }

    /** The WebDAV base URL, without a trailing slash: the client appends paths that start with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    public Path root() {
        return root;
    }

    /** Total bytes the account may store; quota-available-bytes is this minus what the folder holds. */
    public void setQuota(long bytes) {
        quota = bytes;
    }

    // Requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                drain(ex);
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Files\"");
                send(ex, 401, null);
                return;
            }
            String rel = ex.getRequestURI().getPath().substring(CONTEXT.length());
            Path target = resolve(rel);
            if (target == null) {
                drain(ex);
                send(ex, 403, null);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PROPFIND": propfind(ex, target); break;
                case "GET": get(ex, target); break;
                case "PUT": put(ex, target); break;
                case "MKCOL": mkcol(ex, target); break;
                case "DELETE": delete(ex, target); break;
                case "MOVE": move(ex, target); break;
                default:
                    drain(ex);
                    send(ex, 501, null);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, null);
            } catch (IOException headersAlreadySent) {
                // the exchange is closed below; the client sees the broken response
            }
        } finally {
            ex.close();
        }
    }

    private void propfind(HttpExchange ex, Path target) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!Files.exists(target)) {
            send(ex, 404, null);
            return;
        }
        String depth = ex.getRequestHeaders().getFirst("Depth");
        if (!"0".equals(depth) && !"1".equals(depth)) {
            // finite depth only, as many servers do (RFC 4918 9.1, propfind-finite-depth)
            send(ex, 403, null);
            return;
        }
        List<String[]> wanted = requestedProps(body);
        List<Path> resources = new ArrayList<>();
        resources.add(target);
        if ("1".equals(depth) && Files.isDirectory(target)) {
            try (Stream<Path> children = Files.list(target)) {
                children.sorted(Comparator.comparing(p -> p.getFileName().toString())).forEach(resources::add);
            }
        }
        long used = usedBytes();
        // hrefs are full URLs built on the request URL as the client wrote it (Host and path)
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
        for (Path p : resources) {
            StringBuilder found = new StringBuilder();
            StringBuilder missing = new StringBuilder();
            for (String[] prop : wanted) {
                String value = DAV.equals(prop[0]) ? propValue(p, prop[1], used) : null;
                if (value != null) {
                    found.append("<d:").append(prop[1]).append('>').append(value).append("</d:").append(prop[1]).append('>');
                } else if (DAV.equals(prop[0])) {
                    missing.append("<d:").append(prop[1]).append("/>");
                } else {
                    missing.append("<x:").append(prop[1]).append(" xmlns:x=\"").append(escape(prop[0])).append("\"/>");
                }
            }
            String href = p.equals(target) ? self : (self.endsWith("/") ? self : self + "/") + p.getFileName();
            xml.append("<d:response><d:href>").append(escape(href)).append("</d:href>");
            // The client reads the status before the prop of each propstat.
            if (found.length() > 0) {
                xml.append("<d:propstat><d:status>HTTP/1.1 200 OK</d:status><d:prop>").append(found).append("</d:prop></d:propstat>");
            }
            if (missing.length() > 0) {
                xml.append("<d:propstat><d:status>HTTP/1.1 404 Not Found</d:status><d:prop>").append(missing).append("</d:prop></d:propstat>");
            }
            xml.append("</d:response>");
        }
        xml.append("</d:multistatus>");
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=\"utf-8\"");
        send(ex, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void get(HttpExchange ex, Path target) throws IOException {
        drain(ex);
        if (!Files.exists(target)) {
            send(ex, 404, null);
        } else if (Files.isDirectory(target)) {
            send(ex, 405, null);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, Files.size(target));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(target, out);
            }
        }
    }

    private void put(HttpExchange ex, Path target) throws IOException {
        if (Files.isDirectory(target) || !Files.isDirectory(target.getParent())) {
            drain(ex);
            send(ex, Files.isDirectory(target) ? 405 : 409, null);
            return;
        }
        Path tmp = Files.createTempFile(uploads, "put", ".tmp");
        try {
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            boolean existed = Files.exists(target);
            long others = usedBytes() - (existed ? Files.size(target) : 0);
            if (others + Files.size(tmp) > quota) {
                send(ex, 507, null);
                return;
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            // 201 for a new file, 200 for a replaced one: the client takes only these two.
            send(ex, existed ? 200 : 201, null);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private void mkcol(HttpExchange ex, Path target) throws IOException {
        drain(ex);
        if (Files.exists(target)) {
            send(ex, 405, null);
        } else if (!Files.isDirectory(target.getParent())) {
            send(ex, 409, null);
        } else {
            Files.createDirectory(target);
            send(ex, 201, null);
        }
    }

    private void delete(HttpExchange ex, Path target) throws IOException {
        drain(ex);
        if (target.equals(root)) {
            send(ex, 403, null);
        } else if (!Files.exists(target)) {
            send(ex, 404, null);
        } else {
            deleteTree(target);
            send(ex, 204, null);
        }
    }

    private void move(HttpExchange ex, Path target) throws IOException {
        drain(ex);
        String destination = ex.getRequestHeaders().getFirst("Destination");
        if (destination == null) {
            send(ex, 400, null);
            return;
        }
        int scheme = destination.indexOf("://");
        if (scheme >= 0) {
            int slash = destination.indexOf('/', scheme + 3);
            destination = slash < 0 ? "" : destination.substring(slash);
        }
        if (!destination.startsWith(CONTEXT)) {
            send(ex, 502, null);
            return;
        }
        Path dest = resolve(decode(destination.substring(CONTEXT.length())));
        if (!Files.exists(target)) {
            send(ex, 404, null);
        } else if (dest == null || target.equals(root) || dest.equals(root) || dest.equals(target)) {
            send(ex, 403, null);
        } else if (!Files.isDirectory(dest.getParent())) {
            send(ex, 409, null);
        } else {
            boolean existed = Files.exists(dest);
            if (existed && "F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite"))) {
                send(ex, 412, null);
                return;
            }
            if (existed) {
                deleteTree(dest);
            }
            Files.move(target, dest);
            send(ex, existed ? 204 : 201, null);
        }
    }

    // Helpers

    /** The file under root for a request path; null when it would leave the folder. */
    private Path resolve(String rel) {
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) ? p : null;
    }

    /** Basic credentials as okhttp3.Credentials.basic(clientId, token) writes them. */
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        return colon >= 0 && credentials.test(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /** (namespace, local name) of each property asked for; all live properties for allprop or no body. */
    private static List<String[]> requestedProps(byte[] body) throws Exception {
        List<String[]> props = new ArrayList<>();
        NodeList prop = null;
        if (body.length > 0) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            prop = doc.getElementsByTagNameNS(DAV, "prop");
        }
        if (prop == null || prop.getLength() == 0) {
            for (String name : ALL_PROPS) {
                props.add(new String[]{DAV, name});
            }
            return props;
        }
        for (Node n = prop.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                props.add(new String[]{String.valueOf(n.getNamespaceURI()), n.getLocalName()});
            }
        }
        return props;
    }

    /** The XML content of a live property, or null when the resource has none. */
    private String propValue(Path p, String name, long used) throws IOException {
        boolean dir = Files.isDirectory(p);
        switch (name) {
            case "resourcetype":
                return dir ? "<d:collection/>" : "";
            case "getcontentlength":
                return dir ? null : String.valueOf(Files.size(p));
            case "getlastmodified":
                return HTTP_DATE.format(Files.getLastModifiedTime(p).toInstant());
            case "quota-available-bytes":
                return dir ? String.valueOf(Math.max(0, quota - used)) : null;
            case "quota-used-bytes":
                return dir ? String.valueOf(used) : null;
            default:
                return null;
        }
    }

    private long usedBytes() throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            return all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void drain(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (p == null || !Files.exists(p)) {
            return;
        }
        List<Path> all;
        try (Stream<Path> walk = Files.walk(p)) {
            all = walk.sorted(Comparator.reverseOrder()).collect(java.util.stream.Collectors.toList());
        }
        for (Path q : all) {
            Files.delete(q);
        }
    }
}

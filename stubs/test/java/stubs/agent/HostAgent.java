package stubs.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

/**
 * Stands in for the host agent that runs on each remote computer: one loopback server
 * (127.0.0.1, port 0 or the system property stubs.agent.port) for the computers of an account.
 * The session key that host login hands over (FM/RC parameter SessionID) names the host; each
 * host id gets its own Computer from the factory. The client always speaks first; the first line
 * picks the service:
 * <ul>
 * <li>"FILETRANSFER": the file protocol of app.filetransfer.RemoteFileSource (FileSession);</li>
 * <li>"REMCTRL": the remote-control protocol of SenderConnection/ReceiverConnection (RcSession);</li>
 * <li>"GET /host/&lt;id&gt;/screen.png": the screenshot the management dashboard loads with the
 * session cookie (BGAPresenter; base URL and cookie are what nGetSessionInfo returns).</li>
 * </ul>
 * The computer-management API that the native nBGACall reaches is {@link #bgaCall(long, String, List)}.
 * The IgnitionRAEntry shadow opens a plain socket to {@link #getHost()}:{@link #getPort()} for the
 * HOST/PORT that host login hands over; the client's streams then carry these bytes unchanged.
 * One thread per connection, at most MAX_CONNECTIONS at a time (more wait for a free one).
 */
public final class HostAgent {

    public static final String PORT_PROPERTY = "stubs.agent.port";
    static final int MAX_CONNECTIONS = 16;

    private final ToLongFunction<String> sessionHost;
    private final LongFunction<Computer> factory;
    private final Map<Long, Computer> computers = new ConcurrentHashMap<>();
    private final String cookie;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<RcSession> rcSessions = new CopyOnWriteArrayList<>();
    private volatile String sessionKey;
    private ServerSocket server;
    private boolean publishedPort;
    private ExecutorService connections;
    ScheduledExecutorService scheduler;

    /**
     * @param sessionHost the host id a session key belongs to, or -1 when the key is not valid
     * @param factory     makes the Computer of a host id the first time it is needed
     */
    public HostAgent(ToLongFunction<String> sessionHost, LongFunction<Computer> factory) {
        this.sessionHost = sessionHost;
        this.factory = factory;
        byte[] r = new byte[12];
        new SecureRandom().nextBytes(r);
        StringBuilder b = new StringBuilder("AgentSession=");
        for (byte x : r) {
            b.append(String.format("%02x", x & 0xFF));
        }
        this.cookie = b.toString();
    }

    /** An agent for one computer (host id 0) that accepts any session key (see setSessionKey). */
    public HostAgent(Computer computer) {
        this(key -> 0L, id -> computer);
    }

    /** The computer of a host id. */
    public Computer computer(long hostId) {
        return computers.computeIfAbsent(hostId, factory::apply);
    }

    /**
     * Listens on 127.0.0.1: on the port in stubs.agent.port, else on a free one, which it then
     * puts in stubs.agent.port (where host login reads the agent's address) until stop.
     */
    public synchronized HostAgent start() throws IOException {
        if (server != null) {
            return this;
        }
        server = new ServerSocket(Integer.getInteger(PORT_PROPERTY, 0), 50, InetAddress.getLoopbackAddress());
        if (System.getProperty(PORT_PROPERTY) == null) {
            System.setProperty(PORT_PROPERTY, String.valueOf(server.getLocalPort()));
            publishedPort = true;
        }
        connections = Executors.newFixedThreadPool(MAX_CONNECTIONS, r -> daemon(r, "agent-connection"));
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "agent-heartbeat"));
        final ServerSocket s = server;
        daemon(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    open.add(c);
                    connections.execute(() -> serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "agent-accept-" + s.getLocalPort()).start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException e) {
            // nothing more to do
        }
        for (Socket c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
        connections.shutdownNow();
        scheduler.shutdownNow();
        server = null;
        if (publishedPort) {
            System.clearProperty(PORT_PROPERTY);
            publishedPort = false;
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** Only this session key is accepted (FILETRANSFER and REMCTRL); null: what sessionHost accepts. */
    public HostAgent setSessionKey(String key) {
        sessionKey = key;
        return this;
    }

    /** The computer a session key opens, or null when the key is not valid. */
    Computer forSession(String key) {
        if (sessionKey != null && !sessionKey.equals(key)) {
            return null;
        }
        long id = sessionHost.applyAsLong(key);
        return id < 0 ? null : computer(id);
    }

    // ---- computer management ----------------------------------------------------------------

    /**
     * The answer of the computer-management API to a path as IgnitionLib.bgaCall builds it, the
     * way nBGACall gives it: the status (0 = success) as the return value and the JSON text added
     * to ret. The sessionID of nBGACall(connID, requestID, sessionID, an, timeout, ret) is the
     * host id (BgaInteractor passes the presenter's host id).
     */
    public long bgaCall(long hostId, String path, List<String> ret) {
        String[] out = new String[1];
        int status = new CompMan(computer(hostId)).call(path, out);
        if (status == 0) {
            ret.add(out[0]);
        }
        return status;
    }

    /** The JSON answer of a successful call, or null when the call failed. */
    public String bgaCall(long hostId, String path) {
        String[] out = new String[1];
        return new CompMan(computer(hostId)).call(path, out) == 0 ? out[0] : null;
    }

    /** Entry 0 of the session info (nGetSessionInfo): the base URL of the host's screen.png. */
    public String webBaseUrl(long hostId) {
        return "http://" + getHost() + ":" + getPort() + "/host/" + hostId + "/";
    }

    /** Entry 1 of the session info: the cookie the screenshot request must carry. */
    public String webCookie() {
        return cookie;
    }

    // ---- remote-control triggers ------------------------------------------------------------

    /** Warns every remote-control session that it is ending for idleness in the given seconds. */
    public void idleImminent(int seconds) throws IOException {
        for (RcSession s : rcSessions) {
            s.sendIdleImminent(seconds);
        }
    }

    /** Shows a message box with one button (its result code and label) in every session. */
    public void messageBox(int id, String text, int code, String label) throws IOException {
        for (RcSession s : rcSessions) {
            s.sendMessageBox(id, text, code, label);
        }
    }

    /** Ends every remote-control session for idleness. */
    public void idleTimeout() throws IOException {
        for (RcSession s : rcSessions) {
            s.sendIdleTimeout();
        }
    }

    /** Pauses the remote-control sessions; a client resumes with control packet 2. */
    public void pauseSessions() throws IOException {
        for (RcSession s : rcSessions) {
            s.sendPaused();
        }
    }

    public int remoteControlSessions() {
        return rcSessions.size();
    }

    void sessionStarted(RcSession s) {
        rcSessions.add(s);
    }

    void sessionEnded(RcSession s) {
        rcSessions.remove(s);
    }

    // ---- connections ------------------------------------------------------------------------

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String first = readLine(in);
            if ("FILETRANSFER".equals(first)) {
                new FileSession(this, in, out).run();
            } else if ("REMCTRL".equals(first)) {
                new RcSession(this, s, in, out).run();
            } else if (first != null && first.startsWith("GET ")) {
                http(first, in, out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(socket);
        }
    }

    /** GET /host/&lt;id&gt;/screen.png with the session cookie: that computer's screen as a PNG. */
    private void http(String requestLine, InputStream in, OutputStream out) throws IOException {
        boolean cookieOk = false;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if (line.toLowerCase(Locale.ROOT).startsWith("cookie:") && line.contains(cookie)) {
                cookieOk = true;
            }
        }
        String target = requestLine.split(" ")[1];
        Computer computer = null;
        if (target.startsWith("/host/") && target.indexOf('/', 6) > 6) {
            try {
                computer = computer(Long.parseLong(target.substring(6, target.indexOf('/', 6))));
                target = target.substring(target.indexOf('/', 6));
            } catch (NumberFormatException e) {
                computer = null;
            }
        }
        String status;
        byte[] body;
        String type = "text/plain";
        if (computer == null) {
            status = "404 Not Found";
            body = new byte[0];
        } else if (!computer.isPoweredOn()) {
            status = "503 Service Unavailable";
            body = new byte[0];
        } else if (!cookieOk) {
            status = "403 Forbidden";
            body = new byte[0];
        } else if (target.equals("/screen.png") || target.startsWith("/screen.png?")) {
            computer.record("screenshot");
            status = "200 OK";
            body = computer.screen().png();
            type = "image/png";
        } else {
            status = "404 Not Found";
            body = new byte[0];
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        r.write(body);
        out.write(r.toByteArray());
        out.flush();
    }

    /**
     * One line as the client's readers take it: up to a newline, CR removed; null when the stream
     * ends before any byte. Reads byte by byte, so nothing after the line is taken from the socket.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder b = null;
        int c;
        while ((c = in.read()) != -1) {
            if (b == null) {
                b = new StringBuilder();
            }
            if (c == '\n') {
                break;
            }
            b.append((char) c);
        }
        return b == null ? null : b.toString().replace("\r", "");
    }
}

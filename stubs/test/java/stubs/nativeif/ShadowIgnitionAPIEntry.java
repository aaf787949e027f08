/*
 * Each controller id maps to a Conn, which counts as signed in while its email is non-null; almost
 * every native returns NOT_LOGGED_IN (or an empty value) for any other id. Methods hold the class
 * lock while they read or change the shared maps and the AccountData records. They let go of it
 * before calling the app's callbacks, lists or the agent hook. The sign-in prompts, 2-step prompts
 * and host-login prompts repeat after a wrong answer, up to a fixed number of tries for each
 * stage. A successful host login adds the host to the Conn's hostSessions and adds a session id to
 * sessions, and checkHostSession requires that entry before a BGA call is passed on. A reboot
 * schedules the host's return online on a daemon timer, tagged with the current generation so that
 * a reset made in between voids it.
 */
package stubs.nativeif;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.model.HostAlertDetails;
import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.nativeif.ComplexJNIObject;
import com.mivilin.ignition.android.nativeif.HostLoginNativeCallbacks;
import com.mivilin.ignition.android.nativeif.IgnitionAPIEntry;
import com.mivilin.ignition.android.nativeif.SiteAndDeviceNativeCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the native library's account-service API (IgnitionAPIEntry's n* natives) and the
 * service behind it, under Robolectric: sign-in with e-mail and password (or a password ticket,
 * or a web login session), the 2-step code when the account data asks for one, profiles,
 * computers, host details, alerts, notes, wake-on-LAN, power actions, deployment link, Files
 * client registration, and host login driving HostLoginNativeCallbacks' prompts. Works from
 * AccountData (stubs/nativeif/account.json). Host login hands over the host-agent stand-in's
 * address from the system properties stubs.agent.host (default 127.0.0.1) and stubs.agent.port
 * (default 47110); BGA calls go to the AgentHook the agent stand-in registers. State is static,
 * per controller id; reset() runs after each test (through NativeShadowResetter).
 */
@Implements(value = IgnitionAPIEntry.class, isInAndroidSdk = false)
public class ShadowIgnitionAPIEntry {

    /** Error codes as the app's code handles them (ErrorCodes, LoginFragment, HostLoginTask). */
    static final int NOT_LOGGED_IN = 5;
    static final int HOST_OFFLINE = 11;
    static final int WRONG_SECURITY_CODE = 56;
    static final int PROFILE_UNAVAILABLE = 59;
    static final int INVALID_DATA = 69;
    static final int USER_CANCELLED = -1073741821;   // 0xC0000003
    static final int UNEXPECTED = -1073741818;       // 0xC0000006
    static final int WRONG_HOST_PASSWORD = -2147483642; // 0x80000006
    static final int HOST_LOGIN_FAILED = -2147483628;   // message 551

    static final String ACCESS_CODE_USER = "MiviLinRemoteUser";

    /** What the host-agent stand-in plugs in to answer BGA calls for a host. */
    public interface AgentHook {
        long bgaCall(long hostId, String path, int timeout, ArrayList<String> out);

        long sessionInfo(long hostId, ArrayList<String> out);

        /** A host went on (wake-on-LAN, end of a reboot) or off (shutdown, reboot) here. */
        default void powerChanged(long hostId, boolean on) {
        }
    }

    /** How long a host is offline after a remote reboot. */
    static final long REBOOT_MILLIS = 60000L;

    /** One native connection controller. */
    static final class Conn {
        final SiteAndDeviceNativeCallbacks callbacks;
        String email;
        long actualProfile = -1;
        long listedProfile = -1;
        final Set<Long> hostSessions = new HashSet<>();
        String errorDetails = "";
        String errorTicket = "";
        int httpStatus;

        Conn(SiteAndDeviceNativeCallbacks callbacks) {
            this.callbacks = callbacks;
        }
    }

    static final class Cred {
        final long hostId;
        final String user;
        final String password;
        final String domain;

        Cred(long hostId, String user, String password, String domain) {
            this.hostId = hostId;
            this.user = user;
            this.password = password;
            this.domain = domain;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static final Map<Long, Conn> controllers = new HashMap<>();
    private static long nextController = 0x51000;
    /** Server URLs registered by index (the app caches the handles across controllers). */
    private static final Map<Integer, String> servers = new HashMap<>();
    private static int nextServer = 1;
    private static int nextTicket = 1;
    /** Password tickets and web sessions issued, to the e-mail they sign in. */
    private static final Map<String, String> passwordTickets = new HashMap<>();
    private static final Map<String, String> webSessions = new HashMap<>();
    /** Devices that passed sign-in (and the 2-step code): device id to device password. */
    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, Cred> cryptedCredentials = new HashMap<>();
    /** Host sessions handed to the agent stand-in: session id to host id. */
    private static final Map<String, Long> sessions = new HashMap<>();
    private static final Map<String, String> filesClients = new HashMap<>();
    private static volatile AgentHook agentHook;
    /** Keep-alive pings the service answered for a signed-in controller. */
    private static int pingsAnswered;
    /** Counts resets, so a reboot scheduled before one does not end after it. */
    private static int generation;
    private static final ScheduledExecutorService rebootTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in reboot timer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Signs every controller out and forgets what the service issued. Controllers and registered
     * server URLs stay: they mirror the app's own singletons (MainController and IgnitionLib's
     * handle cache), which outlive a test.
     */
    @Resetter
    public static synchronized void reset() {
        for (Conn c : controllers.values()) {
            c.email = null;
            c.actualProfile = -1;
            c.listedProfile = -1;
            c.hostSessions.clear();
            c.errorDetails = "";
            c.errorTicket = "";
            c.httpStatus = 0;
        }
        nextTicket = 1;
        pingsAnswered = 0;
        passwordTickets.clear();
        webSessions.clear();
        devices.clear();
        cryptedCredentials.clear();
        sessions.clear();
        filesClients.clear();
        agentHook = null;
        generation++;
        AccountData.reset();
    }

    // ---- hooks and settings for the other stand-ins and the tests ----

    public static String agentHost() {
        return System.getProperty("stubs.agent.host", "127.0.0.1");
    }

    public static int agentPort() {
        return Integer.parseInt(System.getProperty("stubs.agent.port", "47110"));
    }

    /** WebDAV base URL handed to a registered Files client. */
    public static String webDavUrl() {
        return System.getProperty("stubs.webdav.url", "http://127.0.0.1:47120/files/");
    }

    public static void setAgentHook(AgentHook hook) {
        agentHook = hook;
    }

    /** For power changes the agent makes itself (BGA shutdown): sets the host's status here. */
    public static synchronized void setHostPower(long hostId, boolean on) {
        AccountData.HostRec h = AccountData.host(hostId);
        if (h != null && (h.status != 0) != on) {
            h.status = on ? 1 : 0;
            if (on) {
                h.wakeRequestedAt = 0;
            } else {
                h.lastOnlineAt = System.currentTimeMillis();
            }
        }
    }

    /** Tells the agent stand-in; called without the class lock. */
    private static void notifyPower(long hostId, boolean on) {
        AgentHook hook = agentHook;
        if (hook != null) {
            hook.powerChanged(hostId, on);
        }
    }

    /** The host a session id from host login belongs to, or -1. */
    public static synchronized long hostForSession(String sessionId) {
        Long hostId = sessions.get(sessionId);
        return hostId != null ? hostId : -1;
    }

    public static synchronized boolean isFilesClient(String clientId, String accessToken) {
        return accessToken != null && accessToken.equals(filesClients.get(clientId));
    }

    /**
     * The account's web login page: returns the login session id the page redirects with, or null
     * when e-mail or password are wrong.
     */
    public static synchronized String issueWebSession(String email, String password) {
        AccountData.Account acc = AccountData.get();
        if (email == null || !acc.email.equalsIgnoreCase(email.trim()) || !acc.password.equals(password)) {
            return null;
        }
        String session = hex(16);
        webSessions.put(session, acc.email);
        return session;
    }

    // ---- controller and server connections ----

    @Implementation
    protected static synchronized long nCreateNativeConnectionController(SiteAndDeviceNativeCallbacks calbacks,
            int i, int i2, int i3, String trackerV) {
        long id = nextController++;
        controllers.put(id, new Conn(calbacks));
        return id;
    }

    @Implementation
    protected static synchronized void nDeleteNativeConnectionController(long connID) {
        controllers.remove(connID);
    }

    @Implementation
    protected static synchronized int nCreateNewServerConnection(long connID, String URL, String parameter, int mode,
            long settings) {
        if (!controllers.containsKey(connID) || URL == null) {
            return 0;
        }
        servers.put(Math.max(mode, 0), URL);
        return nextServer++;
    }

    @Implementation
    protected static synchronized String nGetMainSiteHost(long connID, int requestID) {
        String url = controllers.containsKey(connID) ? servers.get(Math.max(requestID, 0)) : null;
        return url != null ? hostOf(url) : null;
    }

    @Implementation
    protected static synchronized boolean nIsServerURLInited(long connID, int requestID) {
        Conn c = controllers.get(connID);
        return c != null && c.email != null && servers.containsKey(Math.max(requestID, 0));
    }

    @Implementation
    protected static void nSetDeviceProperties(long nativeObject, String uuid, int type, String name, String model,
            String os, String osVersion, String cpuCores, String memory, String name2, String name3,
            String name4, String name5, String name6, String name7, String name8, String name9, String name10) {
    }

    @Implementation
    protected static byte[] nCreateDeviceKeyLocale() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    @Implementation
    protected static void nInitialize() {
    }

    @Implementation
    protected static void nSetNativeLogging(boolean enabled) {
    }

    @Implementation
    protected static void nSyncTrackingConsts() {
    }

    @Implementation
    protected static void nPipeStdoutToLogcat() {
    }

    /** No native tracker: the Tracking wrappers skip every call. */
    @Implementation
    protected static long nGetTracking(long connID, int requestID) {
        return 0;
    }

    // ---- web sign-in page ----

    /** Values as the app passes them: (login name, false, locale, true, force captcha, remember). */
    @Implementation
    protected static synchronized String nGetCLSLoginURL(long connID, int requestID, String clsServer,
            boolean sendDeviceUUID, String deviceUUID, boolean sendDisplayName, boolean sendProfile,
            boolean useHttpsForCLS) {
        String site = nGetMainSiteHost(connID, requestID);
        if (site == null) {
            return null;
        }
        StringBuilder url = new StringBuilder("https://").append(site).append("/login.aspx?lang=")
                .append(encode(deviceUUID != null ? deviceUUID : ""));
        if (clsServer != null && clsServer.length() > 0) {
            url.append("&email=").append(encode(clsServer));
        }
        if (sendProfile) {
            url.append("&captcha=1");
        }
        url.append("&remember=").append(useHttpsForCLS ? "1" : "0");
        return url.append("///").append(nGetCLSRedirectURL(connID, requestID)).toString();
    }

    @Implementation
    protected static synchronized String nGetCLSRedirectURL(long connID, int requestID) {
        String site = nGetMainSiteHost(connID, requestID);
        return site != null ? "https://" + site + "/loginresult.aspx" : null;
    }

    /** The query of the page's redirect URL as name, value pairs (the app casts to String[]). */
    @Implementation
    protected static Object[] nParseCLSLoginParameters(long connID, int requestID, String data) {
        List<String> pairs = new ArrayList<>();
        int q = data != null ? data.indexOf('?') : -1;
        if (q >= 0) {
            for (String part : data.substring(q + 1).split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                pairs.add(decode(eq >= 0 ? part.substring(0, eq) : part));
                pairs.add(decode(eq >= 0 ? part.substring(eq + 1) : ""));
            }
        }
        return pairs.toArray(new String[0]);
    }

    // ---- account sign-in ----

    /**
     * Checks the callbacks' user name with the password ticket (SHA-256 hex of the password, or a
     * ticket issued by nCreatePasswordTicket) or a web login session; asks the 2-step code through
     * the callbacks on a device not seen before when the account asks for one; issues device
     * credentials. Wrong credentials give 69 (the app clears the stored ticket and autologin).
     */
    @Implementation
    protected static int nDoSiteLogin(long connID, int requestID) {
        Conn c;
        synchronized (ShadowIgnitionAPIEntry.class) {
            c = controllers.get(connID);
        }
        if (c == null) {
            return UNEXPECTED;
        }
        SiteAndDeviceNativeCallbacks cb = c.callbacks;
        AccountData.Account acc = AccountData.get();
        String user = cb.getSiteUserName().trim();
        String session = cb.getSiteSessionId();
        String ticket = cb.getSitePasswordTicket();

        boolean ok;
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (session.length() > 0) {
                String email = webSessions.get(session);
                ok = email != null && (user.isEmpty() || email.equalsIgnoreCase(user));
            } else {
                ok = acc.email.equalsIgnoreCase(user) && ticket.length() > 0
                        && (ticket.equals(sha256Hex(acc.password)) || acc.email.equals(passwordTickets.get(ticket)));
            }
        }
        if (!ok) {
            String message = "The e-mail address or password is incorrect.";
            fail(c, INVALID_DATA, message);
            cb.onError(INVALID_DATA, message);
            return INVALID_DATA;
        }

        String deviceId = cb.getDeviceID();
        String devicePassword = cb.getDevicePassword();
        boolean knownDevice;
        synchronized (ShadowIgnitionAPIEntry.class) {
            knownDevice = deviceId != null && devicePassword != null && devicePassword.length() > 0
                    && devicePassword.equals(devices.get(deviceId));
        }
        if (!knownDevice) {
            if (acc.twoStep != null && acc.twoStep.length() > 0) {
                for (int tries = 1; ; tries++) {
                    String code = "printed".equals(acc.twoStep) ? cb.getPrintedCode() : cb.getEmailCode();
                    if (code == null || code.trim().isEmpty()) {
                        fail(c, USER_CANCELLED, "");
                        return USER_CANCELLED;
                    }
                    if (code.replace(" ", "").replace("-", "").equals(acc.twoStepCode)) { // the code page groups digits with "-"
                        break;
                    }
                    String message = "The security code is not correct.";
                    if (tries >= 3) {
                        fail(c, WRONG_SECURITY_CODE, message);
                        return WRONG_SECURITY_CODE;
                    }
                    cb.onError(WRONG_SECURITY_CODE, message);
                }
            }
            String newId = "dev-" + hex(8);
            String newPassword = hex(16);
            synchronized (ShadowIgnitionAPIEntry.class) {
                devices.put(newId, newPassword);
            }
            cb.setDeviceCredentials(newId, newPassword);
        }

        synchronized (ShadowIgnitionAPIEntry.class) {
            c.email = acc.email;
            c.actualProfile = -1;
            c.listedProfile = -1;
            c.hostSessions.clear();
            c.errorDetails = "";
            c.errorTicket = "";
            c.httpStatus = 200;
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nCreatePasswordTicket(long connID, int requestID, String[] code) {
        Conn c = loggedIn(connID);
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        String ticket = "pt-" + hex(24);
        passwordTickets.put(ticket, c.email);
        code[0] = ticket;
        return 0;
    }

    @Implementation
    protected static synchronized int nLogout(long connID, int requestID) {
        Conn c = loggedIn(connID);
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        c.email = null;
        c.actualProfile = -1;
        c.listedProfile = -1;
        c.hostSessions.clear();
        return 0;
    }

    @Implementation
    protected static synchronized int nPing(long connID, int requestID) {
        if (loggedIn(connID) == null) {
            return NOT_LOGGED_IN;
        }
        pingsAnswered++;
        return 0;
    }

    /** Keep-alive pings answered since the last reset. */
    public static synchronized int pingsAnswered() {
        return pingsAnswered;
    }

    @Implementation
    protected static synchronized int nUpdateDeviceData(long connID, int requestID) {
        return loggedIn(connID) != null ? 0 : NOT_LOGGED_IN;
    }

    @Implementation
    protected static synchronized int nGetPermissions(long connID, int requestID) {
        return loggedIn(connID) != null ? AccountData.get().permissions : 0;
    }

    @Implementation
    protected static int nDoInterruptPage(long connID, int requestID, String jsonDataForID, int type) {
        Conn c;
        synchronized (ShadowIgnitionAPIEntry.class) {
            c = loggedIn(connID);
        }
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        AccountData.Account acc = AccountData.get();
        String url = acc.interruptPages != null ? acc.interruptPages.optString(jsonDataForID, "") : "";
        if (url.length() > 0) {
            c.callbacks.setInterruptPageURL(url);
        }
        return 0;
    }

    @Implementation
    protected static synchronized String nGetErrorDetails(long connID, int requestID) {
        Conn c = controllers.get(connID);
        return c != null ? c.errorDetails : null;
    }

    @Implementation
    protected static synchronized String nGetErrorTicket(long connID, int requestID) {
        Conn c = controllers.get(connID);
        return c != null ? c.errorTicket : null;
    }

    @Implementation
    protected static synchronized int nGetHTTPStatus(long connID, int requestID) {
        Conn c = controllers.get(connID);
        return c != null ? c.httpStatus : 0;
    }

    // ---- profiles ----

    @Implementation
    protected static synchronized int nGetProfileList(long connID, int requestID, ProfileList profilesOut) {
        if (loggedIn(connID) == null) {
            return NOT_LOGGED_IN;
        }
        for (AccountData.Profile p : AccountData.get().profiles) {
            profilesOut.addProfile(p.id, p.name, p.main, p.type, p.enabled ? 1 : 0);
        }
        return 0;
    }

    @Implementation
    protected static synchronized long nGetDefaultProfileID(long connID, int requestID) {
        return loggedIn(connID) != null ? AccountData.get().defaultProfile : -1;
    }

    @Implementation
    protected static synchronized long nGetActualProfileID(long connID, int requestID) {
        Conn c = loggedIn(connID);
        return c != null ? c.actualProfile : -1;
    }

    @Implementation
    protected static synchronized int nRequestProfileAccess(long connID, int requestID, long value) {
        if (loggedIn(connID) == null) {
            return NOT_LOGGED_IN;
        }
        return AccountData.profile(value) != null ? 0 : PROFILE_UNAVAILABLE;
    }

    @Implementation
    protected static synchronized int nSetActualProfile(long connID, int requestID, long value) {
        Conn c = loggedIn(connID);
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        AccountData.Profile p = AccountData.profile(value);
        if (p == null || !p.enabled) {
            return PROFILE_UNAVAILABLE;
        }
        c.actualProfile = value;
        return 0;
    }

    // ---- computers ----

    @Implementation
    protected static int nGetComputerList(long connID, int requestID, ComputerList computer_list) {
        List<AccountData.HostRec> hosts;
        int[] status;
        synchronized (ShadowIgnitionAPIEntry.class) {
            Conn c = loggedIn(connID);
            if (c == null) {
                return NOT_LOGGED_IN;
            }
            AccountData.Profile p = AccountData.profile(c.actualProfile);
            if (p == null) {
                return PROFILE_UNAVAILABLE;
            }
            c.listedProfile = p.id;
            hosts = new ArrayList<>(p.hosts);
            status = statuses(hosts);
        }
        addComputers(hosts, status, computer_list);
        return 0;
    }

    @Implementation
    protected static int nGetCurrentComputerList(long connID, int requestID, ComputerList computer_list) {
        List<AccountData.HostRec> hosts;
        int[] status;
        synchronized (ShadowIgnitionAPIEntry.class) {
            Conn c = loggedIn(connID);
            if (c == null) {
                return NOT_LOGGED_IN;
            }
            AccountData.Profile p = AccountData.profile(c.listedProfile != -1 ? c.listedProfile : c.actualProfile);
            hosts = p != null ? new ArrayList<>(p.hosts) : new ArrayList<>();
            status = statuses(hosts);
        }
        addComputers(hosts, status, computer_list);
        // The library's current list keeps the hosts' wake-on-LAN readiness, as updateWOLReadyHosts answers it.
        nUpdateWOLReadyHosts(connID, requestID, computer_list.getWOLableHostIDs(), computer_list);
        return 0;
    }

    private static int[] statuses(List<AccountData.HostRec> hosts) {
        int[] status = new int[hosts.size()];
        for (int i = 0; i < status.length; i++) {
            status[i] = hosts.get(i).status;
        }
        return status;
    }

    /** Called without the lock: the list's Host objects read the app's texts. */
    private static void addComputers(List<AccountData.HostRec> hosts, int[] status, ComputerList list) {
        String email = AccountData.get().email;
        for (int i = 0; i < status.length; i++) {
            AccountData.HostRec h = hosts.get(i);
            list.addComputer(status[i], h.id, 2, h.name, h.description, email, h.group, h.groupId,
                    h.version[2], h.wol);
            // The service's list also carries each host's OS and version (the row icons and the
            // dashboard's terminal entry read them), as host details do.
            Host listed = list.getHostByID(h.id);
            listed.setHostVersion(h.version[0], h.version[1], h.version[2]);
            listed.osType = h.osType();
        }
    }

    @Implementation
    protected static int nGetHostDetails(long connID, int requestID, Host host) {
        AccountData.HostRec h;
        int status;
        long lastOnline;
        long lastUsed;
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (loggedIn(connID) == null) {
                return NOT_LOGGED_IN;
            }
            h = AccountData.host(host.getHostId());
            if (h == null) {
                return INVALID_DATA;
            }
            status = h.status;
            lastOnline = status == 1 ? System.currentTimeMillis() : h.lastOnlineAt;
            lastUsed = h.lastUsedAt;
        }
        host.setHostStatus(status);
        host.setHostVersion(h.version[0], h.version[1], h.version[2]);
        host.setBuildNumber(h.version[2]);
        host.osType = h.osType();
        host.setHostIp(h.ip);
        if (lastOnline != 0) {
            host.setLastOnline(utc(lastOnline));
        }
        if (lastUsed != 0) {
            host.setLastUsed(utc(lastUsed));
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nHostLogout(long connID, int requestID, long value) {
        Conn c = loggedIn(connID);
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        c.hostSessions.remove(value);
        return 0;
    }

    @Implementation
    protected static long nRemoteReboot(long connID, int requestID, long value) {
        return powerAction(connID, value, true);
    }

    @Implementation
    protected static long nRemoteShutdown(long connID, int requestID, long value) {
        return powerAction(connID, value, false);
    }

    /** The host goes offline; after a reboot it is back online REBOOT_MILLIS later. */
    private static long powerAction(long connID, long hostId, boolean reboot) {
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (loggedIn(connID) == null) {
                return NOT_LOGGED_IN;
            }
            AccountData.HostRec h = AccountData.host(hostId);
            if (h == null) {
                return INVALID_DATA;
            }
            if (h.status == 0) {
                return HOST_OFFLINE;
            }
            h.status = 0;
            h.lastOnlineAt = System.currentTimeMillis();
            if (reboot) {
                int gen = generation;
                rebootTimer.schedule(() -> backOnline(h, gen), REBOOT_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
        notifyPower(hostId, false);
        return 0;
    }

    private static void backOnline(AccountData.HostRec h, int gen) {
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (gen != generation || h.status != 0) {
                return;
            }
            h.status = 1;
        }
        notifyPower(h.id, true);
    }

    // ---- wake-on-LAN ----

    /** Offline wakeable hosts are ready; seconds since the pending wake command, -1 if none. */
    @Implementation
    protected static int nUpdateWOLReadyHosts(long nativeObject, int requestID, long[] IDs, ComputerList list) {
        Map<Long, Long> ready = new HashMap<>();
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (loggedIn(nativeObject) == null) {
                return NOT_LOGGED_IN;
            }
            long now = System.currentTimeMillis();
            for (long id : IDs) {
                AccountData.HostRec h = AccountData.host(id);
                if (h != null && h.wol && h.status == 0) {
                    ready.put(id, h.wakeRequestedAt != 0 ? (now - h.wakeRequestedAt) / 1000 : -1);
                }
            }
        }
        for (Map.Entry<Long, Long> e : ready.entrySet()) {
            list.setHostToWOLReady(e.getKey(), e.getValue());
        }
        return 0;
    }

    /** 0 = wake command sent, 4 = one is already under way. */
    @Implementation
    protected static synchronized int nWOLWakeUpHost(long nativeObject, int requestID, long ID) {
        if (loggedIn(nativeObject) == null) {
            return NOT_LOGGED_IN;
        }
        AccountData.HostRec h = AccountData.host(ID);
        if (h == null || !h.wol || h.status != 0) {
            return INVALID_DATA;
        }
        if (h.wakeRequestedAt != 0) {
            return 4;
        }
        h.wakeRequestedAt = System.currentTimeMillis();
        h.wakePolls = 0;
        return 0;
    }

    /** A woken host comes online after the account's wakeAfterPolls polls. */
    @Implementation
    protected static long[] nWOLAreHostOnline(long nativeObject, int requestID, long[] IDs) {
        List<Long> online = new ArrayList<>();
        List<Long> woken = new ArrayList<>();
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (loggedIn(nativeObject) == null) {
                return null;
            }
            int pollsNeeded = AccountData.get().wakeAfterPolls;
            for (long id : IDs) {
                AccountData.HostRec h = AccountData.host(id);
                if (h == null) {
                    continue;
                }
                if (h.wakeRequestedAt != 0 && h.status == 0 && ++h.wakePolls >= pollsNeeded) {
                    h.status = 1;
                    h.wakeRequestedAt = 0;
                    woken.add(id);
                }
                if (h.status == 1) {
                    online.add(id);
                }
            }
        }
        for (long id : woken) {
            notifyPower(id, true);
        }
        long[] result = new long[online.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = online.get(i);
        }
        return result;
    }

    // ---- alerts ----

    @Implementation
    protected static synchronized boolean nGetHasAlerts(long nativeObject, int requestID) {
        Conn c = loggedIn(nativeObject);
        AccountData.Profile p = c != null ? AccountData.profile(c.actualProfile) : null;
        if (p != null) {
            for (AccountData.AlertRec al : p.alerts) {
                if (al.acknowledgedAt == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The actual profile's alerts not yet acknowledged, newest first. */
    @Implementation
    protected static long nGetHostAlertList(long nativeObject, int requestID, ArrayList<HostAlert> list) {
        List<AccountData.AlertRec> open = new ArrayList<>();
        List<String> hostNames = new ArrayList<>();
        synchronized (ShadowIgnitionAPIEntry.class) {
            Conn c = loggedIn(nativeObject);
            if (c == null) {
                return NOT_LOGGED_IN;
            }
            AccountData.Profile p = AccountData.profile(c.actualProfile);
            if (p == null) {
                return PROFILE_UNAVAILABLE;
            }
            for (AccountData.AlertRec al : p.alerts) {
                if (al.acknowledgedAt == 0) {
                    open.add(al);
                }
            }
            Collections.sort(open, (a, b) -> Long.compare(b.createdAt, a.createdAt));
            for (AccountData.AlertRec al : open) {
                AccountData.HostRec h = AccountData.host(al.hostId);
                hostNames.add(h != null ? h.description : "");
            }
        }
        for (int i = 0; i < open.size(); i++) {
            AccountData.AlertRec al = open.get(i);
            list.add(new HostAlert(al.id, al.event, al.createdAt, hostNames.get(i)));
        }
        return 0;
    }

    /** HostAlertDetails, or an Integer error code. */
    @Implementation
    protected static Object nGetHostAlertDetails(long nativeObject, int requestID, long ID) {
        AccountData.AlertRec al;
        AccountData.HostRec h;
        long acknowledgedAt;
        String acknowledgedBy;
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (loggedIn(nativeObject) == null) {
                return Integer.valueOf(NOT_LOGGED_IN);
            }
            al = AccountData.alert(ID);
            if (al == null) {
                return Integer.valueOf(INVALID_DATA);
            }
            h = AccountData.host(al.hostId);
            acknowledgedAt = al.acknowledgedAt;
            acknowledgedBy = al.acknowledgedBy != null ? al.acknowledgedBy : "";
        }
        return new HostAlertDetails(al.id, al.hostId, al.type, h != null ? h.group : "",
                h != null ? h.description : "", al.event, al.alertPackage, al.createdAt, al.returnToNormalAt,
                acknowledgedAt, acknowledgedBy, al.ticket, al.detail, al.selfHealing);
    }

    @Implementation
    protected static synchronized long nSendAcknowledgeAlert(long nativeObject, int requestID, long ID) {
        Conn c = loggedIn(nativeObject);
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        AccountData.AlertRec al = AccountData.alert(ID);
        if (al == null) {
            return INVALID_DATA;
        }
        if (al.acknowledgedAt == 0) {
            al.acknowledgedAt = System.currentTimeMillis();
            al.acknowledgedBy = c.email;
        }
        return 0;
    }

    // ---- notes ----

    /** Slots as IIgnitionLib names them: computer (host) id, ticket, profile id. */
    @Implementation
    protected static synchronized ComplexJNIObject nGetComputerNotes(long connID, int requestID, long computerID,
            String an, long callbackId) {
        if (loggedIn(connID) == null) {
            return new ComplexJNIObject(NOT_LOGGED_IN, null);
        }
        AccountData.HostRec h = AccountData.host(computerID);
        if (h == null || h.profileId != callbackId) {
            return new ComplexJNIObject(INVALID_DATA, null);
        }
        return new ComplexJNIObject(0, h.note);
    }

    @Implementation
    protected static synchronized long nSetComputerNotes(long connID, int requestID, long computerID, String an,
            long callbackID, String notes) {
        if (loggedIn(connID) == null) {
            return NOT_LOGGED_IN;
        }
        AccountData.HostRec h = AccountData.host(computerID);
        if (h == null || h.profileId != callbackID) {
            return INVALID_DATA;
        }
        h.note = notes != null ? notes : "";
        return 0;
    }

    // ---- deployment link, Files client ----

    @Implementation
    protected static synchronized ComplexJNIObject nGenerateDeploymentLink(long connID, int requestID) {
        Conn c = loggedIn(connID);
        if (c == null) {
            return new ComplexJNIObject(NOT_LOGGED_IN, null);
        }
        if (AccountData.profile(c.actualProfile) == null) {
            return new ComplexJNIObject(PROFILE_UNAVAILABLE, null);
        }
        return new ComplexJNIObject(0, AccountData.get().deploymentBaseUrl + c.actualProfile + "-" + hex(8));
    }

    @Implementation
    protected static synchronized long nRegisterNewFilesClient(long nativeObject, int requestID,
            HashMap<String, String> data) {
        if (loggedIn(nativeObject) == null) {
            return NOT_LOGGED_IN;
        }
        String clientId = "fc-" + hex(6);
        String token = hex(20);
        filesClients.put(clientId, token);
        data.put("WebDavURL", webDavUrl());
        data.put("ClientId", clientId);
        data.put("ClientAccessToken", token);
        data.put("FriendlyName", "Files");
        return 0;
    }

    @Implementation
    protected static synchronized long nRemoveFilesClient(long nativeObject, int requestID,
            HashMap<String, String> data) {
        return filesClients.remove(data.get("ClientId")) != null ? 0 : INVALID_DATA;
    }

    // ---- BGA (answered by the host-agent stand-in) ----

    @Implementation
    protected static long nBGACall(long connID, int requestID, long sessionID, String an, int timeout,
            ArrayList<String> ret) {
        long check = checkHostSession(connID, sessionID);
        if (check != 0) {
            return check;
        }
        AgentHook hook = agentHook;
        return hook != null ? hook.bgaCall(sessionID, an, timeout, ret) : UNEXPECTED;
    }

    @Implementation
    protected static long nGetSessionInfo(long connID, int requestID, long sessionID, ArrayList<String> result) {
        long check = checkHostSession(connID, sessionID);
        if (check != 0) {
            return check;
        }
        AgentHook hook = agentHook;
        return hook != null ? hook.sessionInfo(sessionID, result) : UNEXPECTED;
    }

    /** A BGA call needs a signed-in controller, an online host and a host login on it. */
    private static synchronized long checkHostSession(long connID, long hostId) {
        Conn c = loggedIn(connID);
        if (c == null) {
            return NOT_LOGGED_IN;
        }
        AccountData.HostRec h = AccountData.host(hostId);
        if (h == null) {
            return INVALID_DATA;
        }
        if (h.status == 0) {
            return HOST_OFFLINE;
        }
        return c.hostSessions.contains(hostId) ? 0 : NOT_LOGGED_IN;
    }

    // ---- host login ----

    @Implementation
    protected static synchronized int nGenerateCryptedHostCredentialsForAutologin(long connID, int requestID,
            long hostID, String an, String userName, String domain, String password, byte[] deviceKey,
            String[] result) {
        // The app passes (host id, user, password, domain, device id, device key, out).
        if (loggedIn(connID) == null) {
            return NOT_LOGGED_IN;
        }
        if (result == null || result.length < 1 || AccountData.host(hostID) == null) {
            return INVALID_DATA;
        }
        String token = "hc-" + hex(24);
        cryptedCredentials.put(token, new Cred(hostID, an, userName, domain));
        result[0] = token;
        return 0;
    }

    /**
     * Host login as the host's login type in the data asks: RSA SecurID (user id and passcode),
     * then the host credentials (stored ones first when the app asks for them, else the login
     * page; user/password[/domain], or the access code), an expired password to change, a
     * personal password. Wrong answers are refused and asked again. On success the RC (mode 1) or
     * FM (mode 2) parameters point at the host-agent stand-in.
     */
    @Implementation
    protected static int nDoHostLogin(long connID, int requestID, Host host, HostLoginNativeCallbacks host_data,
            int mode, boolean option) {
        HostLoginNativeCallbacks cb = host_data;
        AccountData.HostRec h;
        synchronized (ShadowIgnitionAPIEntry.class) {
            if (loggedIn(connID) == null) {
                return NOT_LOGGED_IN;
            }
            h = AccountData.host(host.getHostId());
            if (h == null) {
                return INVALID_DATA;
            }
            if (h.status == 0) {
                return HOST_OFFLINE;
            }
        }

        if (h.rsaId != null) {
            String comment = "";
            for (int tries = 1; ; tries++) {
                if (!cb.start_RSAQ2_screen("User ID", "", "", "RSA SecurID",
                        "Enter your RSA SecurID user ID and passcode.", comment)) {
                    return USER_CANCELLED;
                }
                String id = cb.getRsaID();
                String passcode = cb.getRsaPasscode();
                if (id != null && passcode != null && h.rsaId.equalsIgnoreCase(id.trim())
                        && h.rsaPasscode.equals(passcode.trim())) {
                    break;
                }
                cb.onRSAError("RSA SecurID");
                if (tries >= 3) {
                    return HOST_LOGIN_FAILED;
                }
                comment = "The user ID or passcode was not accepted.";
            }
        }

        int loginType = "domain".equals(h.loginType) ? 1 : "accesscode".equals(h.loginType) ? 2 : 0;
        String[] domains = new String[h.domains.length * 2];
        long defaultDomain = 0;
        for (int i = 0; i < h.domains.length; i++) {
            // The app takes the second of each pair as the value it sends back; both are the domain.
            domains[2 * i] = h.domains[i];
            domains[2 * i + 1] = h.domains[i];
            if (h.domains[i].equalsIgnoreCase(h.domain)) {
                defaultDomain = i;
            }
        }
        boolean useStored = option && cb.loadSavedHostLoginCredentials(h.id, loginType, "");
        boolean accessCodeUsed;
        for (int tries = 1; ; tries++) {
            if (!useStored && !cb.getHostLoginCredentials(h.id, loginType, domains, true, defaultDomain)) {
                return USER_CANCELLED;
            }
            useStored = false;
            String user = cb.getHostUserName();
            String password = cb.getHostPassword();
            String domain = cb.getHostDomain();
            String crypted = cb.getHostCryptedCredential();
            if (crypted != null && crypted.length() > 0) {
                Cred cred;
                synchronized (ShadowIgnitionAPIEntry.class) {
                    cred = cryptedCredentials.get(crypted);
                }
                if (cred != null && cred.hostId == h.id) {
                    user = cred.user;
                    password = cred.password;
                    domain = cred.domain;
                } else {
                    user = null;
                }
            }
            accessCodeUsed = ACCESS_CODE_USER.equals(user);
            if (user != null && hostCredentialsMatch(h, loginType, user, password, domain)) {
                break;
            }
            if (tries >= 5) {
                return WRONG_HOST_PASSWORD;
            }
            cb.onError(WRONG_HOST_PASSWORD, (String) null, (String) null);
        }

        if (h.passwordExpired && !accessCodeUsed) {
            for (int tries = 1; ; tries++) {
                if (!cb.changePassword()) {
                    return USER_CANCELLED;
                }
                String old = cb.getOldPassword();
                String fresh = cb.getNewPassword();
                String confirm = cb.getNewPasswordConfirm();
                String problem;
                synchronized (ShadowIgnitionAPIEntry.class) {
                    if (!h.password.equals(old)) {
                        problem = "The old password is not correct.";
                    } else if (fresh == null || fresh.isEmpty() || !fresh.equals(confirm)) {
                        problem = "The new passwords do not match.";
                    } else if (fresh.equals(old)) {
                        problem = "The new password must differ from the old one.";
                    } else {
                        h.password = fresh;
                        h.passwordExpired = false;
                        problem = null;
                    }
                }
                if (problem == null) {
                    cb.setHostPassword(fresh);
                    cb.setHostCryptedCredential("");
                    break;
                }
                if (tries >= 3) {
                    return WRONG_HOST_PASSWORD;
                }
                cb.onError(INVALID_DATA, problem, (String) null);
            }
        }

        if (h.personalPassword.length() > 0) {
            String mask = h.personalPasswordMask.length() > 0 ? h.personalPasswordMask
                    : h.personalPassword.replaceAll(".", "*");
            StringBuilder expected = new StringBuilder();
            for (int i = 0; i < mask.length() && i < h.personalPassword.length(); i++) {
                if (mask.charAt(i) == '*') {
                    expected.append(h.personalPassword.charAt(i));
                }
            }
            for (int tries = 1; ; tries++) {
                String answer = cb.getHostPersonalPassword(mask);
                if (answer == null || answer.isEmpty()) {
                    return USER_CANCELLED;
                }
                if (answer.equals(expected.toString())) {
                    break;
                }
                if (tries >= 3) {
                    return WRONG_HOST_PASSWORD;
                }
                cb.onError(WRONG_HOST_PASSWORD, (String) null, (String) null);
            }
        }

        String session = hex(16);
        synchronized (ShadowIgnitionAPIEntry.class) {
            Conn c = loggedIn(connID);
            if (c == null) {
                return NOT_LOGGED_IN;
            }
            c.hostSessions.add(h.id);
            sessions.put(session, h.id);
            h.lastUsedAt = System.currentTimeMillis();
        }
        String agentHost = agentHost();
        String agentPort = String.valueOf(agentPort());
        if (mode == 1) {
            cb.clearRCParams();
            cb.addRCParam("HostID", String.valueOf(h.id));
            cb.addRCParam("machine", h.name);
            cb.addRCParam("HostOS", h.hostOs());
            cb.addRCParam("msgVersion", String.valueOf(h.version[2]));
            cb.addRCParam("HTTP.HOST", agentHost);
            cb.addRCParam("MMHOST", agentHost);
            cb.addRCParam("MMPORT", agentPort);
            cb.addRCParam("RAWSSLv2", "0");
            cb.addRCParam("SessionID", session);
            if ("linux".equals(h.os)) {
                cb.addRCParam("ConnectURL", "http://" + agentHost + ":" + agentPort + "/linux/" + session);
            }
        } else if (mode == 2) {
            cb.clearFMParams();
            cb.addFMParam("HostID", String.valueOf(h.id));
            cb.addFMParam("machine", h.name);
            cb.addFMParam("HostOS", h.hostOs());
            cb.addFMParam("HOST", agentHost);
            cb.addFMParam("PORT", agentPort);
            cb.addFMParam("MMHOST", agentHost);
            cb.addFMParam("MMPORT", agentPort);
            cb.addFMParam("SessionID", session);
            cb.addFMParam("Feat", "GETDRIVELIST:5|FIFLAGS:59|PING" + ("windows".equals(h.os) ? "" : "|UNIXPERMISSIONS:1"));
            cb.addFMParam("compression", "6");
            cb.addFMParam("adaptivecompression", "0");
        }
        return 0;
    }

    private static synchronized boolean hostCredentialsMatch(AccountData.HostRec h, int loginType, String user,
            String password, String domain) {
        if (password == null) {
            return false;
        }
        if (ACCESS_CODE_USER.equals(user)) {
            return h.accessCode.length() > 0 && h.accessCode.equals(password.trim());
        }
        return h.user.length() > 0 && h.user.equalsIgnoreCase(user.trim()) && h.password.equals(password)
                && (loginType != 1 || (domain != null && h.domain.equalsIgnoreCase(domain.trim())));
    }

    // ---- helpers ----

    /** The controller if it is signed in, else null. Call while holding the class lock. */
    private static Conn loggedIn(long connID) {
        Conn c = controllers.get(connID);
        return c != null && c.email != null ? c : null;
    }

    private static synchronized void fail(Conn c, int code, String details) {
        c.errorDetails = details;
        c.errorTicket = String.format(Locale.US, "E%06d", nextTicket++);
        c.httpStatus = 200;
    }

    private static String hostOf(String url) {
        String u = url;
        int scheme = u.indexOf("://");
        if (scheme >= 0) {
            u = u.substring(scheme + 3);
        }
        int end = u.length();
        for (char ch : new char[] {'/', ':', '?'}) {
            int i = u.indexOf(ch);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return u.substring(0, end);
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(Integer.toString((x & 0xff) + 0x100, 16).substring(1));
        }
        return hex.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}

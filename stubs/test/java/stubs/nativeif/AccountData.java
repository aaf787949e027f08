/*
 * Loads one account with its profiles, hosts and alerts from a JSON class-path resource into
 * mutable records, and caches them in a static field until reset() clears it, so the next get()
 * parses the resource again. Absent optional keys get defaults in parse: a host's description
 * falls back to its name, and a missing login object counts as an empty one. A version such as
 * "10.2.345" fills up to three numbers, and parts beyond the third are ignored. Alert minutesAgo
 * offsets become absolute times counted back from the moment of parsing. The profile, host and
 * alert lookups scan every profile in order and return the first record whose id matches, or null.
 */
package stubs.nativeif;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the account service's own records (the server side of the native library): the
 * account, its profiles, their computers with status, group, OS and host credentials, alerts and
 * notes. Read from stubs/nativeif/account.json on the test class path (or the resource named by
 * the system property stubs.account.data); changes (notes, acknowledgements, wake-ups, power
 * actions, changed host passwords) live here until ShadowIgnitionAPIEntry's resetter reloads it.
 * Change these records while holding ShadowIgnitionAPIEntry's class lock.
 */
public final class AccountData {

    public static final String RESOURCE = "stubs/nativeif/account.json";

    public static final class Account {
        public String email;
        public String password;
        /** "" = no 2-step verification, "email" or "printed" = the code is asked at sign-in. */
        public String twoStep;
        public String twoStepCode;
        public long defaultProfile;
        public int permissions;
        public String deploymentBaseUrl;
        public JSONObject interruptPages;
        public int wakeAfterPolls;
        public final List<Profile> profiles = new ArrayList<>();
    }

    public static final class Profile {
        public long id;
        public String name;
        public boolean main;
        public int type;
        public boolean enabled;
        public final List<HostRec> hosts = new ArrayList<>();
        public final List<AlertRec> alerts = new ArrayList<>();
    }

    public static final class HostRec {
        public long id;
        public long profileId;
        public String name;
        public String description;
        public long groupId;
        public String group;
        /** Host status as the app reads it: 0 offline, 1 online. */
        public int status;
        /** "windows", "mac" or "linux". */
        public String os;
        public long[] version = new long[3];
        public boolean wol;
        public String ip;
        public String loginType;
        public String user;
        public String password;
        public String domain;
        public String[] domains;
        public String accessCode;
        public String personalPassword;
        public String personalPasswordMask;
        public boolean passwordExpired;
        public String rsaId;
        public String rsaPasscode;
        public String note;
        /** Time of the last wake-on-LAN command, 0 when none is pending. */
        public long wakeRequestedAt;
        public int wakePolls;
        /** When the host went offline through a power action, and when it was last logged in to. */
        public long lastOnlineAt;
        public long lastUsedAt;

        public int osType() {
            return "linux".equals(os) ? 4 : "mac".equals(os) ? 3 : 1;
        }

        public String hostOs() {
            return "linux".equals(os) ? "linux" : "mac".equals(os) ? "macosx" : "windows";
        }
    }

    public static final class AlertRec {
        public long id;
        public long hostId;
        public String type;
        public String event;
        public String alertPackage;
        public long createdAt;
        public long returnToNormalAt;
        public long acknowledgedAt;
        public String acknowledgedBy;
        public String ticket;
        public String detail;
        public boolean selfHealing;
    }

    private static Account current;

    private AccountData() {
    }

    /** The account as it stands now; loaded on first use. */
    public static synchronized Account get() {
        if (current == null) {
            current = load(System.getProperty("stubs.account.data", RESOURCE));
        }
        return current;
    }

    static synchronized void reset() {
        current = null;
    }

    private static Account load(String resource) {
        try (InputStream in = AccountData.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("account data not found: " + resource);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return parse(new JSONObject(bytes.toString("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read account data " + resource, e);
        }
    }

    private static Account parse(JSONObject root) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject a = root.getJSONObject("account");
        Account account = new Account();
        account.email = a.getString("email");
        account.password = a.getString("password");
        account.twoStep = a.optString("twoStep", "");
        account.twoStepCode = a.optString("twoStepCode", "");
        account.defaultProfile = a.optLong("defaultProfile", -1);
        account.permissions = a.optInt("permissions", 0);
        account.deploymentBaseUrl = a.optString("deploymentBaseUrl", "");
        account.interruptPages = a.optJSONObject("interruptPages");
        account.wakeAfterPolls = a.optInt("wakeAfterPolls", 1);

        JSONArray profiles = root.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            Profile profile = new Profile();
            profile.id = p.getLong("id");
            profile.name = p.getString("name");
            profile.main = p.optBoolean("main", false);
            profile.type = p.optInt("type", 1);
            profile.enabled = p.optBoolean("enabled", true);

            JSONArray hosts = p.optJSONArray("hosts");
            for (int j = 0; hosts != null && j < hosts.length(); j++) {
                JSONObject h = hosts.getJSONObject(j);
                HostRec host = new HostRec();
                host.id = h.getLong("id");
                host.profileId = profile.id;
                host.name = h.getString("name");
                host.description = h.optString("description", host.name);
                host.groupId = h.optLong("groupId", 0);
                host.group = h.optString("group", "");
                host.status = "on".equals(h.optString("status", "off")) ? 1 : 0;
                host.os = h.optString("os", "windows");
                String[] parts = h.optString("version", "0.0.0").split("\\.");
                for (int k = 0; k < 3 && k < parts.length; k++) {
                    host.version[k] = Long.parseLong(parts[k]);
                }
                host.wol = h.optBoolean("wol", false);
                host.ip = h.optString("ip", "");
                host.note = h.optString("note", "");
                JSONObject login = h.optJSONObject("login");
                if (login == null) {
                    login = new JSONObject();
                }
                host.loginType = login.optString("type", "local");
                host.user = login.optString("user", "");
                host.password = login.optString("password", "");
                host.domain = login.optString("domain", "");
                JSONArray domains = login.optJSONArray("domains");
                host.domains = new String[domains != null ? domains.length() : 0];
                for (int k = 0; k < host.domains.length; k++) {
                    host.domains[k] = domains.getString(k);
                }
                host.accessCode = login.optString("accessCode", "");
                host.personalPassword = login.optString("personalPassword", "");
                host.personalPasswordMask = login.optString("personalPasswordMask", "");
                host.passwordExpired = login.optBoolean("passwordExpired", false);
                JSONObject rsa = login.optJSONObject("rsa");
                if (rsa != null) {
                    host.rsaId = rsa.getString("id");
                    host.rsaPasscode = rsa.getString("passcode");
                }
                profile.hosts.add(host);
            }

            JSONArray alerts = p.optJSONArray("alerts");
            for (int j = 0; alerts != null && j < alerts.length(); j++) {
                JSONObject al = alerts.getJSONObject(j);
                AlertRec alert = new AlertRec();
                alert.id = al.getLong("id");
                alert.hostId = al.getLong("hostId");
                alert.type = al.optString("type", "");
                alert.event = al.optString("event", "");
                alert.alertPackage = al.optString("package", "");
                alert.createdAt = now - al.getLong("minutesAgo") * 60000L;
                if (al.has("returnToNormalMinutesAgo")) {
                    alert.returnToNormalAt = now - al.getLong("returnToNormalMinutesAgo") * 60000L;
                }
                alert.ticket = al.optString("ticket", "");
                alert.detail = al.optString("detail", "");
                alert.selfHealing = al.optBoolean("selfHealing", false);
                profile.alerts.add(alert);
            }
            account.profiles.add(profile);
        }
        return account;
    }

    /** Profile by id, or null. */
    public static Profile profile(long profileId) {
        for (Profile p : get().profiles) {
            if (p.id == profileId) {
                return p;
            }
        }
        return null;
    }

    /** Host by id in any profile of the account, or null. */
    public static HostRec host(long hostId) {
        for (Profile p : get().profiles) {
            for (HostRec h : p.hosts) {
                if (h.id == hostId) {
                    return h;
                }
            }
        }
        return null;
    }

    /** Alert by id in any profile of the account, or null. */
    public static AlertRec alert(long alertId) {
        for (Profile p : get().profiles) {
            for (AlertRec al : p.alerts) {
                if (al.id == alertId) {
                    return al;
                }
            }
        }
        return null;
    }
}

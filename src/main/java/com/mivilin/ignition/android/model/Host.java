/*
 * Represents one host entry for the client: status code, service tier, identity, timestamps,
 * version, Wake-on-LAN flags and login-domain choices. An instance is built either from a
 * positional string array via getHostInfo, which returns null when parsing fails, or field by
 * field through setters, whose date setters try several UTC formats in turn. getHostStatus turns a
 * status code into display text from names cached on first use, and setHostStatus and setWOLReady
 * store that text in hostStatusString. The service description comes from ServiceTypeArray during
 * parsing and is derived again from product and subscription type whenever their setters run.
 * updateHostVersionIfRequired passes the host to the native library only while all three version
 * parts are still zero.
 */
package com.mivilin.ignition.android.model;

import app.controller.MainController;
import device.HostComparator;
import app.device.LabeledChoice;
import app.messages.LocalizationHelper;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@SuppressWarnings("serial")
public class Host implements Serializable {
    ////////////////////// HOST STATUS FLAGS /////////////////////////////////////////////////////////////////
    public static final int STATE_OFFLINE           = 0x0;
    public static final int STATE_ONLINE            = 0x1;
    public static final int STATE_EXPIRED           = 0x2;
    public static final int STATE_BANNED            = 0x3;
    public static final int STATE_INSESSION         = 0x4;
    public static final int STATE_SUBSCRIPTIONLIMITREACHED = 0x5;
    public static final int STATE_DELETED           = 0x63;
    public static final int STATE_UNUSED            = 0xFF;

    public static final int PRODUCT_FREE            = 0x1;

    /**
     * One of the STATE_* codes; any other value shows as the unknown status text.
     */
    public int hostStatus;

    ////////////////////// HOSTLIST MODEL HEADER DELIMITER //////////////////////////////////////////////////////////
    public static final String[] ServiceTypeArray = {"MiviLin Pro Trial", "MiviLin Pro", "MiviLin Pro", "MiviLin Pro", "Hourly", "Bandwidth based", "MiviLin Pro", "MiviLin Pro", "MiviLin Free", "MiviLin Pro Trial"};
    /**
     * Used by populateFromFields when serviceType is 10 or more, past the end of ServiceTypeArray.
     */
    public static final String ServiceTypeUnknown = "Unknown";

    /**
     * Index into ServiceTypeArray as received from the host list; a negative value makes
     * populateFromFields fail.
     */
    public int serviceType;
    /**
     * Set from ServiceTypeArray while parsing, then overwritten by updateServiceTypeString
     * whenever the product or subscription type setters run.
     */
    public String serviceTypeString;

    /**
     * Kept as text; getHostId converts it to a number and returns 0 when that fails.
     */
    public String hostId;
    public String hostName;
    public String hostDescription;
    public String email;
    public String hostIp;
    /**
     * Milliseconds since the epoch, either raw from populateFromFields or from parseDateTime in
     * the string setters; stays 0 until set, as do lastUsed and licenseExpires.
     */
    public long lastOnline;
    public long lastUsed;
    public long licenseExpires;
    public int groupId;
    public String groupName;

    ////////////////////// HOSTLIST MODEL HEADER DELIMITER //////////////////////////////////////////////////////////
    private long buildNumber;
    /**
     * Static, so every instance shares it; it holds the URL-encoded build field from the most
     * recent populateFromFields call.
     */
    static private String encodedValue = "";

    /**
     * Major, minor and build; all three being zero is what makes updateHostVersionIfRequired query
     * for details.
     */
    public long[] hostVersion;
    public int osType;

    // service related items
    private boolean wolable;
    private int subscriptionType;
    private int productType;
    /**
     * Wall-clock milliseconds of the last Wake-on-LAN command, or Long.MAX_VALUE when the reported
     * age was negative.
     */
    private long wolCommandTime;
    private boolean wolReady;
    
    /**
     * Created on the first equals call and reused afterwards.
     */
    private HostComparator hostComparator;
    
    private int loginType;
    private String[] loginDomainInfo;
    private String passcodeMask;
    /**
     * Stays null until addLoginDomain runs, so getLoginDomains can return null.
     */
    private ArrayList<LabeledChoice> loginDomainList;

    // translated status strings
    private static Map<Integer, String> statusNames = null;

    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("Host");

    /**
     * Starts with a zero version, so updateHostVersionIfRequired will query for it, and with an
     * empty domain array and passcode mask rather than null.
     */
    public Host() {
        hostComparator = null;

        hostStatus = 0;
        serviceType = 0;

        hostId = null;
        hostName = null;
        hostDescription = null;
        email = null;
        hostIp = null;

        lastOnline = 0;
        lastUsed = 0;
        licenseExpires = 0;

        groupId = 0;
        groupName = null;

        buildNumber = 0;
        hostVersion = new long[3];
        hostVersion[0] = 0;
        hostVersion[1] = 0;
        hostVersion[2] = 0;
        osType = 0;

        subscriptionType = 0;
        productType = 0;
        wolCommandTime = 0;
        wolReady = false;

        loginType = 9;
        loginDomainInfo = new String[0];
        passcodeMask = "";
    }

    /**
     * Static and shared by all instances; they are only used inside parseDateTime, under one lock.
     */
    private final static SimpleDateFormat dateTimeAmPmFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa"); // 07/30/2010 02:00:00 PM
    private final static SimpleDateFormat dashDateTimeFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");     // 07-30-2010 14:00:00
    private final static SimpleDateFormat dottedDateTimeFormat = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");   // 2013.04.05. 08:31:03
    private final static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       // 2013-04-05 08:31:03
    
    static {
        // All four formats read times as UTC, so the same text gives the same millisecond value on
        // any device.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateTimeAmPmFormat.setTimeZone(timeZone);
        dashDateTimeFormat.setTimeZone(timeZone);
        dottedDateTimeFormat.setTimeZone(timeZone);
        isoDateTimeFormat.setTimeZone(timeZone);
        // Only the ISO format is strict: an out-of-range value such as month 13 is rejected there
        // instead of rolled over, and the string then goes on to the other formats.
        isoDateTimeFormat.setLenient(false);
    }

    /**
     * Set a product- and subscription type dependent description for the host,
     * i.e. MiviLin Pro / MiviLin Pro Trial / MiviLin Free
     */
    private void updateServiceTypeString() {
        // A free product takes precedence over the subscription type; only subscription type 1
        // gives the trial text.
        if (productType == PRODUCT_FREE) {
            serviceTypeString = "MiviLin Free";
        }
        else if (subscriptionType == 1) {
            serviceTypeString = "MiviLin Pro Trial";
        }
        else {
            serviceTypeString = "MiviLin Pro";
        }
    }

    /**
     * Parses a date/time string that can have the following formats:
     * <p>
     * <code>yyyy-MM-dd HH:mm:ss</code>
     * <p>
     * <code>MM-dd-yyyy HH:mm:ss</code>
     * <p>
     * <code>yyyy.MM.dd. HH:mm:ss</code>
     * <p>
     * <code>MM/dd/yyyy hh:mm:ss aaa</code>
     * 
     * @param dateTimeString
     *            The String to parse.
     * @return The time of the String in milliseconds since epoch.
     * @throws ParseException
     *             if none of the previously mentioned formats can parse the
     *             given string.
     */
    private static long parseDateTime(String dateTimeString) throws ParseException {
        // SimpleDateFormat is not thread-safe, so make sure
        // no other thread uses the formats at the same time.
        synchronized (dateTimeAmPmFormat) {
            // The lock on dateTimeAmPmFormat guards all four formats, which are tried in a fixed
            // order with the first success returned; for "07/30/2010 02:00:00 PM" the first three
            // stop at the '/' and only the last one parses it.
            try {
                return Host.isoDateTimeFormat.parse(dateTimeString).getTime();
            }
            catch (ParseException pe1) {
                try {
                    return Host.dashDateTimeFormat.parse(dateTimeString).getTime();
                }
                catch (ParseException pe2) {
                    try {
                        return Host.dottedDateTimeFormat.parse(dateTimeString).getTime();
                    }
                    catch (ParseException pe3) {
                        // Only this last attempt lets its ParseException reach the caller.
                        return Host.dateTimeAmPmFormat.parse(dateTimeString).getTime();
                    }
                }
            }
        }
    }

    /**
     * Reads fields by fixed position: 0 status, 1 service type, 2 id, 3 name, 4 description, 5
     * email, 6 IP, 7 last online, 8 last used, 11 license expiry, 15 group id, 16 group name, 17
     * build marker. Returns true on success; any exception, such as a short array or a non-numeric
     * number, is logged and reported as failure.
     */
    private final boolean populateFromFields(String[] fields) {
        boolean errRet = false;

        try {

            // A null or the text "null" becomes 0, so a missing status shows as offline.
            hostStatus = Integer.parseInt((fields[0] != null && !"null".equals(fields[0])) ? fields[0] : "0");
            // Computed without the Wake-on-LAN suffix; setHostStatus or setWOLReady later
            // recompute it using wolable.
            hostStatusString = getHostStatus(hostStatus, false);

            serviceType = Integer.parseInt((fields[1] != null && !"null".equals(fields[1])) ? fields[1] : "0");
            // For example service type 8 picks the ninth entry, 10 or higher gives
            // ServiceTypeUnknown, and a negative value throws and fails the whole parse.
            serviceTypeString = (serviceType < ServiceTypeArray.length) ? ServiceTypeArray[serviceType] : ServiceTypeUnknown;

            hostId = fields[2];

            // Without an id the host is rejected and the remaining fields keep their constructor
            // defaults.
            if ((hostId == null) || hostId.equals("null"))
                errRet = true;
            else {
                setHostName(fields[3]);
                hostDescription = fields[4];
                email = fields[5];
                hostIp = fields[6];

                // These take raw millisecond numbers; unlike the string setters, date text here
                // throws and fails the whole parse.
                lastOnline = Long.parseLong(fields[7]);
                lastUsed = Long.parseLong(fields[8]);

                licenseExpires = Long.parseLong(fields[11]);

                groupId = Integer.parseInt(fields[15]);
                groupName = fields[16];

                // Digits pass through URL encoding unchanged, so "1234" stays "1234" and parses to
                // 1234 below.
                encodedValue = URLEncoder.encode(fields[17]);

                // a missing build marker ("null") counts as build number 0
                String buildMarker = encodedValue;
                if ((buildMarker == null) || "null".equals(buildMarker)) buildMarker = "0";

                // Parsed as an int, then widened into the long field.
                buildNumber = Integer.parseInt(buildMarker);

            }
        }
        catch (Exception e) {

            logger.errorWithThrowable("Parse error!", e, FileLogger.DEBUG);
            errRet = true;

        }

        return !errRet;
    }

    /**
     * Returns a fully populated Host, or null when populateFromFields fails, so callers must check
     * for null.
     */
    public static final Host getHostInfo(String[] fields) {
        Host hostInfo = new Host();

        if (hostInfo.populateFromFields(fields)) return hostInfo;

        return null;    // on error we return null not the invalid Host object.
    }

    /**
     * Uses localized messages when a localization handler exists and English fallbacks otherwise.
     * Codes other than online, offline and in-session get an offline prefix, so STATE_EXPIRED
     * gives "Offline | Expired"; offline with showWolable adds the Wake-on-LAN label; an unlisted
     * code such as 7 gives the unknown text.
     */
    public static String getHostStatus(int code, boolean showWolable) {
        String statusString = null;
        LocalizationHelper locHandler = MainController.getInstance().getLocalizationHandler();

        // built lazily on first use
        if (statusNames == null) {
            // Built once from whatever handler exists on the first call and reused afterwards,
            // even if a handler becomes available later.
            statusNames = new LinkedHashMap<Integer, String>();

            statusNames.put(Host.STATE_OFFLINE, (locHandler != null) ? locHandler.getMessage(284) : "Offline");
            statusNames.put(Host.STATE_ONLINE, (locHandler != null) ? locHandler.getMessage(53) : "Online");
            statusNames.put(Host.STATE_EXPIRED, (locHandler != null) ? locHandler.getMessage(367) : "Expired");
            statusNames.put(Host.STATE_BANNED, (locHandler != null) ? locHandler.getMessage(503) : "Banned");
            statusNames.put(Host.STATE_INSESSION, (locHandler != null) ? locHandler.getMessage(457) : "In session");
            statusNames.put(Host.STATE_SUBSCRIPTIONLIMITREACHED, (locHandler != null) ? locHandler.getMessage(344) : "Subscription limit reached");
            statusNames.put(Host.STATE_DELETED, (locHandler != null) ? locHandler.getMessage(158) : "Deleted");
            statusNames.put(Host.STATE_UNUSED, (locHandler != null) ? locHandler.getMessage(489) : "Unused");
        }

        statusString = statusNames.get(Integer.valueOf(code));

        // e.g. "Offline | Expired"
        if ((statusString != null) && (code != Host.STATE_ONLINE) && (code != Host.STATE_OFFLINE) && (code != Host.STATE_INSESSION))
            statusString = ((locHandler != null) ? locHandler.getMessage(284) : "Offline") + " | " + statusString;

        // Offline | Wake on Lan (if Wake On Lan enabled)
        if ((code == Host.STATE_OFFLINE) && (showWolable == true)) {
            // The string is never null here, because offline is always in the map.
            statusString += " | " + ((locHandler != null) ? locHandler.getMessage(133) : "Wake On LAN");
        }

        if (statusString == null) statusString = (locHandler != null) ? locHandler.getMessage(93) : "Unknown";

        return statusString;
    }

    /**
     * The default choice is inserted at index 0 so it is listed first; if several are marked
     * default, the last one added ends up first.
     */
    public void addLoginDomain(String label, String value, boolean isDefault) {
        if (this.loginDomainList == null)
            this.loginDomainList = new ArrayList<LabeledChoice>();
        
        if (isDefault) {  // put to top of list 
            this.loginDomainList.add(0, new LabeledChoice(label, value, isDefault));
        } else {
            this.loginDomainList.add(new LabeledChoice(label, value, isDefault));
        }
    }

    /**
     * Empties the list but keeps it, so getLoginDomains afterwards returns an empty list rather
     * than null; loginDomainInfo is left untouched.
     */
    public void clearDomainInfos() {
        if (this.loginDomainList != null) {
            this.loginDomainList.clear();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal exactly when HostComparator rates the two hosts as 0; null and non-Host objects
        // are never equal.
        if (o instanceof Host) {
            if (hostComparator == null)
                hostComparator = new HostComparator();
            
            return (hostComparator.compare(this, (Host) o) == 0);
        }
        return false;
    }

    public long getBuildNumber() {
        return this.buildNumber;
    }

    public int getGroupId() {
        return this.groupId;
    }

    /**
     * Returns 0 when hostId is null or not a number, after logging the value.
     */
    public long getHostId() {
        long hId = 0;
        try {
            hId = Long.valueOf(hostId);
        }
        catch (NumberFormatException e) {
            this.logger.error("NumberFormatException ! HostID = '" + hostId + "'", FileLogger.DEBUG);
        }
        return hId;
    }

    public int getHostStatus() {
        return this.hostStatus;
    }

    /**
     * Index 0 is major, 1 minor, 2 build; an index beyond the array returns -1.
     */
    public long getHostVersion(int part) {
        if ((hostVersion != null) && (hostVersion.length > part)) {
            return hostVersion[part];
        }

        return -1;
    }

    /**
     * For {3, 2, 140} returns "3.2.140"; returns an empty string when fewer than three parts
     * exist.
     */
    public String getHostVersion() {
        String hv = "";

        if ((hostVersion != null) && (hostVersion.length >= 3)) {

            StringBuilder hvStrBuilder = new StringBuilder(64);
            hvStrBuilder.append(hostVersion[0]);
            hvStrBuilder.append(".");
            hvStrBuilder.append(hostVersion[1]);
            hvStrBuilder.append(".");
            hvStrBuilder.append(hostVersion[2]);

            hv = hvStrBuilder.toString();
        }

        return hv;
    }

    public String[] getLoginDomainInfo() {
        return loginDomainInfo;
    }

    public List<LabeledChoice> getLoginDomains() {
        return loginDomainList;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getPasscodeMask() {
        return passcodeMask;
    }

    public long getWOLCommandTime() {
        return this.wolCommandTime;
    }

    /**
     * Whole seconds since the last Wake-on-LAN command; negative when wolCommandTime is
     * Long.MAX_VALUE.
     */
    public long getWOLCommandTimeDiff() {
        return ((System.currentTimeMillis() - wolCommandTime) / 1000);
    }

    public boolean isFreeProduct() {
        return (this.productType == PRODUCT_FREE);
    }

    public boolean isLinux() {
        return (osType == 4);
    }

    /**
     * True for osType 3 or for a build number in the fixed list, whatever osType says.
     */
    public boolean isMac() {
        boolean mac = false;

        // The long build number is narrowed to int for the lookup in the Integer set.
        int buildNum = Long.valueOf(getBuildNumber()).intValue();
        Set<Integer> macBuildNums = new HashSet<Integer>(Arrays.asList(697, 685, 684, 681, 675, 649, 622, 612, 611, 610, 609, 608));

        if ((this.osType == 3) || (macBuildNums.contains(buildNum))) {
            mac = true;
        }

        return mac;
    }

    public boolean isWOLReady() {
        return this.wolReady;
    }

    public boolean isWolable() {
        return this.wolable;
    }

    public void setBuildNumber(long buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHostDescriptionAndName(String description) {
        this.hostDescription = description;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setHostIp(String ip) {
        this.hostIp = ip;
    }

    public void setHostName(String hname) {
        this.hostName = hname;
    }

    /**
     * Recomputes the display text with the current wolable flag, so setWolable must be called
     * first for the Wake-on-LAN suffix to appear.
     */
    public void setHostStatus(int status) {
        this.hostStatus = status;
        this.hostStatusString = Host.getHostStatus(status, wolable);
    }

    /**
     * Does nothing if the array holds fewer than three parts.
     */
    public void setHostVersion(long major, long minor, long build) {
        if ((this.hostVersion != null) && (this.hostVersion.length >= 3)) {
            this.hostVersion[0] = major;
            this.hostVersion[1] = minor;
            this.hostVersion[2] = build;
        }
    }

    /**
     * As in setLastUsed and setLicenseExpires, a string no format accepts is logged and the
     * previous value is kept.
     */
    public void setLastOnline(String lastOnline) {
        try {
            this.lastOnline = Host.parseDateTime(lastOnline);
        }
        catch (ParseException e) {
            this.logger.error(e.getMessage(), FileLogger.DEBUG);
        }
    }

    public void setLastUsed(String lastUsed) {
        try {
            this.lastUsed = Host.parseDateTime(lastUsed);
        }
        catch (ParseException e) {
            this.logger.error(e.getMessage(), FileLogger.DEBUG);
        }
    }

    public void setLicenseExpires(String licenseExpires) {
        try {
            this.licenseExpires = Host.parseDateTime(licenseExpires);
        }
        catch (ParseException e) {
            this.logger.error(e.getMessage(), FileLogger.DEBUG);
        }
    }

    public void setLoginDomainInfo(String[] loginDomainInfo) {
        this.loginDomainInfo = loginDomainInfo;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setPasscodeMask(String passcodeMask) {
        this.passcodeMask = passcodeMask;
    }

    /**
     * Values outside 0 to 5 are stored as 0, then the service text is derived again.
     */
    public void setProductType(int type) {
        this.productType = (type < 0) || (type > 5) ? 0 : type;
        updateServiceTypeString();
    }

    /**
     * Same clamping as setProductType; setting 1 switches the text to the trial variant unless the
     * product is free.
     */
    public void setSubscriptionType(int type) {
        this.subscriptionType = (type < 0) || (type > 5) ? 0 : type;
        updateServiceTypeString();
    }

    /**
     * For 30 the stored time is now minus 30000 ms, so getWOLCommandTimeDiff returns about 30
     * right away; a negative age stores Long.MAX_VALUE instead.
     */
    public void setWOLCommandTimeDiff(long secondsSinceLast) {
        if (secondsSinceLast >= 0)
            wolCommandTime = (System.currentTimeMillis() - (secondsSinceLast * 1000));
        else
            wolCommandTime = Long.MAX_VALUE;
    }

    /**
     * Recomputes the status text from wolable, not from the new wolReady value.
     */
    public void setWOLReady(boolean wolReady) {
        this.wolReady = wolReady;
        this.hostStatusString = Host.getHostStatus(this.hostStatus, wolable);
    }

    /**
     * Does not refresh hostStatusString; that happens on the next setHostStatus or setWOLReady
     * call.
     */
    public void setWolable(boolean wol) {
        this.wolable = wol;
    }

    /**
     * Starts with Object's class-name-and-hash text, followed by the main fields.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.toString());
        sb.append(String.format("[ID: %s; Status: %d, ServiceType: %d, Hostname: %s; Descr.: %s; email: %s; IP: %s; LastOnline: %d; LastUsed: %d; WOLAble: %s; WOLReady: %s]",
                hostId, hostStatus, serviceType, hostName, hostDescription, email, hostIp, lastOnline, lastUsed,
                wolable, wolReady));

        return sb.toString();
    }

    /**
     * Queries only when all three version parts are still zero and the connection controller
     * returns a non-zero native id; in every case it then logs the version and platform, where
     * anything that is neither Mac nor Linux is logged as Windows.
     */
    public void updateHostVersionIfRequired() {
        if ((hostVersion != null) && (hostVersion.length >= 3) && (hostVersion[0] == 0) && (hostVersion[1] == 0) && (hostVersion[2] == 0)) {
            long connectionId = MainController.getInstance().getConnectionController(false).getNativeController(false);
            if (connectionId != 0)
                MainController.getIgnitionLib().getHostDetails(connectionId, this);
        }

        logger.warning("MiviLin host: " + getHostVersion() + " " + (isMac() ? "Mac" : (isLinux() ? "Linux" : "Windows")), FileLogger.ZONE_B);
    }

    // public members
    public String hostStatusString;
}

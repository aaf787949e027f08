/*
 * Represents one remote host as a mutable, serializable record. It is filled either from a
 * positional string array through getHostInfo, or field by field through the setters. Status and
 * service type are each kept as a numeric code plus a display text. The status text is derived
 * through getHostStatus whenever the status is set. The service text comes from ServiceTypeArray
 * during parsing, but setProductType and setSubscriptionType recompute it through
 * updateServiceType, so the last of these calls decides it. Date setters take strings in several
 * layouts and store epoch milliseconds. Status names sit in a static map shared by all instances.
 */
package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.resources.StringResources;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds data for a host: status, ID, metadata, service type and wake on lan
 * related data.
 */
public class Host implements Serializable {

	/**
	 * Status codes. getHostStatus maps each one to a display name, and any other value falls back
	 * to an unknown label.
	 */
	public static final int STATE_OFFLINE = 0;
	public static final int STATE_ONLINE = 1;
	public static final int STATE_EXPIRED = 2;
	public static final int STATE_BANNED = 3;
	public static final int STATE_INSESSION = 4;
	public static final int STATE_SUBSCRIPTIONLIMITREACHED = 5;
	public static final int STATE_DELETED = 99;
	public static final int STATE_UNUSED = 255;

	/**
	 * Product type compared in updateServiceType and isFreeProduct.
	 */
	public final static int PRODUCT_FREE = 1; 

	public final static String ServiceTypeUnknown = "Unknown";
	/**
	 * Indexed by the numeric service type in fillFromFields. A code at or beyond the array length
	 * of 10 yields ServiceTypeUnknown. A negative code throws inside the try block, so the parse
	 * is reported as failed.
	 */
	public final static String ServiceTypeArray[] = {
        /* 0 */"MiviLin Pro Trial",
        /* 1 */"MiviLin Pro",
        /* 2 */"MiviLin Pro",
        /* 3 */"MiviLin Pro",
        /* 4 */"Hourly",
        /* 5 */"Bandwidth based",
        /* 6 */"MiviLin Pro",
        /* 7 */"MiviLin Pro",
        /* 8 */"MiviLin Free",
        /* 9 */"MiviLin Pro Trial"
    };
	
	
	/**
	 * Built on the first getHostStatus call and then kept for the life of the class, so the names
	 * come from whatever string resources were available at that moment.
	 */
	private static Map<Integer, String> statusNames = null;

	private static Logger log = LogFactory.getLogger(Host.class.getSimpleName());

	/**
	 * Static, so every fillFromFields call on any Host overwrites the same build-number text.
	 */
	private static String buildNumberString = "";

	/**
	 * SimpleDateFormat instances are not thread-safe, which is why parseDate uses these shared
	 * instances only while holding a lock.
	 */
	private static final SimpleDateFormat formatSlashes12h = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");
	private static final SimpleDateFormat formatDashes = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	private static final SimpleDateFormat formatDots = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
	private static final SimpleDateFormat formatIso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// All date strings are parsed as UTC.
	static {
		// Only the ISO layout is made strict; the other three stay lenient, so they roll over
		// out-of-range fields rather than reject them.
		TimeZone tz = TimeZone.getTimeZone("UTC"); 
		formatSlashes12h.setTimeZone(tz);
		formatDashes.setTimeZone(tz);
		formatDots.setTimeZone(tz);
		formatIso.setTimeZone(tz);
		formatIso.setLenient(false);
	}

	// Tries the known date formats in turn.
	private static long parseDate(String dateString) throws ParseException {
		// One lock on formatSlashes12h guards all four formatters. The layouts are tried in order:
		// ISO first because it is strict, then dashes, then dots, then the 12-hour slash form.
		// Only the last ParseException reaches the caller. For example, text in the yyyy.MM.dd.
		// layout fails the first two and is parsed by formatDots.
		synchronized (formatSlashes12h) {
			long result;
			try {
				result = formatIso.parse(dateString).getTime();
			} catch (ParseException e) {
				try {
					result = formatDashes.parse(dateString).getTime();
				} catch (ParseException e2) {
					try {
						result = formatDots.parse(dateString).getTime();
					} catch (ParseException e3) {
						result = formatSlashes12h.parse(dateString).getTime();
					}
				}
			}

			return result;
		}
	}

	/**
	 * The free product takes precedence over any subscription; subscription type 1 gives the trial
	 * label, and every other case gives the paid label. This replaces any text that fillFromFields
	 * took from ServiceTypeArray, without changing serviceType.
	 */
	private void updateServiceType() {
		if (productType == PRODUCT_FREE) {
			serviceTypeString = "MiviLin Free";
		} else if (subscriptionType == 1) {
			serviceTypeString = "MiviLin Pro Trial";
		} else {
			serviceTypeString = "MiviLin Pro";
		}
	}

	/**
	 * Created on the first equals call and reused afterwards.
	 */
	private HostComparator comparator = null;

	/**
	 * Keep the code and the text in step by going through setHostStatus.
	 */
	public int hostStatus = 0;
	public String hostStatusString;
	public int serviceType = 0;
	public String serviceTypeString;

	public String hostId = null;
	public String hostName = null;
	public String hostDescription = null;
	public String email = null;
	public String hostIp = null;
	/**
	 * Epoch milliseconds, taken as a number in fillFromFields or as a date string in the setters.
	 * The value is 0 until set.
	 */
	public long lastOnline = 0;
	public long lastUsed = 0;
	public long licenseExpires = 0;
	public int groupId = 0;
	public String groupName = null;

	private long buildNumber = 0;
	private boolean wolable = false;
	private int subscriptionType = 0;
	private int productType = 0;
	/**
	 * Epoch milliseconds at which the wake-on-LAN command counts as sent. It is Long.MAX_VALUE
	 * after setWOLCommandTimeDiff receives a negative age.
	 */
	private long wolCommandTime = 0;
	private boolean wolReady = false;

	private int loginType = 9;
	private String[] loginDomainInfo = {};
	/**
	 * Stays null until the first addLoginDomain call.
	 */
	private ArrayList<Domain> loginDomains;
	private String passcodeMask = "";

	/**
	 * Fills the members of the Host from the given field array.
	 * 
	 * @param arrParam
	 *            Host information fields.
	 * @return false if the fields hold no valid host or could not be parsed.
	 */
	private final boolean fillFromFields(String[] arrParam) {
		// Fields 0 and 1 treat null or the literal text "null" as 0. The rest are read only when
		// field 2 holds an ID. Indices 9, 10 and 12 to 14 are skipped, and index 17 is the last
		// one read, so a shorter array throws. Any exception is logged and makes the method return
		// false, leaving the fields set so far in place.
		boolean hasError = false;
		try {
			hostStatus = Integer.parseInt((arrParam[0] != null && !"null".equals(arrParam[0])) ? arrParam[0] : "0");
			hostStatusString = getHostStatus(hostStatus);
			serviceType = Integer.parseInt((arrParam[1] != null && !"null".equals(arrParam[1])) ? arrParam[1] : "0");
			serviceTypeString = serviceType < ServiceTypeArray.length ? ServiceTypeArray[serviceType] : ServiceTypeUnknown;

			hostId = arrParam[2];
			// A missing ID counts as a failure even though status and service type are already
			// stored.
			if (hostId != null && !hostId.equals("null")) {
				hostName = arrParam[3];
				hostDescription = arrParam[4];
				email = arrParam[5];
				hostIp = arrParam[6];
				lastOnline = Long.parseLong(arrParam[7]);
				lastUsed = Long.parseLong(arrParam[8]);
				licenseExpires = Long.parseLong(arrParam[11]);
				groupId = Integer.parseInt(arrParam[15]);
				groupName = arrParam[16];
				// The build-number text is URL-encoded before parsing. Plain digits such as "1234"
				// pass through unchanged and give 1234, "null" gives 0, and text with a space
				// turns into "+" and fails the parse.
				buildNumberString = URLEncoder.encode(arrParam[17]);
				buildNumber = Integer
						.parseInt((buildNumberString != null && !"null".equals(buildNumberString)) ? buildNumberString
								: "0");
			} else {
				hasError = true;
			}
		}
		catch (Exception e) {
			hasError = true;
			log.write("Parse error!", e, LogFactory.errorLevel);
		}

		return (!(hasError));
	} // end of fillFromFields()

	/**
	 * Returns null when fillFromFields reports failure, so callers must check the result.
	 */
	public final static Host getHostInfo(String[] anSingleParam) {
		Host result = new Host();
		boolean hasError = !result.fillFromFields(anSingleParam);
		return (!hasError) ? result : null;

	} // end of getHostInfo()

	/**
	 * Uses localized strings when the app's string resources are present and English defaults
	 * otherwise; the in-session name is always English. A code with no entry, such as 7, gets the
	 * unknown label.
	 */
	public static String getHostStatus(final int status) {
		StringResources locRm = AppContext.getInstance().getStringResources();

		if (statusNames == null) {
			statusNames = new LinkedHashMap<Integer, String>();
			statusNames.put(Integer.valueOf(STATE_OFFLINE), locRm != null ? locRm.getString(267) : "Offline");
			statusNames.put(Integer.valueOf(STATE_ONLINE), locRm != null ? locRm.getString(49) : "Online");
			statusNames.put(Integer.valueOf(STATE_EXPIRED), locRm != null ? locRm.getString(346) : "Expired");
			statusNames.put(Integer.valueOf(STATE_BANNED), locRm != null ? locRm.getString(470) : "Banned");
			statusNames.put(Integer.valueOf(STATE_INSESSION), "In session");
			statusNames.put(Integer.valueOf(STATE_SUBSCRIPTIONLIMITREACHED), locRm != null ? locRm.getString(327)
					: "Subscription limit reached");
			statusNames.put(Integer.valueOf(STATE_DELETED), locRm != null ? locRm.getString(145) : "Deleted");
			statusNames.put(Integer.valueOf(STATE_UNUSED), locRm != null ? locRm.getString(459) : "Unused");
		}

		String result = statusNames.get(Integer.valueOf(status));
		if (result == null) {
			result = locRm != null ? locRm.getString(84) : "Unknown";
		}
		return result;
	}

	/**
	 * Preferred entries are inserted at index 0, so the most recently added preferred domain comes
	 * first, and non-preferred ones keep insertion order after them.
	 */
	public void addLoginDomain(String login, String domain, boolean isPreferred) {
		if (loginDomains == null) {
			loginDomains = new ArrayList<Domain>();
		}

		if (isPreferred) {
			loginDomains.add(0, new Domain(login, domain, isPreferred));
		} else {
			loginDomains.add(new Domain(login, domain, isPreferred));
		}
	}

	/**
	 * Empties the list without setting it back to null; before any add the list is still null.
	 */
	public void clearDomainInfos() {
		if (loginDomains != null) {
			loginDomains.clear();
		}
	}

	/**
	 * Equality is decided entirely by HostComparator returning 0. A null argument or a non-Host
	 * argument gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Host) {
			if (comparator == null) {
				comparator = new HostComparator();
			}

			result = comparator.compare(this, (Host) o) == 0;
		}

		return result;
	}

	public long getBuildNumber() {
		return buildNumber;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Parses the string ID; a null or non-numeric ID is logged and gives 0.
	 */
	public long getHostId() {
		long result = 0;
		try {
			result = Long.valueOf(hostId);
		} catch (NumberFormatException e) {
			log.write("NumberFormatException ! HostID = '" + hostId + "'", LogFactory.errorLevel);
		}
		return result;
	}

	public int getHostStatus() {
		return hostStatus;
	}

	public String[] getLoginDomainInfo() {
		return loginDomainInfo;
	}

	/**
	 * Returns the live list, or null if no domain was ever added.
	 */
	public List<Domain> getLoginDomains() {
		return loginDomains;
	}

	public int getLoginType() {
		return loginType;
	}

	public String getPasscodeMask() {
		return passcodeMask;
	}

	public long getWOLCommandTime() {
		return wolCommandTime;
	}

	/**
	 * Whole seconds since wolCommandTime, by integer division; for example, 4500 ms ago gives 4.
	 */
	public long getWOLCommandTimeDiff() {
		long result = System.currentTimeMillis();
		return (result - wolCommandTime) / 1000;
	}

	public boolean isFreeProduct() {
		return productType == PRODUCT_FREE;
	}

	public boolean isWOLReady() {
		return wolReady;
	}

	public boolean isWolable() {
		return wolable;
	}

	public void setBuildNumber(long aBuildValue) {
		buildNumber = aBuildValue;
	}

	public void setEmail(String anEmail) {
		email = anEmail;
	}

	public void setGroupId(int aGroupId) {
		groupId = aGroupId;
	}

	/**
	 * Only hostDescription is assigned; hostName is left untouched.
	 */
	public void setHostDescriptionAndName(String aDescription) {
		hostDescription = aDescription;
	}

	public void setHostId(String aNewId) {
		hostId = aNewId;
	}

	public void setHostIp(String aHostIp) {
		hostIp = aHostIp;
	}

	public void setHostName(String aHostName) {
		hostName = aHostName;
	}

	public void setHostStatus(int aStatus) {
		hostStatus = aStatus;
		hostStatusString = getHostStatus(aStatus);
	}

	/**
	 * A string that no layout accepts is logged, and the previous value stays in place.
	 */
	public void setLastOnline(String aLastOnlineTimeStamp) {
		try {
			lastOnline = parseDate(aLastOnlineTimeStamp);
		} catch (ParseException ex) {
			log.write(ex.getMessage(), LogFactory.errorLevel);
		}
	}

	public void setLastUsed(String aLastUsedTimeStamp) {
		try {
			lastUsed = parseDate(aLastUsedTimeStamp);
		} catch (ParseException ex) {
			log.write(ex.getMessage(), LogFactory.errorLevel);
		}
	}

	public void setLicenseExpires(String aDateString) {
		try {
			licenseExpires = parseDate(aDateString);
		} catch (ParseException ex) {
			log.write(ex.getMessage(), LogFactory.errorLevel);
		}
	}

	public void setLoginDomainInfo(String[] aLoginDomainInfo) {
		this.loginDomainInfo = aLoginDomainInfo;
	}

	public void setLoginType(int aLoginType) {
		this.loginType = aLoginType;
	}

	public void setPasscodeMask(String aPasscodeMask) {
		this.passcodeMask = aPasscodeMask;
	}

	/**
	 * Values outside 0 to 5 are stored as 0, and the service text is then recomputed.
	 */
	public void setProductType(int aType) {
		if (aType >= 0 && aType <= 5) {
			productType = aType;
		} else {
			productType = 0;
		}
		updateServiceType();
	}

	public void setSubscriptionType(int aType) {
		if (aType >= 0 && aType <= 5) {
			subscriptionType = aType;
		} else {
			subscriptionType = 0;
		}
		updateServiceType();
	}

	/**
	 * Takes the age in seconds and back-dates the command time from now. For example, 30 stores
	 * now minus 30000 ms, so getWOLCommandTimeDiff then reports about 30.
	 */
	public void setWOLCommandTimeDiff(long aValue) {
		if (aValue >= 0) {
			wolCommandTime = System.currentTimeMillis() - aValue * 1000;
		} else {
			wolCommandTime = Long.MAX_VALUE;
		}
	}

	public void setWOLReady(boolean aWOLReady) {
		wolReady = aWOLReady;
	}

	public void setWolable(boolean aWolable) {
		wolable = aWolable;
	}

	@Override
	public String toString() {
		// Appends the main fields to Object's default text; license, group and login data are left
		// out.
		return super.toString()
				+ String.format(
						"[ID: %s; Status: %d, ServiceType: %d, Hostname: %s; Descr.: %s; email: %s; IP: %s; LastOnline: %d; LastUsed: %d; WOLAble: %s; WOLReady: %s]",
						hostId, hostStatus, serviceType, hostName, hostDescription, email, hostIp, lastOnline,
						lastUsed, wolable, wolReady);
	}

} // end of Host

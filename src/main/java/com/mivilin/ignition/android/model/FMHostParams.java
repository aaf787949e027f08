/*
 * Gives typed access to a host connection's string parameter map, reading each key through the
 * inherited getString, getInt, getLong and getBoolean helpers. The computer and profile IDs are
 * not in the map; they come from the constructor and can be replaced later by the setters.
 */
package com.mivilin.ignition.android.model;

import java.util.HashMap;

public class FMHostParams extends FMParams {

	/**
	 * Held apart from the parameter map, so the map readers never see or change it.
	 */
	private long profileID;
	private long computerID;

	/**
	 * computerID is required; a null profileID is stored as 0.
	 */
	public FMHostParams(HashMap<String, String> databytes, long computerID, Long profileID) {
		super(databytes);

		this.computerID = computerID;
		// The Long is unboxed only on the non-null branch, so a null argument cannot throw here.
		this.profileID = (profileID != null) ? profileID : 0;
	}

	public FMHostParams(HashMap<String, String> databytes) {
		// Both IDs end up 0 here, because the null profile ID falls back to 0.
		this(databytes, 0, null);
	}

	public String getHostId() {
		return getString("HostID");
	}

	public int getAdaptiveCompression() {
		return getInt("adaptivecompression");
	}

	public String getCACert() {
		return getString("CACERT");
	}

	public int getCommV() {
		return getInt("commv");
	}

	public int getCompressionLevel() {
		return getInt("compression");
	}

	public long getComputerID() {
		return computerID;
	}

	public String getFeatures() {
		return getString("Feat");
	}

	public boolean getForceTunnel() {
		return getBoolean("ForceTunnel");
	}

	public String getHost() {
		return getString("HOST");
	}

	public long getIDLETimeOut() {
		// The stored value is scaled by 1000: 30 gives 30000; missing or bad values give 0.
		return getLong("idletimeo") * 1000;
	}

	public long getMMCid() {
		return getLong("MMCID");
	}

	public String getMMHost() {
		return getString("MMHOST");
	}

	public int getMMPort() {
		return getInt("MMPORT");
	}

	public int getMMPortMax() {
		return getInt("mmportmax");
	}

	public int getMMPortMin() {
		return getInt("mmportmin");
	}

	public String getMMSid() {
		return getString("MMSID");
	}

	public int getMMTimeo() {
		return getInt("MMTIMEO");
	}

	public String getMachine() {
		// Line breaks become spaces: "a\r\nb" gives "a b".
		return getString("machine").replace("\n", " ").replace("\r", "");
	}

	public boolean getNATUDP() {
		return getBoolean("NATUDP");
	}

	public int getNATUDPTakeover() {
		return getInt("NATUDPTAKEOVER");
	}

	public int getPort() {
		return getInt("PORT");
	}

	public long getProfileID() {
		return profileID;
	}

	/**
	 * No range check; 0 is the value the constructors use when no ID is given.
	 */
	public void setProfileID(long profileID) {
		this.profileID = profileID;
	}

	public void setComputerID(long computerID) {
		this.computerID = computerID;
	}

	public String getRACert() {
		return getString("RACERT");
	}

	public boolean getRawSSL() {
		return getBoolean("RAWSSL");
	}

	/**
	 * True for any non-empty value except "0" or "false".
	 */
	public boolean getSSL() {
		return getBoolean("SSLOK");
	}

	public String getSessionID() {
		return getString("SessionID");
	}

	public long getStallTimeOut() {
		// Scaled by 1000 like the idle timeout.
		return getLong("stalltimeo") * 1000;
	}
}

/*
 * Holds file manager parameters as a string map whose keys are stored and looked up in lowercase,
 * so names are case-insensitive. Typed getters turn missing or bad values into "", false or 0.
 * Parcelling writes the entry count and then key and value pairs, and the reading constructor
 * reads back that same layout. The public constructor uses the caller's map itself, so the default
 * entries it adds also appear in that map.
 */
package com.mivilin.ignition.android.preference;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;

import java.util.HashMap;
import java.util.Set;

public class FMContextParams implements Parcelable {

	private static Logger logger = LogFactory.getLogger("FMContextParams");

	public static final Parcelable.Creator<FMContextParams> CREATOR = new FMContextParamsCreator();

	protected String getString(String name) {
		String s = "";

		// The lookup name is lowercased, so an entry put straight into the caller's map under
		// "Lang" is not found, while one added through addFMParam is.
		if (params.containsKey(name.toLowerCase())) {
			s = params.get(name.toLowerCase());
		}

		// A missing key or a null value both give "", never null.
		return (s == null) ? "" : s;
	}

	/**
	 * If params is still null, the map is created on first add.
	 */
	public void addFMParam(String name, String value) {
		if (params == null) {
			params = new HashMap<String, String>();
		}

		// "Lang" and "lang" are the same entry; the later add replaces the earlier value.
		params.put(name.toLowerCase(), value);
	}

	protected boolean getBoolean(String name) {
		boolean val = false;

		if (params.containsKey(name.toLowerCase())) {
			String v = params.get(name.toLowerCase());
			// "0", "false", "FALSE" and "" give false, while "1", "yes" or "2" give true.
			if (v != null && v.length() >= 1 && !v.equals("0") && !v.equalsIgnoreCase("false")) {
				val = true;
			}
		}

		return val;
	}

	protected int getInt(String name) {
		int val = 0;

		if (params.containsKey(name.toLowerCase())) {
			String v = params.get(name.toLowerCase());
			if (v != null) {
				try {
					// Text that is not a whole number in int range, such as "3000000000" or " 5",
					// gives 0.
					val = Integer.valueOf(v);
				} catch (NumberFormatException e) {
					val = 0;
				}
			}
		}

		return val;
	}
	
	public void clear(){
		if (params!=null){
			params.clear();
		}
	}

	protected long getLong(String name) {
		long val = 0;

		if (params.containsKey(name.toLowerCase())) {
			String v = params.get(name.toLowerCase());
			if (v != null) {
				try {
					// Same rule as getInt, with long range.
					val = Long.valueOf(v);
				} catch (NumberFormatException e) {
					val = 0;
				}
			}
		}

		return val;
	}

	public String getBrand() {
		String s = getString("Brand");

		// "RA" is turned into "", and any other brand is returned as stored.
		if (s != null && s.equals("RA")) {
			s = "";
		}

		return s;
	}

	public String getCopyright() {
		// Line breaks become spaces and carriage returns are dropped, so "a\r\nb" becomes "a b".
		return getString("COPYRIGHT").replace("\n", " ").replace("\r", "");
	}

	public String getProductName() {
		return getString("PRODUCTNAME");
	}

	public String getHostOS() {
		return getString("HostOS");
	}

	public String getHostLang() {
		String s = getString("Lang");

		// Only exactly "en" is blanked; "EN" or "en-US" pass through.
		if (s.equals("en")) {
			s = "";
		}

		return s;
	}

	public String getParamByKey(String name) {
		// Unlike getString, this returns null for a missing key.
		return params.get(name.toLowerCase());
	}

	private FMContextParams(Parcel source) {
		params = new HashMap<String, String>();
		int n = source.readInt();
		// A failing entry stops reading the rest of the parcel.
		try {
			String name;
			String value;
			// A count of zero or less reads nothing; each name is lowercased again by addFMParam.
			for (; n > 0; --n) {
				name = source.readString();
				value = source.readString();
				addFMParam(name, value);
			}
		} catch (Exception e) {
			logger.error(e.toString(), LogFactory.FILE_MANAGER);
		}
	}

	private HashMap<String, String> params;

	public FMContextParams(HashMap<String, String> params) {
		if (params == null) {
			this.params = new HashMap<String, String>();
		} else {
			this.params = params;
		}

		// These puts replace any same-named entries from the caller's map.
		addFMParam("Brand", "ExampleBrand");
		addFMParam("PRODUCTNAME", "Ignition");
		addFMParam("HostOS", "Android");
		addFMParam("Lang", AppContext.getInstance().getLanguageSettings().getLanguageCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void dump() {
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				logger.debug("FMParam: " + key + " = " + value, LogFactory.FILE_MANAGER);
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Set<String> keys = params.keySet();

		// The count goes first because the reading constructor needs it to know how many pairs
		// follow.
		dest.writeInt(params.size());

		for (String key : keys) {
			String value = params.get(key);
			dest.writeString(key);
			dest.writeString(value);
		}
	}

}

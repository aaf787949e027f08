/*
 * Typed getters over named entries of the inherited parameter set. Each one reads one key, and
 * getOpts parses its value as a long through the inherited getLong.
 */
package com.mivilin.ignition.android.model;

import java.util.HashMap;

import app.device.FmContextParams;

public class FMParams extends FmContextParams {
	
	public FMParams(HashMap<String, String> fmParams) {
		super(fmParams);
	}

	public String getHistory() {
		return getString("RHISTORY");
	}

	public long getOpts() {
		return getLong("Opts");
	}

	public String getForceCWD() {
		return getString("ForceCWD");
	}

	public String getSettingsKey() {
		return getString("SettingsKey");
	}

	public String getSettingsSubKey() {
		return getString("SettingsSubKey");
	}

	public String getMachine() {
		return getString("machine");
	}
}

package com.mivilin.ignition.android.preference;

import java.util.HashMap;

/**
 * Shared base of the host, local and cloud params; the case-insensitive key rules come from
 * FMContextParams.
 */
public class FMParams extends FMContextParams {
	
	public FMParams(HashMap<String, String> fmParams) {
		super(fmParams);
	}

	public String getHistory() {
		return getString("RHISTORY");
	}

	public long getOpts() {
		// Missing or non-numeric Opts gives 0.
		return getLong("Opts");
	}
}

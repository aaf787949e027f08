package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.AppContext;

import java.util.HashMap;

public class FMLocalParams extends FMParams {

	public FMLocalParams(HashMap<String, String> fmParams) {
		super(fmParams);
                // Lang is set again after the base constructor, with the same value.
                addFMParam("Lang", AppContext.getInstance().getLanguageSettings().getLanguageCode());
	}

	public String getSingleUser() {
		return getString("SINGLEUSER");
	}

}

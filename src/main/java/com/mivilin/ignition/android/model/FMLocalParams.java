/*
 * File manager parameters for the local side, which add the language from the localization handler
 * to the inherited parameters.
 */
package com.mivilin.ignition.android.model;

import app.controller.MainController;

import java.util.HashMap;

public class FMLocalParams extends FMParams {

	public FMLocalParams(HashMap<String, String> fmParams) {
		super(fmParams);
                // Runs after the base constructor, so the entry is in place before any getter is
                // called.
                addFMParam("Lang", MainController.getInstance().getLocalizationHandler().getLanguage());
	}

	public String getSingleUser() {
		return getString("SINGLEUSER");
	}

}

/*
 * Builds cloud panel parameters: the given map plus a "Lang" entry holding the current
 * localization language.
 */
package com.mivilin.ignition.android.model;

import app.controller.MainController;

import java.util.HashMap;

public class FMCloudParams extends FMParams 
{
	public FMCloudParams(HashMap<String, String> params)
	{
		super(params);
		addFMParam("Lang", MainController.getInstance().getLocalizationHandler().getLanguage());
	}
}

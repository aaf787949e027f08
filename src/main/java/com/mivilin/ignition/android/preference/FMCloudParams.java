/*
 * Cloud file manager parameters. They extend the inherited parameters with a "Lang" entry from the
 * app language code.
 */
package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.AppContext;

import java.util.HashMap;

public class FMCloudParams extends FMParams {

	public FMCloudParams(HashMap<String, String> fmParams) {
		super(fmParams);
                addFMParam("Lang", AppContext.getInstance().getLanguageSettings().getLanguageCode());
	}

}

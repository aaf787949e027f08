package com.mivilin.ignition.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Params of a "Files" (WebDAV) panel, as registerNewFilesClient fills them: the WebDAV base URL,
 * the client id and access token used for Basic auth, and the name shown for the panel.
 */
public class FMFilesParams extends FMParams {

	public FMFilesParams(HashMap<String, String> fmParams) {
		super(fmParams);
	}

	public String getWebDavURL() {
		return getString("WebDavURL");
	}

	public String getClientId() {
		return getString("ClientId");
	}

	public String getClientAccestoken() {
		return getString("ClientAccessToken");
	}

	public String getFriendlyName() {
		return getString("FriendlyName");
	}

	public static final Parcelable.Creator<FMFilesParams> CREATOR = new Parcelable.Creator<FMFilesParams>() {
		@Override
		public FMFilesParams createFromParcel(Parcel in) {
			// Same layout as writeToParcel: the count, then key/value pairs.
			HashMap<String, String> map = new HashMap<String, String>();
			int size = in.readInt();
			for (int i = 0; i < size; ++i) {
				map.put(in.readString(), in.readString());
			}
			return new FMFilesParams(map);
		}

		@Override
		public FMFilesParams[] newArray(int size) {
			return new FMFilesParams[size];
		}
	};
}

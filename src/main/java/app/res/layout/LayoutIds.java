/*
 * Copies three layout resource ids from the generated R class into constants, set once when the
 * class loads.
 */
package app.res.layout;

/**
 * Resource ids held as constants.
 */
public final class LayoutIds {

	public static final int LAYOUT_LOGIN;

	public static final int LAYOUT_SETTINGS;

	public static final int LAYOUT_LIST;
	
	static {
		LAYOUT_LOGIN = com.mivilin.ignitionpro.android.R.layout.login;
		LAYOUT_SETTINGS = com.mivilin.ignitionpro.android.R.layout.settings;
		LAYOUT_LIST = com.mivilin.ignitionpro.android.R.layout.filelistview;
	}
}

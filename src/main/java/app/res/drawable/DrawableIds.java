/*
 * Copies four drawable resource ids from the generated R class into constants, assigned once in
 * the static initializer when the class first loads.
 */
package app.res.drawable;

/**
 * Resource ids held as constants.
 */
public final class DrawableIds {
	public static final int ICON_APP;
	public static final int ICON_ERROR;
	public static final int ICON_WARNING;
	public static final int ICON_INFO;
	
	static {
		
		ICON_APP = com.mivilin.ignitionpro.android.R.drawable.mivilin_ignition_icon;

		ICON_ERROR = com.mivilin.ignitionpro.android.R.drawable.icon_error;

		ICON_WARNING = com.mivilin.ignitionpro.android.R.drawable.icon_warning;

		ICON_INFO = com.mivilin.ignitionpro.android.R.drawable.icon_info;
	}
}

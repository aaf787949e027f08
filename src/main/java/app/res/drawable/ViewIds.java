/*
 * Copies three view ids from the generated R class into constants, set once when the class loads.
 */
package app.res.drawable;

/**
 * Resource ids held as constants.
 */
public final class ViewIds {
	public static final int ID_BUTTON_OK;
	public static final int ID_BUTTON_CANCEL;
	public static final int ID_TEXT_HOST;
	
	static {
		
		ID_BUTTON_OK = com.mivilin.ignitionpro.android.R.id.buttonOK;

		ID_BUTTON_CANCEL = com.mivilin.ignitionpro.android.R.id.buttonCancel;

		ID_TEXT_HOST = com.mivilin.ignitionpro.android.R.id.editTextHost;
	}
}

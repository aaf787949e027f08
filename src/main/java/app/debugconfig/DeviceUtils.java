package app.debugconfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen facts of the device: size class, density and display.
 */
public class DeviceUtils {

	/**
	 * The screen size class of the configuration: 1 small, 2 normal, 3 large, 4 extra large; 0
	 * when unknown or without a context.
	 */
	public static int getScreenSizeClass(Context context) {
		if (context == null) {
			return 0;
		}
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (size >= Configuration.SCREENLAYOUT_SIZE_SMALL && size <= Configuration.SCREENLAYOUT_SIZE_XLARGE) ? size : 0;
	}

	public static int getScreenSize(Context context) {
		return getScreenSizeClass(context);
	}

	/**
	 * The density of the screen in dots per inch, or 0 without a context.
	 */
	public static int getScreenDensity(Context context) {
		return context != null ? context.getResources().getDisplayMetrics().densityDpi : 0;
	}

	/**
	 * The density of the screen in dots per inch, or null without a context.
	 */
	public static Integer getDpi(Context context) {
		return context != null ? Integer.valueOf(getScreenDensity(context)) : null;
	}

	public static Display getDisplay(Context context) {
		if (context == null) {
			return null;
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm != null ? wm.getDefaultDisplay() : null;
	}

	public static DisplayMetrics getDisplayMetrics(Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		if (display != null) {
			display.getMetrics(metrics);
		}
		return metrics;
	}

	/**
	 * Below the large size class a dialog fills the screen; on larger screens it keeps its own size.
	 */
	public static void applyDialogLayout(Activity activity, Dialog dialog) {
		Window window = dialog != null ? dialog.getWindow() : null;
		if (activity != null && window != null && getScreenSizeClass(activity) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
}

package app.errors;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import app.controller.ForegroundWatcher;
import app.controller.MainController;
import app.filetransfer.MediaStoreFileSource;

import com.mivilin.ignitionpro.android.Ignition;

/**
 * Facts about the device and the edition of the app that the screens branch on.
 */
public class DeviceInfo {

	/**
	 * Edition flags of this build: the QSR (quick support) edition, the direct-login edition and
	 * the simplified host login. This build is the standard edition.
	 */
	private static final boolean QSR_EDITION = false;
	private static final boolean DIRECT_LOGIN = false;
	private static final boolean SIMPLIFIED_LOGIN = false;

	/**
	 * The application context, or the controller's context before the application exists.
	 */
	private static Context getContext() {
		if (Ignition.instance != null) {
			return Ignition.instance.getApplicationContext();
		}
		return MainController.getInstance().getApplicationContext();
	}

	public static boolean isQsrEdition() {
		return QSR_EDITION;
	}

	public static boolean isDirectLogin() {
		return DIRECT_LOGIN;
	}

	public static boolean isSimplifiedLogin() {
		return SIMPLIFIED_LOGIN;
	}

	/**
	 * True when a context to read the device from is available.
	 */
	public static boolean isAvailable() {
		return getContext() != null;
	}

	/**
	 * True with a connected (or connecting) active network. Without a context the network counts
	 * as available.
	 */
	public static boolean isNetworkAvailable() {
		Context context = getContext();
		if (context == null) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Devices with at least four cores count as fast.
	 */
	public static boolean isFastDevice() {
		return Runtime.getRuntime().availableProcessors() >= 4;
	}

	/**
	 * With scoped storage and without all-files access, hidden and system files cannot be shown.
	 */
	public static boolean isFileViewRestricted() {
		return MediaStoreFileSource.SCOPED_STORAGE && !hasAllFilesAccess();
	}

	/**
	 * All-files access: granted on Android 11 and later as "manage external storage", implied
	 * before that.
	 */
	public static boolean hasAllFilesAccess() {
		if (Build.VERSION.SDK_INT >= 30) {
			return Environment.isExternalStorageManager();
		}
		return true;
	}

	public static boolean isEmulator() {
		return ForegroundWatcher.isEmulator();
	}

	/**
	 * True when the device is protected by a lock screen (PIN, pattern or password).
	 */
	public static boolean isSecure() {
		Context context = getContext();
		KeyguardManager km = context != null ? (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE) : null;
		return km != null && km.isDeviceSecure();
	}

	/**
	 * Tablets have the large or extra-large screen size class.
	 */
	public static boolean isTablet() {
		Context context = getContext();
		if (context == null) {
			return false;
		}
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}

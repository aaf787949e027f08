/*
 * Reports a rooted device when any of three checks passes: the build tags, a file lookup over
 * fixed paths and a package-manager lookup over fixed package names. isRooted runs them in that
 * order and stops at the first hit, so the later, slower lookups run only when the earlier ones
 * find nothing.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Detects a rooted device: a build signed with test keys, an "su" binary on the usual paths, or an
 * installed superuser manager.
 */
public class RootDetector {

	/**
	 * Only existence is tested, so any entry that exists counts, including the one that names an
	 * APK file rather than a binary.
	 */
	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
			"/su/bin/su", "/system/app/Superuser.apk"
	};

	private static final String[] ROOT_PACKAGES = {
			"eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
			"com.topjohnwu.magisk", "com.thirdparty.superuser"
	};

	private final Context context;

	public RootDetector(Context context) {
		this.context = context;
	}

	public boolean isRooted() {
		return hasTestKeys() || hasSuBinary() || hasRootPackage();
	}

	private boolean hasTestKeys() {
		String tags = Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}

	private boolean hasSuBinary() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	private boolean hasRootPackage() {
		// Without a context this check reports false, leaving detection to the tag and file
		// checks.
		if (context == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		for (String name : ROOT_PACKAGES) {
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, so reaching
				// this return means the first installed name ends the search.
				pm.getPackageInfo(name, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}
}

package com.mivilin.ignition.android.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import app.controller.MainFlows;
import app.dialog.HostConnectFragment;
import app.dialog.HostLoginFragment;
import app.dialog.PasscodeFragment;
import app.dialog.RsaDialogFragment;

import com.mivilin.ignitionpro.android.MainActivityProxy;

@SuppressWarnings("UnusedParameters")
public class AppRestartManager {

	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("AppRestartManager");

	/**
	 * Hash of the last recreated activity. It stays 0 until the first restart.
	 */
	private static int lastActivityHash = 0;

	public static boolean isRestartEnabled() {
		return true;
	}

	/**
	 * Recreates the main activity when app restarts are enabled,
	 * otherwise closes the requesting fragment.
	 *
	 * @param reason an Object instance that asks for the restart (can be any Object or String as well)
	 * @return true, if restarts are enabled,
	 *         false if the fragment was closed instead
	 */
	public static synchronized boolean requestRestart(Object reason) {
		// reason must be non-null, since toString is called on it.
		LOG.debug("App should be restarted by " + reason.toString(), FileLogger.ZONE_T + FileLogger.ZONE_U);
		DialogFragment fragment = null;
		Activity activity = null;
		Fragment frag = null;
		// Only DialogFragment or Fragment reasons yield an activity. Any other reason, such as a String,
		// leaves activity and both fragments null.
		if (reason instanceof DialogFragment) {
			fragment = (DialogFragment) reason;
			activity = fragment.getActivity();
		} else if (reason instanceof Fragment) {
			frag = (Fragment) reason;
			activity = frag.getActivity();
		}

		if (isRestartEnabled()) {
			if (activity != null && activity instanceof MainActivityProxy) {
				// An activity instance is recreated at most once. Repeated requests from the same
				// instance do nothing, which avoids a recreate loop.
				if (lastActivityHash != activity.hashCode()) {
					LOG.logBanner("RESTARTING THE ACTIVITY (from " + reason.toString() + ")");
					lastActivityHash = activity.hashCode();
					activity.recreate();
				}
			}
			// Returns true even when nothing was recreated, such as for a non-MainActivityProxy or
			// an instance already restarted.
			return true;
		} else {
			// since restart is disabled we have to manually close the fragment
			if (fragment != null) {
				fragment.dismiss();
				return false;
			} else if (frag != null) {
				if (frag instanceof HostConnectFragment) {
					HostConnectFragment hc = (HostConnectFragment) frag;
					hc.cancel3(false);
				} else if (frag instanceof HostLoginFragment || frag instanceof PasscodeFragment || frag instanceof RsaDialogFragment) {
					MainFlows.Companion.close(frag.getTag());
				} else {
					MainFlows.Companion.closeFragment(frag);
				}
				return false;
			}
		}
		// A reason that is neither kind reaches here with nothing closed.
		return false;
	}
}

/*
 * Base activity that picks the requested screen orientation from the MainController's full screen
 * and hard keyboard settings. onCreate forces portrait when neither applies. updateOrientation,
 * run on each configuration change, handles the hard keyboard case. It calls
 * setRequestedOrientation only when the value differs from the last one requested. That last value
 * and the lock flag are saved to and restored from the instance state.
 */
package com.mivilin.ignition.android.ui.screen;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.controller.MainController;

import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;

public class OrientedActivity extends AppCompatActivity {

	private static String KEY_ORIENTATION = "OrientedActivity:aaa";
	private static String KEY_MAIN_ACTIVITY_PROXY = "MainActivityProxy:aae";

	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("OrientedActivity");

	/**
	 * Stays -1 until updateOrientation requests an orientation, so its first choice is always
	 * applied.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int lastOrientation = -1;

	/**
	 * When true, updateOrientation keeps portrait even with the hard keyboard hidden.
	 */
	private boolean orientationLocked = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainController mc = MainController.getInstance();
		mc.ensureActivity(this);
		if (!mc.isFullScreen() && !mc.hasHardKeyboard()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt yields 0 when the key is absent.
		lastOrientation = savedInstanceState.getInt(KEY_ORIENTATION);
		orientationLocked = savedInstanceState.getBoolean(KEY_MAIN_ACTIVITY_PROXY);
	}

	// Note: the default state saving is skipped while app restarts are enabled.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (!AppRestartManager.isRestartEnabled()) {
			super.onSaveInstanceState(outState);
		}
		// Written whether or not super ran, so both values are in the bundle either way.
		outState.putInt(KEY_ORIENTATION, lastOrientation);
		outState.putBoolean(KEY_MAIN_ACTIVITY_PROXY, orientationLocked);
	}

	protected void updateOrientation() {
		if (!MainController.getInstance().isFullScreen() && MainController.getInstance().hasHardKeyboard()) {
			try {

				int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				// Example: with the keyboard hidden and no lock the choice is SENSOR. If
				// lastOrientation was PORTRAIT, SENSOR is requested and stored, and a second call
				// in the same state does nothing.
				if (MainController.getInstance().isHardKeyboardHidden() && !orientationLocked) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				}

				if (orientation != -1 && orientation != lastOrientation) {
					this.setRequestedOrientation(orientation);
					lastOrientation = orientation;
				}
			} catch (Exception ex) {
				LOG.error(ex.toString(), FileLogger.ZONE_U + FileLogger.ZONE_T);
			}
		}
	}
}

/*
 * Settings screen built on PreferenceActivity that hands its header building, lifecycle steps, key
 * presses and preference clicks to a MainSettingsHelper. The helper is created when the activity
 * is constructed, initialized in onCreate, and started in onStart only when AppContext reports a
 * logged-in session; otherwise the activity finishes instead. It is then resumed, stopped, and
 * finally released and nulled in onDestroy. Exceptions from these calls are passed to
 * ErrorReporter, and the lifecycle ones are also logged, so none reaches the framework.
 */
package com.mivilin.ignitionpro.android;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.report.ErrorReporter;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.android.ui.settings.MainSettingsHelper;

import java.util.List;

public class MainSettingsProxy extends PreferenceActivity {

    private static final Logger log = LogFactory.getLogger("MainSettingsProxy");

    /**
     * Built with this activity when the activity is constructed; onDestroy releases it and sets it
     * to null, and onCreate builds a new one if it finds null.
     */
    private MainSettingsHelper helper = new MainSettingsHelper(this);

    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);

        try {
            // The helper receives the list after the superclass call; if it throws, the exception
            // is reported and target keeps whatever was added before the failure.
            helper.buildHeaders(target);

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework passes a non-null bundle only when it recreates the activity, so this log
        // line separates a first creation from a recreation.
        if (savedInstanceState == null) {
            log.info("CREATING THE MAIN SETTINGS ACTIVITY");
        } else {
            log.info("RECREATING THE MAIN SETTINGS ACTIVITY");
        }
        try {
            super.onCreate(savedInstanceState);

            if (helper == null) {
                helper = new MainSettingsHelper(this);
            }
            helper.initialize(savedInstanceState);

            // Holo Light exists only from API 11 (Honeycomb) on, so earlier devices keep the
            // default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setTheme(android.R.style.Theme_Holo_Light);
            }

            // While this screen is in front, the volume keys adjust the media stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

        } catch (Exception e) {
            log.error("Error - onCreate()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onDestroy() {
        log.info("DESTROYING THE MAIN SETTINGS ACTIVITY");
        try {
            super.onDestroy();

            if (helper != null) {
                helper.release();
                // A null helper here is what makes onCreate build a fresh one.
                helper = null;
            }

        } catch (Exception e) {
            log.error("Error - onDestroy()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        try {
            // The helper sees the key first; if it returns true, the key counts as consumed and
            // super is skipped. If anything throws, the exception is reported and false is
            // returned, so the key counts as unhandled.
            if (!helper.handleKeyDown(keyCode, event)) {
                res = super.onKeyDown(keyCode, event);
            } else {
                res = true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return res;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        try {
            // The helper's handling does not change the result: super decides the return value,
            // and super is called even when the helper throws.
            helper.handleTreeClick(preferenceScreen, preference);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume() {
        log.info("RESUMING THE MAIN SETTINGS ACTIVITY");
        try {
            super.onResume();
            helper.resume();
        } catch (Exception e) {
            log.error("Error - onResume()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onStart() {
        log.info("STARTING THE MAIN SETTINGS ACTIVITY");
        try {
            super.onStart();
            // Without a logged-in session the activity finishes and the helper is not started;
            // otherwise AppContext is touched before helper.start.
            if (!AppContext.getInstance().isLoggedIn()) {
                finish();
            } else {
                AppContext.getInstance().touch();
                helper.start();
            }
        } catch (Exception e) {
            log.error("Error - onStart()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onStop() {
        log.info("STOPPING THE MAIN SETTINGS ACTIVITY");
        try {
            super.onStop();

            // True only for API 12 through 16 (above 11, below 17); for example, API 16 sets the
            // display transparent and API 17 skips it, and both then stop the helper.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                AppContext.getInstance().getDisplay().setTransparent(true);
            }

            helper.stop();
        } catch (Exception e) {
            log.error("Error - onStop()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

}

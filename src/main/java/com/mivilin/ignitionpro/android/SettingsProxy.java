/*
 * Preference screen that hands its lifecycle steps, key presses and preference clicks to a
 * SettingsHelper. It creates the helper in onCreate, passing itself both as the activity and as
 * the SettingsPreferenceListener. Unlike the main settings screen, it has no login check: it
 * touches AppContext on create and always starts the helper. Exceptions are passed to
 * ErrorReporter, and the lifecycle ones are also logged.
 */
package com.mivilin.ignitionpro.android;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mivilin.ignition.android.report.ErrorReporter;
import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.android.preference.SettingsPreferenceListener;
import com.mivilin.ignition.android.ui.settings.SettingsHelper;

public class SettingsProxy extends PreferenceActivity implements
        SettingsPreferenceListener {

    private static final Logger log = LogFactory.getLogger("SettingsProxy");

    /**
     * Assigned only in onCreate after super.onCreate succeeds; if that step throws, it stays null,
     * and later calls on it throw and are reported. onDestroy sets it back to null.
     */
    private SettingsHelper helper;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to super; the helper is not told about configuration changes.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            log.info("CREATING THE RC SETTINGS ACTIVITY");
        } else {
            log.info("RECREATING RC SETTINGS ACTIVITY");
        }
        try {
            super.onCreate(savedInstanceState);
            // AppContext is touched before the helper is built, so the touch still happens if
            // helper creation fails.
            AppContext.getInstance().touch();

            // This activity is passed twice, once as the context owner and once as the
            // SettingsPreferenceListener it implements.
            helper = new SettingsHelper(this, this);
            helper.initialize(savedInstanceState);

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

        } catch (Exception e) {
            log.error("Error - onCreate()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onDestroy() {
        log.info("DESTROYING RC SETTINGS ACTIVITY");
        try {
            super.onDestroy();

            if (helper != null) {
                helper.release();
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
            // A true result from the helper consumes the key and skips super; on an exception,
            // false is returned.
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
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        try {
            // The helper's result is not used, and super is called even if the helper throws.
            helper.handleTreeClick(preferenceScreen, preference);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume() {
        log.info("RESUMING RC SETTINGS ACTIVITY");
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
        log.info("STARTING RC SETTINGS ACTIVITY");
        try {
            super.onStart();
            // No login check here, so the helper starts whenever onStart runs.
            helper.start();

        } catch (Exception e) {
            log.error("Error - onStart()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onStop() {
        log.info("STOPPING RC SETTINGS ACTIVITY");
        try {
            super.onStop();

            // The helper is stopped after super.onStop; an exception is logged and reported, not
            // rethrown.
            helper.stop();
        } catch (Exception e) {
            log.error("Error - onStop()", e, LogFactory.ERROR);
            ErrorReporter.report(e);
        }
    }

}

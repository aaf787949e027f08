/*
 * Shows the remote-control settings screen. onCreate applies the theme and action bar setup and
 * then places an RcSettingsFragment in the content area, and the activity keeps a reference to the
 * preference fragment that attaches. Key presses are offered first to that fragment's isMenuKey,
 * and the Home button closes the activity. The activity finishes itself in onStart when
 * MainController is not initialized, and setup failures are logged and passed to CrashReporter.
 */
package com.mivilin.ignitionpro.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.dialog.RcSettingsFragment;

public class RCSettingsProxy extends AppCompatActivity {

    private static final TagLogger LOG = FileLogger.createTagLogger("RCSettingsProxy");
    /**
     * Set when a PreferenceFragmentCompat fragment attaches; stays null until then.
     */
    PreferenceFragmentCompat settingsFragment = null;


    /**
     * Each PreferenceFragmentCompat that attaches overwrites the field, so it holds the one
     * attached most recently.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PreferenceFragmentCompat)
            settingsFragment = (PreferenceFragmentCompat)fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        LOG.logBanner(savedInstanceState == null ? "CREATING THE RC SETTINGS ACTIVITY" : "RECREATING RC SETTINGS ACTIVITY");
        try {
            super.onCreate(savedInstanceState);
            setTheme(R.style.Theme_MiviLin_WithoutPreferenceIcon);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.main_nav_settings);
            MainController.getInstance().runLocalization2();
            setVolumeControlStream(3);
        } catch (Exception e) {
            LOG.errorWithThrowable("Error - onCreate()", e, FileLogger.ZONE_T);
            CrashReporter.reportCrash(e);
        }
        // The transaction sits outside the try, so the settings fragment is still added when theme
        // or action bar setup throws. It is tagged rcSettingsFragment and replaces whatever
        // occupies android.R.id.content.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new RcSettingsFragment(), "rcSettingsFragment")
            .commit();
    }

    public void onDestroy() {
        LOG.logBanner("DESTROYING RC SETTINGS ACTIVITY");
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // If no fragment has attached, the call throws. A preference fragment of another class
            // fails the cast. In both cases the catch reports the exception and returns false,
            // which marks the key as unhandled.
            if (((RcSettingsFragment)settingsFragment).isMenuKey(keyCode, event)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow arrives as android.R.id.home and closes the activity, and the
        // super result is still returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


    protected void onResume() {
        LOG.logBanner("RESUMING RC SETTINGS ACTIVITY");
        super.onResume();
    }


    protected void onStart() {
        LOG.logBanner("STARTING RC SETTINGS ACTIVITY");
        try {
            super.onStart();
            // Checked on every start, not only on create, so an activity brought back to the front
            // also closes when isInitialized() returns false.
            if (!MainController.getInstance().isInitialized()) {
                finish();
                return;
            }
        } catch (Exception e) {
            LOG.errorWithThrowable("Error - onStart()", e, FileLogger.ZONE_T);
            CrashReporter.reportCrash(e);
        }
    }

    public void onStop() {
        LOG.logBanner("STOPPING RC SETTINGS ACTIVITY");
        super.onStop();
    }

}

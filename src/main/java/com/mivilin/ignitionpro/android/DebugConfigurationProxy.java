/*
 * Puts a DebugConfigurationFragment into the content area on first creation and lets that fragment
 * swallow key presses. The fragment is captured as it attaches, so keys reach it only after that;
 * the action bar's home button closes the activity.
 */
package com.mivilin.ignitionpro.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.debugconfig.DebugConfigurationFragment;

/**
 * Activity hosting the debug configuration. It returns 1002 when a setting that needs a restart
 * changed.
 */
public class DebugConfigurationProxy extends AppCompatActivity {

    private static final TagLogger LOG = FileLogger.createTagLogger("DebugConfigurationProxy");

    /**
     * Set when the debug configuration fragment attaches; null until then.
     */
    DebugConfigurationFragment configFragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof DebugConfigurationFragment)
            configFragment = (DebugConfigurationFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The banner tells a first creation from a recreation and is logged before super.onCreate.
        LOG.logBanner(savedInstanceState == null ? "CREATING THE DEBUG CONFIGURATION ACTIVITY" : "RECREATING DEBUG CONFIGURATION ACTIVITY");
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_MiviLin_WithoutPreferenceIcon);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Runs on every creation, recreation included.
        MainController.getInstance().runLocalization2();
        // On recreation the fragment manager restores the fragment itself, and adding one again
        // would stack a second copy; onAttachFragment still captures the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new DebugConfigurationFragment(), "debugConfigurationFragment")
                .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // A key the fragment ignores is consumed here and never reaches super.
            if (configFragment != null && configFragment.isIgnoredKey(keyCode, event)) {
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
        // The up arrow finishes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

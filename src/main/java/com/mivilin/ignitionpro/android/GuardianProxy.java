package com.mivilin.ignitionpro.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mivilin.ignition.android.util.FileLogger;

import app.crash.CrashActivity;

/**
 * The crash screen, started by CrashReporter in its own process. It hosts the CrashActivity
 * controller, which saves the crash files or asks whether to send the report.
 */
public class GuardianProxy extends AppCompatActivity {

    private static final FileLogger.TagLogger LOG = FileLogger.createTagLogger("GuardianProxy");

    private CrashActivity crashActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_MiviLin_WithoutTitleAndActionBar);
        crashActivity = new CrashActivity();
        crashActivity.showCrash(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        crashActivity.onResume();
    }

    @Override
    protected void onStop() {
        crashActivity.onStop();
        super.onStop();
    }

    /**
     * The user agreed to send the report (answer 250): the report is passed on and the screen
     * closes.
     */
    public void refreshGuardian() {
        LOG.debug("Crash report confirmed.", FileLogger.ZONE_T);
        crashActivity.dismiss();
    }
}

/*
 * Remote-control screen on FragmentActivity that sends its input, configuration, memory and
 * lifecycle callbacks to a RemoteControlConnection. The connection is created in onCreate only
 * when AppContext reports a logged-in session; otherwise the activity finishes right away and the
 * field stays null. Most callbacks call super first and then the connection, with any exception
 * passed to ErrorReporter. Key and touch dispatch reach the connection before super does.
 * onDestroy destroys the connection and clears the field.
 */
package com.mivilin.ignitionpro.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.report.ErrorReporter;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.android.rc.session.RemoteControlConnection;

public class RemoteControlActivityProxy extends FragmentActivity {

    private static final Logger log = LogFactory.getLogger("RemoteControlActivityProxy");
    /**
     * Null before onCreate, when no session is logged in, and after onDestroy; getRemoteController
     * returns this same reference, so callers can get null in those states.
     */
    RemoteControlConnection remoteController;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        try {
            // The connection sees each key event before the framework; returning true consumes it
            // and super is skipped. On an exception, false is returned.
            if (remoteController.handleKeyEvent(event)) {
                res = true;
            } else {
                res = super.dispatchKeyEvent(event);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return res;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean res = false;
        try {
            // The connection sees every touch before normal dispatch but cannot consume it;
            // super's result is always the one returned.
            remoteController.dispatchTouch(event);
            res = super.dispatchTouchEvent(event);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return res;
    }

    @Override
    public void finish() {
        // The null check is needed because onCreate calls finish before any connection exists when
        // no session is logged in.
        if (remoteController != null) {
            remoteController.onActivityFinish();
        }
        super.finish();
    }

    public RemoteControlConnection getRemoteController() {
        return remoteController;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            remoteController.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            log.info("CREATING THE RC ACTIVITY");
        } else {
            log.info("RECREATING THE RC ACTIVITY");
        }
        try {
            super.onCreate(savedInstanceState);
            if (!AppContext.getInstance().isLoggedIn()) {
                finish();
            } else {
                // The connection is built only after super.onCreate; it receives the same saved
                // bundle, and AppContext is touched only after it is set up.
                remoteController = new RemoteControlConnection(this);
                remoteController.onCreate(savedInstanceState);
                AppContext.getInstance().touch();
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onDestroy() {
        log.info("DESTROYING THE RC ACTIVITY");
        try {
            super.onDestroy();
            // Clearing the field after destroy lets finish and onLowMemory skip a destroyed
            // connection.
            if (remoteController != null) {
                remoteController.destroy();
                remoteController = null;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onLowMemory() {
        // No try/catch here, so an exception from the connection propagates to the caller.
        if (remoteController != null) {
            remoteController.onLowMemory();
        }
    }

    @Override
    protected void onPause() {
        log.info("PAUSING THE RC ACTIVITY");
        try {
            super.onPause();
            remoteController.pause();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        try {
            super.onPostCreate(savedInstanceState);
            // The framework runs onPostCreate after onCreate and onStart, so the connection
            // already exists here when the session is logged in.
            remoteController.onPostCreate(savedInstanceState);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onPostResume() {
        try {
            super.onPostResume();
            remoteController.onPostResume();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onResume() {
        log.info("RESUMING THE RC ACTIVITY");
        try {
            super.onResume();
            remoteController.resume();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.info("SAVING THE RC ACTIVITY");
        try {
            super.onSaveInstanceState(outState);
            // The connection writes into the bundle after super has saved the view state; on
            // recreation onCreate passes this bundle back to it.
            remoteController.saveState(outState);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onStart() {
        log.info("STARTING THE RC ACTIVITY");
        try {
            super.onStart();
            remoteController.start();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        try {
            // The framework calls onTouchEvent only for touches no view handled, so handleTouch
            // sees a subset of what dispatchTouch receives.
            remoteController.handleTouch(event);
            res = super.onTouchEvent(event);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return res;
    }
}

/*
 * Hosts the remote-control screen by forwarding lifecycle callbacks and input events to a
 * RemoteControlScreen presenter, which onCreate builds only when MainController reports that it is
 * initialized. Each input handler gives the presenter the first chance at an event and falls back
 * to the AppCompatActivity implementation when the presenter returns false. Every forward is
 * wrapped so that an exception goes to CrashReporter instead of escaping the framework callback,
 * and the event handlers then report the event as unhandled. The same presenter is handed out as
 * the ScreenProvider screen and through getPresenter.
 */
package com.mivilin.ignitionpro.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.debugconfig.ScreenProvider;
import app.remotecontrol.RemoteControlScreen;

public class RCActivityProxy extends AppCompatActivity implements ScreenProvider {

    /**
     * Tag logger for the banner lines that mark lifecycle steps in the file log.
     */
    private static final TagLogger LOG = FileLogger.createTagLogger("RCActivityProxy");
    /**
     * Null until onCreate builds it, stays null if onCreate finishes early, and is cleared again
     * in onDestroy. The finish, onDestroy and onLowMemory paths test for null before using it.
     */
    RemoteControlScreen presenter;

    /**
     * Satisfies ScreenProvider by handing out the presenter, so a caller gets null before creation
     * and after destruction.
     */
    @Override
    public BaseActivityImpl getScreen() {
        return this.presenter;
    }

    /**
     * Generic motion events reach the presenter's onTouchscreenEvent before the activity's own
     * dispatch. A true result stops dispatch there, and onGenericMotionEvent below is not reached
     * for that event.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        try {
            if (this.presenter.onTouchscreenEvent(event)) {
                return true;
            }
            return super.dispatchGenericMotionEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Key events reach the presenter whole, before the framework splits them into onKeyDown and
     * onKeyUp. If the presenter consumes an event, those callbacks are not reached for it.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        try {
            if (this.presenter.dispatchKeyEvent(keyEvent)) {
                return true;
            }
            return super.dispatchKeyEvent(keyEvent);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Touch events go to the presenter's onStylusEvent. Returning true bypasses the view hierarchy
     * and onTouchEvent for that event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (this.presenter.onStylusEvent(event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Trackball events go to the presenter's onMouseEvent. A consumed event never reaches
     * onTrackballEvent below.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        try {
            if (this.presenter.onMouseEvent(event)) {
                return true;
            }
            return super.dispatchTrackballEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * The null check is needed because onCreate calls finish() before the presenter exists when
     * the controller is not initialized. Otherwise the presenter gets onFinish before the activity
     * finishes.
     */
    @Override
    public void finish() {
        if (presenter != null) presenter.onFinish();
        super.finish();
    }

    /**
     * The framework's handling runs first, and then the presenter sees the same request code,
     * result code and data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            this.presenter.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
            this.presenter.onConfigurationChanged(configuration);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // bundle is null on a first launch and non-null when the system recreates the activity
        // from saved state, and that choice picks the banner text.
        LOG.logBanner(bundle == null ? "CREATING THE RC ACTIVITY" : "RECREATING THE RC ACTIVITY");

        try {
            super.onCreate(bundle);
            setTheme(R.style.Theme_MiviLin_WithoutTitleActionBarAndPreferenceIcons);
            // When isInitialized() returns false the activity closes at once without a presenter, so
            // the remaining callbacks run with a null field.
            if (!MainController.getInstance().isInitialized()) {
                finish();
                return;
            }
            // The presenter receives the activity twice: as its owner at construction, and again
            // with the saved state in its own onCreate.
            this.presenter = new RemoteControlScreen(this);
            this.presenter.onCreate(this, bundle);
            MainController.getInstance().runLocalization2();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Super runs first. The field is cleared after the presenter's onDestroy, so a later finish or
     * onLowMemory call finds null and skips the presenter.
     */
    @Override
    public void onDestroy() {
        LOG.logBanner("DESTROYING THE RC ACTIVITY");
        try {
            super.onDestroy();
            if (this.presenter != null) {
                this.presenter.onDestroy();
                this.presenter = null;
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Generic motion events that dispatch left unconsumed arrive here and are offered to the
     * presenter's onTouchpadEvent.
     */
    public boolean onGenericMotionEvent(final MotionEvent event) {

        try {
            if (this.presenter.onTouchpadEvent(event)) {
                return true;
            }
            return super.onGenericMotionEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Reached only for key-down events the presenter did not take in dispatchKeyEvent, and the
     * presenter gets a second look through its onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (this.presenter.onKeyDown(keyCode, event)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {
            if (this.presenter.onKeyUp(keyCode, event)) {
                return true;
            }
            return super.onKeyUp(keyCode, event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    @Override
    public void onLowMemory() {
        if (this.presenter != null) this.presenter.onLowMemory();
    }

    /**
     * Here and in the other lifecycle methods below, super runs before the presenter hook, so the
     * presenter acts after the activity itself has changed state.
     */
    @Override
    protected void onPause() {
        LOG.logBanner("PAUSING THE RC ACTIVITY");

        try {
            super.onPause();
            this.presenter.onPause4();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Runs after onStart and onRestoreInstanceState. savedInstanceState is null on a first launch,
     * and the activity is passed along with it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        try {
            super.onPostCreate(savedInstanceState);
            this.presenter.restoreSession(savedInstanceState, this);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    protected void onPostResume() {

        try {
            super.onPostResume();
            this.presenter.onPostResume2();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LOG.logBanner("RESTORING THE RC ACTIVITY");

        try {
            super.onRestoreInstanceState(savedInstanceState);
            this.presenter.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onResume() {
        LOG.logBanner("RESUMING THE RC ACTIVITY");

        try {
            super.onResume();
            this.presenter.onResume4();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Super writes the view state into outState first, and then the presenter receives the same
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LOG.logBanner("SAVING THE RC ACTIVITY");

        try {
            super.onSaveInstanceState(outState);
            this.presenter.onSaveInstanceState(outState);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onStart() {
        LOG.logBanner("STARTING THE RC ACTIVITY");

        try {
            super.onStart();
            this.presenter.onStart3();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onStop() {
        LOG.logBanner("STOPPING THE RC ACTIVITY");
        try {
            super.onStop();
            this.presenter.onStop3();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Touch events the view hierarchy left unconsumed end here and are forwarded to the
     * presenter's onCapturedPointerEvent.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        try {
            if (this.presenter.onCapturedPointerEvent(event)) {
                return true;
            }
            return super.onTouchEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Trackball events left unconsumed by dispatch are forwarded to the presenter's onTouchEvent2.
     */
    public boolean onTrackballEvent(MotionEvent event) {
        try {
            if (this.presenter.onTouchEvent2(event)) {
                return true;
            }
            return super.onTrackballEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Returns the same object as getScreen, typed as RemoteControlScreen.
     */
    public RemoteControlScreen getPresenter() {
        return presenter;
    }

}

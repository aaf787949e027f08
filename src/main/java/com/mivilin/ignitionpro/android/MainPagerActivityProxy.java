/*
 * Hosts a single PanelScreen presenter and passes almost every activity callback on to it,
 * covering the lifecycle, key, trackball, menu, dialog, result and saved-state events. Most
 * forwarders wrap the presenter call in try/catch and send any exception to ExceptionReporter,
 * returning false or null instead of letting it reach the framework. Input and menu-selection
 * events go to the presenter first and reach the superclass only when the presenter does not
 * consume them. onCreate does the startup work: it rejects a duplicate launcher start, registers
 * the activity with AppContext, applies preference defaults, creates and initialises the
 * presenter, and installs a crash handler. The presenter exists only after onCreate gets that far,
 * so finish, onDestroy and onWindowFocusChanged check it for null.
 */
package com.mivilin.ignitionpro.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.crash.CrashHandler;
import com.mivilin.ignition.android.crash.ExceptionReporter;
import com.mivilin.ignition.android.debug.DebugSetup;
import com.mivilin.ignition.android.debug.InstanceStatePolicy;
import com.mivilin.ignition.android.debug.LogFactory;
import com.mivilin.ignition.android.debug.Logger;
import com.mivilin.ignition.android.preference.PreferenceDefaults;
import com.mivilin.ignition.android.ui.fragment.ActiveFragmentHolder;
import com.mivilin.ignition.android.ui.screen.PanelScreen;
import com.mivilin.ignition.android.ui.screen.ScreenSetup;

public class MainPagerActivityProxy extends FragmentActivity
{
    private static Logger logger = LogFactory.getLogger("MainPagerActivityProxy");

    /**
     * Created in onCreate. It stays null if onCreate finishes early for a duplicate launcher start
     * or throws before reaching the assignment.
     */
    private PanelScreen mainPresenter;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Default answer when the presenter throws: the event counts as not handled and super is
        // not consulted.
        boolean result = false;
        try {
            // The presenter gets the first chance. The superclass sees the event only when the
            // presenter returns false.
            result = mainPresenter.dispatchKeyEvent(event);
            if (!result) {
                result = super.dispatchKeyEvent(event);
            }
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    public void finish() {
        // Clears the shared active fragment before the presenter is told and the activity actually
        // finishes.
        ActiveFragmentHolder.setActiveFragment((Fragment) null, false);
        // finish can be called from onCreate before the presenter is created, so the presenter may
        // be null here.
        if (mainPresenter != null) {
            mainPresenter.onFinish();
        }
        super.finish();
    }

    /**
     * Returns the presenter of this activity.
     */
    public PanelScreen getMainPresenter() {
        return mainPresenter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            // Only the presenter handles results. super.onActivityResult is not called, so
            // fragments hosted here do not receive them through the activity.
            mainPresenter.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try {
            // Order matters: the superclass first, then the presenter's change handler, then its
            // after-change pass. An exception at any step skips the remaining steps.
            super.onConfigurationChanged(newConfig);
            mainPresenter.onConfigurationChanged(newConfig);
            mainPresenter.afterConfigurationChanged();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        // A null icicle means a fresh start. A non-null one means the activity is being recreated
        // from saved state.
        if (icicle == null) {
            logger.log("CREATING THE MAIN ACTIVITY");
        } else {
            logger.log("RECREATING THE MAIN ACTIVITY");
        }
        logger.trace("onCreate", LogFactory.CATEGORY_MAIN + LogFactory.CATEGORY_ACTIVITY);
        try {
            super.onCreate(icicle);
            DebugSetup.init();

            // Check whether the activity is the root of its task and whether it was started from the launcher
            Intent starterIntent = getIntent();
            // A non-root start means other activities sit below this one in its task.
            if (!isTaskRoot()) {
                logger.warn("Main activity is started NOT as root.", LogFactory.CATEGORY_MAIN + LogFactory.CATEGORY_ACTIVITY);

                // Check if started from Launcher, too
                String startAction = starterIntent.getAction();
                // Example: a non-root start whose intent has the LAUNCHER category and the MAIN
                // action finishes here and returns, so no presenter is created. Any other non-root
                // start carries on with normal setup.
                if (starterIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && startAction != null
                        && startAction.equals(Intent.ACTION_MAIN)) {
                    // Another instance is already running, so this one finishes
                    logger.important("Started from launcher but an existing instance seems to be running. Finishing instead of launching.", LogFactory.CATEGORY_MAIN + LogFactory.CATEGORY_ACTIVITY);
                    finish();
                    return;
                } else {
                    logger.important("Not started from launcher.", LogFactory.CATEGORY_MAIN + LogFactory.CATEGORY_ACTIVITY);
                }
            } else {
                if (starterIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    logger.info("Main activity is started as root normally from launcher.", LogFactory.CATEGORY_MAIN + LogFactory.CATEGORY_ACTIVITY);
                } else {
                    logger.info("Main activity is started as root but NOT from launcher.", LogFactory.CATEGORY_MAIN + LogFactory.CATEGORY_ACTIVITY);
                }
            }

            // Registered before the preference defaults and the presenter init run.
            AppContext.getInstance().setMainActivity(this);

            // Setup the default preference values
            PreferenceDefaults.getInstance().setDefaults(this);

            // A new presenter is created on every onCreate, including recreations. The saved state
            // reaches it only through init.
            mainPresenter = new PanelScreen();

            // Initialize the presenter with the saved state
            mainPresenter.init(this, icicle);

            // Rotation is locked to portrait when the app context disallows rotation. Otherwise
            // the manifest or system orientation applies.
            if (!AppContext.getInstance().isRotationAllowed()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Called only after the presenter has been initialised.
            AppContext.getInstance().onMainActivityCreated();

            // The volume controls adjust the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Install the custom exception handler on first creation only
            if (icicle == null) {
                // The previous default handler is passed into the CrashHandler.
                Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                // The instanceof check stops a CrashHandler from being wrapped inside another one
                // if the process already installed it.
                if (!(defaultHandler instanceof CrashHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultHandler));
                }
            }

            // Screen setup runs last, after orientation and presenter init.
            ScreenSetup.init( this );

        } catch (Exception ex) {
            // Any failure during startup is only reported, so the activity keeps whatever setup
            // finished before the exception.
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        try {
            // Stays null if the presenter throws.
            dialog = mainPresenter.onCreateDialog(id);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The superclass result is ignored. The presenter's return value alone decides whether the
        // menu is shown.
        super.onCreateOptionsMenu(menu);
        boolean result = false;
        try {
            result = mainPresenter.onCreateOptionsMenu(menu);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    public void onDestroy()
    {
        logger.log("DESTROYING THE MAIN ACTIVITY");
        try {
            // The presenter is missing if the activity finished before it was created
            if (mainPresenter != null) {
                // The superclass onDestroy runs after the presenter's, and both run before the
                // task-root check.
                mainPresenter.onDestroy();
            }
            super.onDestroy();

            // Clean up if this was the root activity of the task
            if (isTaskRoot()) {
                // Application-wide cleanup happens only when the destroyed activity was the root
                // of its task.
                AppContext.cleanUp();
            }
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        try {
            // Same presenter-first pattern as dispatchKeyEvent.
            result = mainPresenter.onKeyDown(keyCode, event);
            if (!result) {
                result = super.onKeyDown(keyCode, event);
            }
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;
        try {
            // Same presenter-first pattern as dispatchKeyEvent.
            result = mainPresenter.onKeyUp(keyCode, event);
            if (!result) {
                result = super.onKeyUp(keyCode, event);
            }
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    public void onLowMemory()
    {
        // Only requests a garbage collection. Neither the presenter nor the superclass is told
        // about low memory.
        System.gc();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try {
            // Returns true when the presenter consumes the item, super's answer when it does not,
            // and false if the presenter throws.
            if (!mainPresenter.onMenuItemSelected(featureId, item)) {
                return super.onMenuItemSelected(featureId, item);
            }
            return true;
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        boolean result = false;
        try {
            // The superclass is not consulted. The presenter's answer alone decides whether the
            // menu opens.
            result = mainPresenter.onMenuOpened(featureId, menu);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        try {
            // Only the presenter sees option item selections. super.onOptionsItemSelected is never
            // called.
            result = mainPresenter.onOptionsItemSelected(item);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        try {
            mainPresenter.onOptionsMenuClosed(menu);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    protected void onPause()
    {
        logger.log("PAUSING THE MAIN ACTIVITY");
        // super.onPause runs first and outside the try, so a framework exception there is not
        // caught.
        super.onPause();
        try {
            mainPresenter.onPause();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    protected void onPostCreate(Bundle icicle)
    {
        try {
            super.onPostCreate(icicle);
            // Runs after the superclass post-create step, with the same saved state that onCreate
            // received.
            mainPresenter.onPostCreate(icicle);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        try {
            // Called after the superclass has finished resuming.
            mainPresenter.onPostResume();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = false;
        try {
            // The presenter alone prepares the menu. A false result hides it.
            result = mainPresenter.onPrepareOptionsMenu(menu);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        try {
            // Runs after super.onRestart, before onStart reaches the presenter.
            mainPresenter.onRestart();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    /**
     * The system state is only restored if the policy doesn't skip it; the presenter always restores its own.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        logger.log("RESTORING THE MAIN ACTIVITY");
        try {
            if (!InstanceStatePolicy.shouldSkipSystemState()) {
                super.onRestoreInstanceState(savedInstanceState);
            }
            mainPresenter.onRestoreInstanceState(savedInstanceState);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    protected void onResume()
    {
        logger.log("RESUMING THE MAIN ACTIVITY");
        // The superclass resumes first and outside the try.
        super.onResume();
        try {
            mainPresenter.onResume();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    /**
     * The system state is only saved if the policy doesn't skip it; the presenter always saves its own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        logger.log("SAVING THE MAIN ACTIVITY");
        try {
            if (!InstanceStatePolicy.shouldSkipSystemState()) {
                super.onSaveInstanceState(outState);
            }
            mainPresenter.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        // The presenter's answer is returned directly. This is the only forwarder without a
        // try/catch, so an exception here propagates.
        return mainPresenter.onSearchRequested();
    }

    @Override
    protected void onStart()
    {
        logger.log("STARTING THE MAIN ACTIVITY");
        // The superclass starts first and outside the try.
        super.onStart();
        try {
            mainPresenter.onStart();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public void onStop()
    {
        logger.log("STOPPING THE MAIN ACTIVITY");
        // The superclass stops first and outside the try.
        super.onStop();
        try {
            mainPresenter.onStop();
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        boolean result = false;
        try {
            // Same presenter-first pattern as dispatchKeyEvent.
            result = mainPresenter.onTrackballEvent(event);
            if (!result) {
                result = super.onTrackballEvent(event);
            }
        } catch (Exception ex) {
            ExceptionReporter.report(ex);
        }
        return result;
    }

    /**
     * Forwards window focus changes to the presenter.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus can change while the presenter is still null, for example after the early finish
        // in onCreate. The superclass method is not called.
        if (mainPresenter != null) {
            mainPresenter.onWindowFocusChanged(hasFocus);
        }
    }

}

/*
 * Watches every activity's pause and resume to decide whether to put UnlockActivity over the app.
 * Each pause records a timestamp. On resume, isUnlockNeeded2 compares that timestamp with the
 * clock, derives the login state from MainController and the stored login preferences, and checks
 * the appLock preference. checkRoot runs device and emulator detection once and rate-limits its
 * alert. Both results, plus the login state that isUnlockNeeded2 caches in fields, become extras
 * on the intent that starts the unlock screen, so the instance must be registered as lifecycle
 * callbacks and needs MainController to exist.
 */
package app.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.errors.AppInfo;
import app.messages.LocalizationHelper;
import app.prefs.SecurePreferences;
import app.security.RootDetector;

import com.mivilin.ignition.android.ui.screen.SplashActivity;
import com.mivilin.ignition.android.ui.screen.UnlockActivity;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.GuardianProxy;

/**
 * Foreground watcher to show the "unlock" windows
 */
public class ForegroundWatcher implements Application.ActivityLifecycleCallbacks {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("ForegroundWatcher");

    /**
     * Millisecond time of the last recorded pause; 0 means no pause yet, so the next resume counts
     * as a long absence.
     */
    private long pauseTime;
    /**
     * Time of the last resetRootAlertTime call; checkRoot stays silent for 12 hours after it, and
     * the initial 0 lets the first check through.
     */
    private long rootAlertTime;
    /**
     * Set once detection has actually run with a context, so RootDetector and isEmulator run at
     * most once per instance; rootDetected keeps that result.
     */
    private boolean rootChecked;
    private boolean rootDetected;
    /**
     * Refreshed by each isUnlockNeeded2 call and read later by hasCredentials, including from the
     * runnable posted in onActivityResumed.
     */
    private boolean loggedIn;
    private boolean autoLogin;


    /**
     * Compares lowercased Build fields with emulator markers; any single match returns true,
     * except that BRAND and DEVICE must both start with "generic".
     */
    public static boolean isEmulator() {
        String bfp = android.os.Build.FINGERPRINT.toLowerCase();
        String bm = android.os.Build.MODEL.toLowerCase();
        return bfp.contains("generic") || bfp.contains("unknown")
                || bm.contains("google_sdk") || bm.contains("emulator")
                || bm.contains("android sdk")
                || android.os.Build.MANUFACTURER.toLowerCase().contains("genymotion")
                || (android.os.Build.BRAND.toLowerCase().startsWith("generic")
                && android.os.Build.DEVICE.toLowerCase().startsWith("generic"))
                || "google_sdk".equalsIgnoreCase(android.os.Build.PRODUCT);
    }

    public ForegroundWatcher() {
        pauseTime = 0;
        rootAlertTime = 0;
        loggedIn = false;
        rootChecked = false;
        rootDetected = false;
        autoLogin = false;
    }

    private boolean hasCredentials() {
        return loggedIn || autoLogin;
    }

    /**
     * 12 * 3600 * 1000 = 43,200,000 ms fits in an int, so if the alert was reset at time T, every
     * call before T + 12 h returns false without checking anything.
     */
    private boolean checkRoot() {
        long currTime = System.currentTimeMillis();

        // Wait 12 hours before alerting again
        if (rootAlertTime >= currTime - 12 * 3600 * 1000) {
            return false;
        }

        // If MainController or its application context is not available yet, rootChecked stays
        // false and detection is retried on the next call.
        if (!rootChecked) {
            MainController ctrl = MainController.getInstance();
            if (ctrl != null) {
                Context ctx = ctrl.getApplicationContext();
                if (ctx != null) {
                    if (new RootDetector(ctx).isRooted() || isEmulator()) {
                        log.error("ROOT DETECTED!", FileLogger.ZONE_T + FileLogger.ZONE_U);
                        rootDetected = true;
                    }

                    rootChecked = true;
                }
            }
        }

        // A detected device stays flagged for the lifetime of this instance; only the 12-hour
        // window suppresses the alert.
        return rootDetected;
    }

    /**
     * Returns true only when the last pause was more than 5 s ago, the app is not offline, the
     * user is logged in or has remembered credentials, and appLock is on. As side effects it sets
     * loggedIn and autoLogin and may change the AccountEmail preference.
     */
    private boolean isUnlockNeeded2() {
        log.trace("#UL# isUnlockNeeded()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        if (pauseTime >= System.currentTimeMillis() - 5000) {
            // Don't lock the screen if you haven't paused for at least 5 seconds.
            return false;
        }
        // MainController's instance is used directly, so it must already exist when any activity
        // resumes.
        MainController controller = MainController.getInstance();
        SecurePreferences messageSink = controller.getMessageSink();
        LocalizationHelper localizationHandler = controller.getLocalizationHandler();

        // Only logged; evaluation continues either way.
        if (null == messageSink || null == localizationHandler) {
            log.warning("#UL# App isn't inited yet.", FileLogger.ZONE_T + FileLogger.ZONE_U);
        }

        SiteConnectionController scc = controller.getConnectionController(false);

        loggedIn = controller.isReady() && scc != null && scc.isServerUrlInited();

        log.debug("#UL# Logged in = " + loggedIn, FileLogger.ZONE_T + FileLogger.ZONE_U);

        // Reset on each call so that a true value left from an earlier resume cannot survive once
        // the user is logged in.
        autoLogin = false;

        String username = null;
        if(!loggedIn) {
            // Auto-login needs remember-me plus a non-empty saved name and a non-empty password
            // ticket; for example, remember true, name "a" and an empty ticket give false.
            boolean rememberMeObj = (boolean) controller.getPreferenceOr("loginremember", false);
            String savedPassword = (String) controller.getPreference("loginpassticket");
            username = (String) controller.getPreference("loginname");

            autoLogin = rememberMeObj && username != null && username.length() > 0 &&
                        savedPassword != null && savedPassword.length() > 0;
        }

        log.debug("#UL# Autologin = " + autoLogin, FileLogger.ZONE_T +  FileLogger.ZONE_U);
        if (!AppInfo.isOfflineMode() && hasCredentials()) {
            if (!loggedIn && autoLogin) {
                // The saved login name is published as AccountEmail and cleared again below if
                // app-lock is off, so it stays set only when this method returns true.
                controller.setPreference("AccountEmail", username);
            }

            // appLock counts as off when it is unset.
            if ((boolean) (MainController.getInstance().getPreferenceOr("appLock", false))) {
                log.debug("#UL# Unlock feature is turned ON.", FileLogger.ZONE_T +  FileLogger.ZONE_U);
                log.debug("#UL# Returning true.", FileLogger.ZONE_T +  FileLogger.ZONE_U);
                return true;
            }

            log.debug("#UL# Unlock feature is turned OFF.", FileLogger.ZONE_T +  FileLogger.ZONE_U);

            if (!loggedIn && autoLogin) {
                controller.setPreference("AccountEmail", "");
            }
        }
        log.debug("#UL# Returning false.", FileLogger.ZONE_T +  FileLogger.ZONE_U);
        return false;
    }

    /**
     * checkRoot runs first and short-circuits, so when it returns true, isUnlockNeeded2 is skipped
     * and loggedIn, autoLogin and AccountEmail are not refreshed.
     */
    public boolean needsUnlock() {
        return checkRoot() || isUnlockNeeded2();
    }

    /**
     * Called from onActivityPaused; it restarts the 5-second grace period checked by
     * isUnlockNeeded2.
     */
    public void recordPauseTime() {
        log.debug("#UL# Recording pause time.", FileLogger.ZONE_T +  FileLogger.ZONE_U);
        pauseTime = System.currentTimeMillis();
    }

    /**
     * Starts the 12-hour quiet period for the root alert.
     */
    public void resetRootAlertTime() {
        log.debug("#UL# Reseting root alert time.", FileLogger.ZONE_T +  FileLogger.ZONE_U);
        rootAlertTime = System.currentTimeMillis();
    }

    /**
     * With 0 the next resume's time check passes, as if the app had been away for a long time.
     */
    public void forceUnlockOnResume() {
        log.debug("#UL# Resetting pause time to 0 to force UnlockActivity again.", FileLogger.ZONE_T +  FileLogger.ZONE_U);
        pauseTime = 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        log.trace("#UL# onActivityResumed(" + activity.toString() + ")", FileLogger.ZONE_T +  FileLogger.ZONE_U);

        // Both checks run before the activity filter, so isUnlockNeeded2's side effects happen on
        // every resume, including for the excluded screens. Here isUnlockNeeded2 runs before
        // checkRoot, unlike in needsUnlock.
        final boolean needsUnlock = isUnlockNeeded2();
        final boolean rootAlert = checkRoot();
        if (activity instanceof UnlockActivity
                || activity instanceof SplashActivity
                || activity instanceof GuardianProxy
                || (!needsUnlock && !rootAlert)) {
            // No unlock screen over the unlock, splash or guardian screens, or when nothing requires it
            return;
        }
        log.debug("#UL# Starting unlock screen.", FileLogger.ZONE_T +  FileLogger.ZONE_U);

        // Handler() binds to the calling thread's looper, so starting UnlockActivity is deferred
        // to a later message on that thread rather than done inside the resume callback.
        Handler uiThread = new Handler();
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, UnlockActivity.class);

                // Read when the runnable runs, from the fields set by the isUnlockNeeded2 call
                // above.
                if (hasCredentials()) {
                    intent.putExtra(UnlockActivity.EXTRA_OFFER_LOGOUT, true);
                }

                if (needsUnlock) {
                    intent.putExtra(UnlockActivity.EXTRA_BIOMETRICS, true);
                }

                if (rootAlert) {
                    intent.putExtra(UnlockActivity.EXTRA_ROOT_ALERT, true);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Every other pause, including one of an UnlockActivity that is not closing, restarts the
     * 5-second window.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        log.trace("#UL# onActivityPaused(" + activity.toString() + ")", FileLogger.ZONE_T +  FileLogger.ZONE_U);

        // Don't record pause time for the splash and guardian screens
        // or when UnlockActivity is closing
        if( !(activity instanceof SplashActivity) && !(activity instanceof GuardianProxy) && !(activity instanceof UnlockActivity && ((UnlockActivity) activity).isAppClosing())) {
            recordPauseTime();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

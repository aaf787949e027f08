package com.mivilin.ignitionpro.android;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignition.android.ui.screen.UnlockActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.debugconfig.MainSettingsFragment;
import app.prefs.SecurePreferences;
import stubs.keystore.AndroidKeyStore;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;

import static com.mivilin.ignitionpro.android.FileJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings tab, app lock, root warning, onboarding, debug configuration, crash report, feedback. */
@RunWith(RobolectricTestRunner.class)
// ForegroundWatcher's clock (System.currentTimeMillis) follows Robolectric's clock, so the 5-second
// and 12-hour rules can be driven without waiting.
@Config(instrumentedPackages = "app.controller.ForegroundWatcher")
public class SettingsJobsTest {

    private ActivityController<MainActivityProxy> mainController;
    private FragmentActivity main;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStore.install();
        LeftScreens.release();
        // Each test is a fresh start of the app: its process-wide singletons go with the process.
        ReflectionHelpers.setStaticField(MainController.class, "instance", null);
        ReflectionHelpers.setStaticField(SecurePreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(app.bga.FileManager.class, "instance", null);
        // FileProvider keeps the folders of the last test's sandbox.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(app.crash.CrashReporter.class, "inProgress", false);
        com.mivilin.ignition.android.util.FileLogger.setDebugLogging(false);
        com.mivilin.ignition.android.util.FileLogger.setVerboseLogging(false);
        com.mivilin.ignition.android.util.FileLogger.setEnabled(false); // the log file is opened anew
        // On a device the wall clock is far from 0; Robolectric's starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setFingerprint("brand/product/device:15/id/1:user/release-keys");
        BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadowBm = Shadow.extract(bm);
        shadowBm.setCanAuthenticate(true);
        shadowBm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
    }

    @After
    public void tearDown() {
        AndroidKeyStore.uninstall();
    }

    /** Starts the main screen and signs in with the account-service stand-in. */
    private void startSignedIn() {
        mainController = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
        MainController mc = MainController.getInstance();
        mc.initControllers();
        SiteConnectionController site = mc.getConnectionController(true);
        site.connectToApiServer();
        AccountData.Account account = AccountData.get();
        mc.setPreference("AccountEmail", account.email); // as LoginFragment does on sign-in
        site.getCallbacks().setSiteUserName(account.email);
        site.getCallbacks().setSiteSessionId(ShadowIgnitionAPIEntry.issueWebSession(account.email, account.password));
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().doSiteLogin(nc));
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, account.defaultProfile));
        MainFlows.Companion.setSessionActive(true);
    }

    /** The settings tab as the user opens it from the bottom navigation. */
    private MainSettingsFragment openSettings() {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.bottom_nav_settings);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null);
        return (MainSettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** Leaves the main screen for the given time and comes back, as the user does. */
    private void pauseAndComeBack(Duration away) {
        mainController.pause().stop();
        ShadowSystemClock.advanceBy(away);
        mainController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    /** The next UnlockActivity started anywhere in the app, built as the system does; null if none. */
    private static UnlockActivity nextUnlock() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !UnlockActivity.class.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) return null;
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return unlock;
    }

    /**
     * The biometric prompt's answer: success. Robolectric's BiometricPrompt answers with no
     * CryptoObject, while the platform hands back the one the app authenticated with, so the
     * answer goes through the framework callback with the app's cipher.
     */
    private static void answerSuccess(UnlockActivity unlock) {
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
        Executor executor = ReflectionHelpers.getField(session, "executor");
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession", null);
        Cipher cipher = ReflectionHelpers.getField(unlock, "cipher");
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, new BiometricPrompt.CryptoObject(cipher)),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        executor.execute(() -> callback.onAuthenticationSucceeded(result));
        waitFor(unlock::isFinishing);
    }

    /** Turns the lock on from the settings switch, confirmed in UnlockActivity. */
    private void turnOnAppLock() {
        MainSettingsFragment settings = openSettings();
        Preference lock = settings.findPreference("KEY_PREF_APP_LOCK_CHECKBOX");
        assertTrue(lock.isVisible());
        lock.performClick();
        UnlockActivity confirm = nextUnlock();
        assertNotNull(confirm);
        assertFalse(Boolean.TRUE.equals(MainController.getInstance().getPreferenceOr("appLock", false)));
        answerSuccess(confirm);
        assertEquals(true, MainController.getInstance().getPreferenceOr("appLock", false));
        assertNotNull(MainController.getInstance().getPreferenceOr("appLock_EV", null));
    }

    /** The app-lock switch asks for confirmation, stores the lock; after 5 s away the app asks to unlock. */
    @Test
    public void appLock() {
        startSignedIn();
        turnOnAppLock();

        pauseAndComeBack(Duration.ofSeconds(2));
        assertNull(nextUnlock());
        pauseAndComeBack(Duration.ofSeconds(6));
        UnlockActivity unlock = nextUnlock();
        assertNotNull(unlock);
        // A finger not recognised leaves the prompt up; a lockout closes it, and the screen asks
        // again after its wait (30 s, shortened here) without letting the user in meanwhile.
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ReflectionHelpers.setField(unlock, "authTimeoutMillis", 300L);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unlock.isFinishing());
        answerSuccess(unlock);
        assertTrue(MainController.getInstance().isReady());
    }

    /** The switch turned off asks for confirmation, removes the lock; no prompt after a pause. */
    @Test
    public void appLockOff() {
        startSignedIn();
        turnOnAppLock();
        pauseAndComeBack(Duration.ofSeconds(1)); // the confirmation screen covered the settings
        openSettings().findPreference("KEY_PREF_APP_LOCK_CHECKBOX").performClick();
        UnlockActivity confirm = nextUnlock();
        assertNotNull(confirm);
        assertEquals(true, MainController.getInstance().getPreferenceOr("appLock", false));
        answerSuccess(confirm);
        assertEquals(false, MainController.getInstance().getPreferenceOr("appLock", true));
        assertNull(MainController.getInstance().getPreferenceOr("appLock_EV", null));

        pauseAndComeBack(Duration.ofSeconds(6));
        assertNull(nextUnlock());
    }

    /** Tapping "Log out" on the unlock prompt logs the user out. */
    @Test
    public void appLockLogOut() {
        startSignedIn();
        turnOnAppLock();
        pauseAndComeBack(Duration.ofSeconds(6));
        UnlockActivity unlock = nextUnlock();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Log out");
        waitFor(unlock::isFinishing);
        mainController.pause().resume();
        waitFor(() -> !MainController.getInstance().isReady());
    }

    /** On a rooted device the warning shows inside UnlockActivity, at most once per 12 hours. */
    @Test
    public void rootWarningOncePer12Hours() {
        ShadowBuild.setTags("test-keys");
        startSignedIn();
        UnlockActivity warning = nextUnlock();
        assertNotNull(warning);
        // the host list's progress dialog may come after the alert, so the alert is looked for
        waitFor(() -> shownAlert() != null);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(warning::isFinishing);

        pauseAndComeBack(Duration.ofHours(1));
        assertNull(nextUnlock());
        pauseAndComeBack(Duration.ofHours(12));
        assertNotNull(nextUnlock());
    }

    /** The settings items store and open what they say (as the user taps them). */
    @Test
    public void settingsItems() {
        startSignedIn();
        MainController mc = MainController.getInstance();
        mc.setPreference("selectedhost", "70011");
        mc.setPreference("hostloginname", "anna");
        MainSettingsFragment settings = openSettings();
        // The QSR settings page belongs to the QSR edition only (DeviceInfo.isQsrEdition).
        assertFalse(((MainActivityProxy) main).getImpl().hasQsrSettingsPage());

        SwitchPreference offline = settings.findPreference("KEY_PREF_SHOWOFFLINE_CHECKBOX");
        offline.performClick();
        assertEquals(offline.isChecked(), mc.getPreferenceOr("shouldShowOfflineComputer", !offline.isChecked()));
        SwitchPreference hidden = settings.findPreference("KEY_PREF_SHOWHIDDENFILES_CHECKBOX");
        hidden.performClick();
        assertEquals(hidden.isChecked(), mc.getPreferenceOr("shouldShowHiddenFiles", !hidden.isChecked()));
        ListPreference saveAndView = settings.findPreference("KEY_PREF_SAVE_AND_VIEW");
        assertTrue(saveAndView.callChangeListener("NEVER")); // the list dialog's choice
        assertEquals(true, mc.getPreferenceOr("SaveAndViewRemember", false));
        assertTrue(saveAndView.callChangeListener("ASK"));
        assertEquals(false, mc.getPreferenceOr("SaveAndViewRemember", true));

        settings.findPreference("KEY_PREF_DEL_HOST_LOGINS").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mc.getPreference("hostloginname"));
        mc.setPreference("loginpassticket", "remembered-ticket"); // as a remembered sign-in leaves it
        settings.findPreference("KEY_PREF_DEL_LMI_LOGIN").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("remembered-ticket".equals(mc.getPreference("loginpassticket")));

        settings.findPreference("KEY_PREF_PP").performClick();
        assertEquals(main.getString(R.string.privacy_policy_url), String.valueOf(nextStarted().getData()));
        settings.findPreference("KEY_PREF_SEND_FEEDBACK").performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(mail.getData()).startsWith("mailto:" + main.getString(R.string.feedback_address)));

        for (int i = 0; i < 4; i++) settings.findPreference("KEY_PREF_VERSION").performClick();
        assertTrue(com.mivilin.ignition.android.util.FileLogger.isDebugEnabled());
    }

    /** The help and feedback items: rate, first-time guide, look around, RC hints, feedback with the log. */
    @Test
    public void helpAndFeedbackItems() {
        startSignedIn();
        MainSettingsFragment settings = openSettings();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        settings.findPreference("KEY_PREF_PLAY_REVIEW").performClick();
        assertEquals("market://details?id=" + main.getPackageName(), String.valueOf(nextStarted().getData()));
        assertEquals(true, MainController.getInstance().getPreferenceOr("Rating_AlreadyOpened", false));

        settings.findPreference("KEY_PREF_FTUF").performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertNotNull(guide.findViewById(R.id.ftuf_textStep1));
        guide.dismiss();

        settings.findPreference("KEY_PREF_SMA").performClick();
        assertEquals(com.mivilin.ignition.android.ui.screen.OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());

        settings.findPreference("KEY_PREF_RCHINTS").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlgRCHints")).getDialog().isShowing());

        // With debug logging on (version taps), the feedback e-mail carries the log file.
        for (int i = 0; i < 4; i++) settings.findPreference("KEY_PREF_VERSION").performClick();
        settings.findPreference("KEY_PREF_SEND_FEEDBACK").performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        android.net.Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(log), String.valueOf(log).endsWith(new java.io.File(com.mivilin.ignition.android.util.FileLogger.getLogFilePath()).getName()));
    }

    /** Onboarding, as HostListFragment shows it on the first host-list load: two pages, close ends it. */
    @Test
    public void onboarding() {
        startSignedIn();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("TYPE", 0);
        MainFlows.Companion.showOnboarding(main, args);
        Intent next = nextStarted();
        com.mivilin.ignition.android.ui.screen.OnBoardingActivity tour =
                Robolectric.buildActivity(com.mivilin.ignition.android.ui.screen.OnBoardingActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.viewpager.widget.ViewPager pager = tour.findViewById(R.id.onBoardingPager);
        assertEquals(2, pager.getAdapter().getCount());
        tour.findViewById(R.id.rc_highlight).performClick();
        assertEquals(tour.getString(R.string.onboarding1_rc), ((android.widget.TextView) tour.findViewById(R.id.explanation_title)).getText().toString());
        tour.findViewById(R.id.close).performClick();
        assertTrue(tour.isFinishing());
    }

    /** Debug configuration from the options menu: the debug-log switch is stored, a wipe returns 1002. */
    @Test
    public void debugConfiguration() {
        startSignedIn();
        com.mivilin.ignition.android.util.FileLogger.setDebugLogging(true);
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuitem_debugconf));
        Intent next = nextStarted();
        DebugConfigurationProxy config = Robolectric.buildActivity(DebugConfigurationProxy.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.preference.PreferenceFragmentCompat page = (androidx.preference.PreferenceFragmentCompat)
                config.getSupportFragmentManager().findFragmentByTag("debugConfigurationFragment");
        androidx.preference.TwoStatePreference debugLog = page.findPreference("DebugLogEnabled");
        boolean was = debugLog.isChecked();
        debugLog.performClick();
        assertEquals(!was, MainController.getInstance().getPreference("DebugLogEnabled"));
        page.findPreference("wipe_device_info").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, shadowOf(config).getResultCode());
    }

    /** An uncaught exception opens the crash screen, which asks to send the report; "send" closes it. */
    @Test
    public void crashReport() {
        Robolectric.buildActivity(MainActivityProxy.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The start's own requests (the storage permission) come first.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof app.crash.CrashHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent next = nextStarted();
        GuardianProxy guardian = Robolectric.buildActivity(GuardianProxy.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                guardian.getSupportFragmentManager().findFragmentByTag("dlgGuardian");
        assertNotNull(ask);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(guardian::isFinishing);
    }

    /** A host connect puts the host first among the launcher shortcuts; the app started from it goes to that host. */
    @Test
    public void recentHostShortcut() throws Exception {
        showHostList();
        View row = find(main.getWindow().getDecorView(), "Anna's desktop");
        int filesIcon = main.getResources().getIdentifier("icon_filemanage", "id", main.getPackageName());
        while (row.findViewById(filesIcon) == null) row = (View) row.getParent();
        row.findViewById(filesIcon).performClick();
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        waitFor(() -> !shortcuts.getDynamicShortcuts().isEmpty());
        ShortcutInfo recent = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Anna's desktop", String.valueOf(recent.getShortLabel()));

        // The launcher hands the shortcut's intent to the running main screen (singleTask).
        mainController.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        mainController.newIntent(recent.getIntent()).restart().resume();
        Intent login = nextStartedOf(com.mivilin.ignition.android.ui.screen.HostLoginActivity.class);
        assertEquals(70011, ((com.mivilin.ignition.android.model.Host) login.getSerializableExtra("selectedhost")).getHostId());
        assertEquals(2, login.getIntExtra("trackingTypeIndex", 0)); // the files session, as the shortcut's type says
    }

    /** Starts the main screen and signs in through the login page's task, as HostDetailsJobsTest does; the host list shows. */
    private void showHostList() throws Exception {
        mainController = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
        SiteConnectionController site = HostDetailsJobsTest.accountSite();
        app.tasks.ClsLoginTask login = new app.tasks.ClsLoginTask("FragmentCLS");
        site.registerTask(login);
        MainFlows.Companion.setSessionActive(true);
        login.start();
        waitFor(() -> find(main.getWindow().getDecorView(), "Anna's desktop") != null);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The next started activity of this class, skipping others (onboarding, permission requests). */
    private static Intent nextStartedOf(Class<?> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            while (next[0] == null || !type.getName().equals(next[0].getComponent().getClassName())) {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next[0] == null) return false;
                if (next[0].getComponent() == null) next[0] = null;
            }
            return true;
        });
        return next[0];
    }

    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

}

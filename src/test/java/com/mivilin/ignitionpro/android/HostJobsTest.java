/*
 * Robolectric tests that drive host login from the main screen the way a user does. Before each
 * test the sign-in page is filled in and the test waits for the host list. A test then starts a
 * host action through MainFlows, and follow() turns the intent the main screen started into a live
 * HostLoginActivity. waitForFragment or waitForDialog find the page that activity shows, enter()
 * fills it and submits, and the test waits for the activity to finish before reading its result.
 * The connection controller outlives each test, so pending host-login tasks are cleared at both
 * ends, and every built screen is destroyed after the test.
 */
package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.debugconfig.MainSettingsFragment;
import app.dialog.ChangePasswordDialog;
import app.dialog.ClearCredentialsDialog;
import app.dialog.HostLoginFragment;
import app.dialog.PasscodeFragment;
import app.dialog.RsaDialogFragment;
import app.prefs.AppSettings;
import app.tasks.BaseAsyncTask;
import app.tasks.HostLoginTask;
import stubs.keystore.AndroidKeyStore;
import stubs.nativeif.AccountData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host login and what rests on it, from the main screen (MainActivityProxy) of an account signed
 * in at the account-service stand-in: the host's RC / files / power action starts
 * HostLoginActivity as the main screen does (MainFlows → MainTaskHandler 425); the stand-in asks
 * for the host's login type's pages; success hands the host-agent address back as the result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /**
     * The main screen built in signIn; follow() reads the activities it started.
     */
    private FragmentActivity main;
    /**
     * Controllers of every screen the test built, newest first because open() inserts at index 0,
     * so get(0) is the screen follow() opened last.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Connection controller taken after sign-in; host(), dropHostLogins() and shutDown() read
     * their lists and tasks through it.
     */
    private SiteConnectionController site;

    /** Signs in on the sign-in page, as the user does; the host list shows. */
    @Before
    public void signIn() {
        // Must run before any screen is built; it is undone in cancelLoginsAndClose.
        AndroidKeyStore.install();
        main = open(Robolectric.buildActivity(MainActivityProxy.class));
        // The sign-in page's views may appear only after later looper work, so the test polls for
        // the button instead of reading it at once.
        waitFor(() -> main.findViewById(R.id.btnLogIn) != null);
        AccountData.Account account = AccountData.get();
        ((EditText) main.findViewById(R.id.etUsername)).setText(account.email);
        ((EditText) main.findViewById(R.id.etPassword)).setText(account.password);
        main.findViewById(R.id.btnLogIn).performClick();
        // Sign-in is finished once the list shows a row with this description; this wait allows 10
        // seconds.
        waitFor(() -> row("Anna's desktop") != null, 10);
        // Forgets activities started during sign-in, so follow() gets only the one the test's own
        // action starts.
        shadowOf(main).clearNextStartedActivities();
        site = MainController.getInstance().getConnectionController(true);
        // Clears logins a test that ran earlier in this JVM may have left pending.
        dropHostLogins();
    }

    @After
    public void cancelLoginsAndClose() {
        // Host-login tasks are cancelled before the screens they may report to are destroyed.
        dropHostLogins();
        // Destroyed newest first, so the host-login screen goes before the main screen.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        // Runs the work the destroy calls posted, so none of it leaks into the next test.
        shadowOf(Looper.getMainLooper()).idle();
        AndroidKeyStore.uninstall();
    }

    /** The controller outlives a test: host logins left waiting would refuse the next one. */
    private void dropHostLogins() {
        BaseAsyncTask left;
        // Each found task is cancelled and removed from the controller before the next lookup.
        while ((left = site.findTask(false, null, HostLoginTask.class.getName())) != null) {
            left.cancel(true);
            site.removeFinishedTask(left);
        }
    }

    private Host host(long id) {
        // The host's profile must be made current before the computer list is read; a return of 0
        // is what both native calls must give.
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, AccountData.host(id).profileId));
        ComputerList list = new ComputerList();
        assertEquals(0, MainController.getIgnitionLib().getComputerList(nc, list));
        return list.getHostByID(id);
    }

    /** Stored credentials of the host, as a remembered login leaves them. */
    private static void storeCredentials(Host host) {
        // The same record and the two preferences a remembered login leaves, so the next login
        // skips the credentials page.
        AppSettings.getInstance().saveHost(host);
        MainController.getInstance().setPreference("hostloginname", AccountData.host(host.getHostId()).user);
        MainController.getInstance().setPreference("hostloginpassword", AccountData.host(host.getHostId()).password);
    }

    /** RC icon → credentials page; a wrong password is refused and asked again, then RC params point at the agent. */
    @Test
    public void hostLoginWithCredentialsPage() {
        // Host 70011 asks for a user name and password.
        MainFlows.Companion.startRemoteControl(host(70011));
        HostLoginActivity login = follow();

        HostLoginFragment page = waitForFragment(login, HostLoginFragment.class);
        // A name typed before another app comes to the front is still there on return.
        EditText user = page.getView().findViewById(R.id.txt_host_username);
        user.setText("anna");
        // get(0) is the login screen follow() just opened; pausing and resuming it is what another
        // app coming to the front does.
        screens.get(0).pause().resume();
        assertEquals("anna", user.getText().toString());
        enter(page, "anna", "wrong");
        // A refused login brings a new page instance, so the wait compares identity with the old
        // page.
        waitFor(() -> waitForFragment(login, HostLoginFragment.class) != page);
        // Looked up again, because the old page was replaced.
        enter(waitForFragment(login, HostLoginFragment.class), "anna", AccountData.host(70011).password);

        waitFor(login::isFinishing);
        ShadowActivity sa = shadowOf(login);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The result intent carries the RC parameters as a serializable HashMap under this key.
        HashMap<?, ?> rc = (HashMap<?, ?>) sa.getResultIntent().getSerializableExtra("rc_params_to_start_rc_asynctask");
        assertEquals(System.getProperty("stubs.agent.host", "127.0.0.1"), rc.get("MMHOST"));
    }

    /** Files icon of an access-code host → access-code page; FM params point at the agent. */
    @Test
    public void accessCodeForFiles() {
        // Host 70013 logs in with an access code, not credentials.
        MainFlows.Companion.startFileManager(host(70013), false);
        HostLoginActivity login = follow();
        HostLoginFragment page = waitForFragment(login, HostLoginFragment.class);
        ((EditText) page.getView().findViewById(R.id.txt_host_accesscode)).setText(AccountData.host(70013).accessCode);
        page.getView().findViewById(R.id.host_login_access_button).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The file-manager parameters travel as a Parcelable, unlike the RC map.
        FMHostParams fm = shadowOf(login).getResultIntent().getParcelableExtra("fm_params");
        assertEquals(System.getProperty("stubs.agent.host", "127.0.0.1"), fm.getHost());
    }

    /** Stored credentials skip the page; the personal password page asks the masked letters. */
    @Test
    public void storedCredentialsAndPersonalPassword() {
        Host host = host(70014);
        storeCredentials(host);
        MainFlows.Companion.startRemoteControl(host);
        HostLoginActivity login = follow();
        PasscodeFragment page = waitForFragment(login, PasscodeFragment.class);
        String letters = "OTE5"; // mask **-*-* over OTTER5
        int[] ids = {R.id.passletter_1, R.id.passletter_2, R.id.passletter_4, R.id.passletter_6};
        // The i-th letter goes into the i-th field: O to field 1, T to 2, E to 4, 5 to 6.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) page.getView().findViewById(ids[i])).setText(letters.substring(i, i + 1));
        }
        // No credentials page comes first, because storeCredentials already saved them.
        page.getView().findViewById(R.id.btnOkPasscode).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** RSA SecurID user id and passcode first, then the credentials page. */
    @Test
    public void rsaSecurId() {
        MainFlows.Companion.startRemoteControl(host(70022));
        HostLoginActivity login = follow();
        // For host 70022 the RSA dialog appears before any credentials page.
        RsaDialogFragment rsa = waitForFragment(login, RsaDialogFragment.class);
        ((EditText) rsa.getView().findViewById(R.id.rsaq2_first_edittext)).setText("anna.berg");
        ((EditText) rsa.getView().findViewById(R.id.rsaq2_second_edittext)).setText("58213904");
        rsa.getView().findViewById(R.id.btnLoginRSAQ2dialog).performClick();
        // The credentials are fixed here rather than read from AccountData.
        enter(waitForFragment(login, HostLoginFragment.class), "ledger", "Tally-Moor-64");

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** An expired host password is changed in ChangePasswordDialog; the new one is then in force. */
    @Test
    public void expiredPasswordChanged() {
        MainFlows.Companion.startRemoteControl(host(70021));
        HostLoginActivity login = follow();
        enter(waitForFragment(login, HostLoginFragment.class), "reception", "Quay-Bell-33");
        // The dialog is looked up through the controller's current fragment manager, since it need
        // not belong to the login screen.
        ChangePasswordDialog dlg = waitForDialog(ChangePasswordDialog.class);
        View v = dlg.getDialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.inputOldPassword)).setText("Quay-Bell-33");
        ((EditText) v.findViewById(R.id.inputNewPassword)).setText("Quay-Bell-34");
        ((EditText) v.findViewById(R.id.inputConfirmNewPassword)).setText("Quay-Bell-34");
        v.findViewById(R.id.btnChangePass).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The account data now holds the new password, so the change reached the host side.
        assertEquals("Quay-Bell-34", AccountData.host(70021).password);
    }

    /** Shut down from the host's menu: host login in power mode, then the host is offline. */
    @Test
    public void shutDown() {
        Host host = host(70011);
        storeCredentials(host);
        // The power action goes through the same host login; stored credentials let it finish
        // without any page.
        MainFlows.Companion.openCustomEmptyPage(main, host, MainController.PowerAction.Shutdown);
        HostLoginActivity login = follow();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A host status of 0 in the controller's current list is read as offline after the
        // shutdown.
        assertEquals(0, site.getCurrentComputerList2().getHostByID(70011).hostStatus);
    }

    /** Ticking "remember" stores the encrypted credential, the next login uses it; clearing asks again. */
    @Test
    public void rememberAndClearCredentials() {
        Host host = host(70011);
        loginRemembered(host);

        // Shown on the main screen's fragment manager, with the same tag used as the dialog name.
        ClearCredentialsDialog clear = ClearCredentialsDialog.newInstance(host, "DialogClearHostCredentials");
        clear.show(main.getSupportFragmentManager(), "DialogClearHostCredentials");
        // The dialog exists only after the looper runs the fragment transaction, and getDialog
        // needs it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) clear.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the credential cleared, the credentials page must show again instead of an
        // automatic login.
        MainFlows.Companion.startRemoteControl(host);
        assertNotNull(waitForFragment(follow(), HostLoginFragment.class));
    }

    /** Settings' "clear computer credentials" removes the remembered credential too. */
    @Test
    public void settingsClearCredentials() {
        Host host = host(70011);
        loginRemembered(host);

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.bottom_nav_settings);
        // The settings fragment is added by later looper work after the tab switch, so the test
        // polls for its tag.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null);
        MainSettingsFragment settings = (MainSettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        settings.findPreference("KEY_PREF_DEL_HOST_LOGINS").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainFlows.Companion.startRemoteControl(host);
        assertNotNull(waitForFragment(follow(), HostLoginFragment.class));
    }

    /** Logs in to the host with "remember" on; the next login then goes through without the page. */
    private void loginRemembered(Host host) {
        MainFlows.Companion.startRemoteControl(host);
        HostLoginActivity login = follow();
        HostLoginFragment page = waitForFragment(login, HostLoginFragment.class);
        // "Remember" is ticked before the credentials are submitted.
        page.getView().findViewById(R.id.remember_host_login).performClick();
        enter(page, AccountData.host(host.getHostId()).user, AccountData.host(host.getHostId()).password);
        waitFor(login::isFinishing);

        // The second start must finish on its own; no page is waited for.
        MainFlows.Companion.startRemoteControl(host);
        HostLoginActivity again = follow();
        waitFor(again::isFinishing);
        HashMap<?, ?> rc = (HashMap<?, ?>) shadowOf(again).getResultIntent().getSerializableExtra("rc_params_to_start_rc_asynctask");
        // The flag is the string "true", not a Boolean.
        assertEquals("true", rc.get("hostloginautologin"));
    }

    /** The WOL icon in an offline wakeable host's row wakes it; the list then shows it online. */
    @Test
    public void wakeOnLan() {
        // Checked on the row already shown after sign-in, before anything is tapped.
        assertEquals(View.VISIBLE, row("Anna's MacBook").findViewById(R.id.icon_wol_start).getVisibility()); // in the list shown at sign-in
        row("Anna's MacBook").findViewById(R.id.icon_wol_start).performClick();
        // The label text the list shows for an online host.
        String online = Host.getHostStatus(Host.STATE_ONLINE, false);
        // The row is looked up again on every poll, since the list may rebuild its rows; this wait
        // allows 60 seconds.
        waitFor(() -> online.contentEquals(((TextView) row("Anna's MacBook").findViewById(R.id.hostStatusLabel)).getText()), 60);
        // Host 70012's status in the account data becomes 1 once woken.
        assertEquals(1, AccountData.host(70012).status);
    }

    /** The host list's row (the view holding the row's icons) that shows the given description. */
    private View row(String description) {
        // Starts from the view HostDetailsJobsTest.find returns for the description text.
        View row = HostDetailsJobsTest.find(main.getWindow().getDecorView(), description);
        // Climbs parents until one holds the details icon; returns null if none does.
        while (row != null && row.findViewById(R.id.icon_details) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static <T extends DialogFragment> T waitForDialog(Class<T> type) {
        // A one-slot array, because the lambda cannot assign a local; a later match overwrites an
        // earlier one.
        Object[] found = new Object[1];
        waitFor(() -> {
            // A null fragment manager is treated as no fragments rather than failing.
            FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
            for (Fragment f : fm != null ? fm.getFragments() : java.util.Collections.<Fragment>emptyList()) {
                // Only a fragment whose dialog has been created counts, so the caller can read its
                // window.
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private HostLoginActivity follow() {
        // Runs the posted work that starts the activity before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent off the queue, so each call follows a new start; it fails if nothing
        // was started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return open(Robolectric.buildActivity(HostLoginActivity.class, next));
    }

    private <T extends android.app.Activity> T open(ActivityController<T> c) {
        // Registered before setup, so cancelLoginsAndClose destroys the screen even if setup
        // fails.
        screens.add(0, c);
        return c.setup().visible().get();
    }

    static void enter(Fragment page, String user, String password) {
        ((EditText) page.getView().findViewById(R.id.txt_host_username)).setText(user);
        ((EditText) page.getView().findViewById(R.id.txt_host_password)).setText(password);
        page.getView().findViewById(R.id.host_login_button).performClick();
        // Lets the click's posted work run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T waitForFragment(FragmentActivity a, Class<T> type) {
        // The last matching fragment that has a view wins, so a page that replaced an earlier one
        // is returned.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void waitFor(BooleanSupplier done) {
        waitFor(done, 10);
    }

    private static void waitFor(BooleanSupplier done, int seconds) {
        // A deadline in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            // Each round moves the looper's clock 50 ms forward, then sleeps 20 ms so other
            // threads can advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last run of the looper and a last check, so a condition met by the deadline passes;
        // otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}

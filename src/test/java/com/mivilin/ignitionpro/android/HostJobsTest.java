package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.dialog.ChangePasswordDialog;
import app.dialog.ClearCredentialsDialog;
import app.dialog.HostLoginFragment;
import app.dialog.PasscodeFragment;
import app.dialog.RsaDialogFragment;
import app.hosts.AlertActionListener;
import app.prefs.AppSettings;
import app.tasks.BaseAsyncTask;
import app.tasks.HostLoginTask;
import stubs.keystore.AndroidKeyStore;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;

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

    private FragmentActivity main;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private SiteConnectionController site;

    @Before
    public void signIn() {
        AndroidKeyStore.install();
        main = open(Robolectric.buildActivity(MainActivityProxy.class));
        shadowOf(Looper.getMainLooper()).idle();
        MainController mc = MainController.getInstance();
        mc.initControllers();
        site = mc.getConnectionController(true);
        dropHostLogins();
        site.connectToApiServer();
        AccountData.Account account = AccountData.get();
        site.getCallbacks().setSiteUserName(account.email);
        site.getCallbacks().setSiteSessionId(ShadowIgnitionAPIEntry.issueWebSession(account.email, account.password));
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().doSiteLogin(nc));
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, account.defaultProfile));
        // as LoginFragment.onSuccess does after the sign-in (isReady() gates host login)
        MainFlows.Companion.setSessionActive(true);
    }

    @After
    public void cancelLoginsAndClose() {
        dropHostLogins();
        MainFlows.Companion.setSessionActive(false);
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AndroidKeyStore.uninstall();
    }

    /** The controller outlives a test: host logins left waiting would refuse the next one. */
    private void dropHostLogins() {
        BaseAsyncTask left;
        while ((left = site.findTask(false, null, HostLoginTask.class.getName())) != null) {
            left.cancel(true);
            site.removeFinishedTask(left);
        }
    }

    private Host host(long id) {
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, AccountData.host(id).profileId));
        return site.getCurrentComputerList2().getHostByID(id);
    }

    /** Stored credentials of the host, as a remembered login leaves them. */
    private static void storeCredentials(Host host) {
        AppSettings.getInstance().saveHost(host);
        MainController.getInstance().setPreference("hostloginname", AccountData.host(host.getHostId()).user);
        MainController.getInstance().setPreference("hostloginpassword", AccountData.host(host.getHostId()).password);
    }

    /** Job 2: RC icon → credentials page; a wrong password is refused and asked again, then RC params point at the agent. */
    @Test
    public void hostLoginWithCredentialsPage() {
        MainFlows.Companion.startRemoteControl(host(70011));
        HostLoginActivity login = follow();

        HostLoginFragment page = waitForFragment(login, HostLoginFragment.class);
        enter(page, "anna", "wrong");
        waitFor(() -> waitForFragment(login, HostLoginFragment.class) != page);
        enter(waitForFragment(login, HostLoginFragment.class), "anna", AccountData.host(70011).password);

        waitFor(login::isFinishing);
        ShadowActivity sa = shadowOf(login);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        HashMap<?, ?> rc = (HashMap<?, ?>) sa.getResultIntent().getSerializableExtra("rc_params_to_start_rc_asynctask");
        assertEquals(System.getProperty("stubs.agent.host", "127.0.0.1"), rc.get("MMHOST"));
    }

    /** Job 2: files icon of an access-code host → access-code page; FM params point at the agent. */
    @Test
    public void accessCodeForFiles() {
        MainFlows.Companion.startFileManager(host(70013), false);
        HostLoginActivity login = follow();
        HostLoginFragment page = waitForFragment(login, HostLoginFragment.class);
        ((EditText) page.getView().findViewById(R.id.txt_host_accesscode)).setText(AccountData.host(70013).accessCode);
        page.getView().findViewById(R.id.host_login_access_button).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        FMHostParams fm = shadowOf(login).getResultIntent().getParcelableExtra("fm_params");
        assertEquals(System.getProperty("stubs.agent.host", "127.0.0.1"), fm.getHost());
    }

    /** Job 2: stored credentials skip the page; the personal password page asks the masked letters. */
    @Test
    public void storedCredentialsAndPersonalPassword() {
        Host host = host(70014);
        storeCredentials(host);
        MainFlows.Companion.startRemoteControl(host);
        HostLoginActivity login = follow();
        PasscodeFragment page = waitForFragment(login, PasscodeFragment.class);
        String letters = "OTE5"; // mask **-*-* over OTTER5
        int[] ids = {R.id.passletter_1, R.id.passletter_2, R.id.passletter_4, R.id.passletter_6};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) page.getView().findViewById(ids[i])).setText(letters.substring(i, i + 1));
        }
        page.getView().findViewById(R.id.btnOkPasscode).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Job 2: RSA SecurID user id and passcode first, then the credentials page. */
    @Test
    public void rsaSecurId() {
        MainFlows.Companion.startRemoteControl(host(70022));
        HostLoginActivity login = follow();
        RsaDialogFragment rsa = waitForFragment(login, RsaDialogFragment.class);
        ((EditText) rsa.getView().findViewById(R.id.rsaq2_first_edittext)).setText("anna.berg");
        ((EditText) rsa.getView().findViewById(R.id.rsaq2_second_edittext)).setText("58213904");
        rsa.getView().findViewById(R.id.btnLoginRSAQ2dialog).performClick();
        enter(waitForFragment(login, HostLoginFragment.class), "ledger", "Tally-Moor-64");

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Job 2: an expired host password is changed in ChangePasswordDialog; the new one is then in force. */
    @Test
    public void expiredPasswordChanged() {
        MainFlows.Companion.startRemoteControl(host(70021));
        HostLoginActivity login = follow();
        enter(waitForFragment(login, HostLoginFragment.class), "reception", "Quay-Bell-33");
        ChangePasswordDialog dlg = waitForDialog(ChangePasswordDialog.class);
        View v = dlg.getDialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.inputOldPassword)).setText("Quay-Bell-33");
        ((EditText) v.findViewById(R.id.inputNewPassword)).setText("Quay-Bell-34");
        ((EditText) v.findViewById(R.id.inputConfirmNewPassword)).setText("Quay-Bell-34");
        v.findViewById(R.id.btnChangePass).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Quay-Bell-34", AccountData.host(70021).password);
    }

    /** Job 4: shut down from the host's menu: host login in power mode, then the host is offline. */
    @Test
    public void shutDown() {
        Host host = host(70011);
        storeCredentials(host);
        MainFlows.Companion.openCustomEmptyPage(main, host, MainController.PowerAction.Shutdown);
        HostLoginActivity login = follow();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(0, site.getCurrentComputerList2().getHostByID(70011).hostStatus);
    }

    /** Job 3: "remember" stores the encrypted credential, the next login uses it; clearing asks again. */
    @Test
    public void rememberAndClearCredentials() {
        Host host = host(70011);
        MainFlows.Companion.startRemoteControl(host);
        HostLoginActivity login = follow();
        HostLoginFragment page = waitForFragment(login, HostLoginFragment.class);
        page.getView().findViewById(R.id.remember_host_login).performClick();
        enter(page, "anna", AccountData.host(70011).password);
        waitFor(login::isFinishing);

        MainFlows.Companion.startRemoteControl(host);
        HostLoginActivity again = follow();
        waitFor(again::isFinishing);
        HashMap<?, ?> rc = (HashMap<?, ?>) shadowOf(again).getResultIntent().getSerializableExtra("rc_params_to_start_rc_asynctask");
        assertEquals("true", rc.get("hostloginautologin"));

        ClearCredentialsDialog clear = ClearCredentialsDialog.newInstance(host, "DialogClearHostCredentials");
        clear.show(main.getSupportFragmentManager(), "DialogClearHostCredentials");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) clear.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainFlows.Companion.startRemoteControl(host);
        assertNotNull(waitForFragment(follow(), HostLoginFragment.class));
    }

    /** Job 6: an offline wakeable host is woken and the WOL checker reports it online. */
    @Test
    public void wakeOnLan() {
        Host host = host(70012);
        long[] woken = {0};
        host.setWOLCommandTimeDiff(0L);
        assertEquals(0, site.wakeUpHost(host.getHostId()));
        site.checkWolStatus(host, new AlertActionListener() {
            @Override
            public void onAlertAcknowledged(long id) {
            }

            @Override
            public void onAlertRemoved(long id) {
                woken[0] = id;
            }
        });
        waitFor(() -> woken[0] == 70012, 40);
        assertEquals(1, site.getCurrentComputerList2().getHostByID(70012).hostStatus);
    }

    private static <T extends DialogFragment> T waitForDialog(Class<T> type) {
        Object[] found = new Object[1];
        waitFor(() -> {
            FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
            for (Fragment f : fm != null ? fm.getFragments() : java.util.Collections.<Fragment>emptyList()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private HostLoginActivity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return open(Robolectric.buildActivity(HostLoginActivity.class, next));
    }

    private <T extends android.app.Activity> T open(ActivityController<T> c) {
        screens.add(0, c);
        return c.setup().visible().get();
    }

    private static void enter(Fragment page, String user, String password) {
        ((EditText) page.getView().findViewById(R.id.txt_host_username)).setText(user);
        ((EditText) page.getView().findViewById(R.id.txt_host_password)).setText(password);
        page.getView().findViewById(R.id.host_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T waitForFragment(FragmentActivity a, Class<T> type) {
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
        waitFor(done, 5);
    }

    private static void waitFor(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}

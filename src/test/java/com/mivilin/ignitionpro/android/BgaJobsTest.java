package com.mivilin.ignitionpro.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.screen.BGAActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.dialog.BgaListFragment;
import app.hosts.BGAAdapter;
import app.prefs.AppSettings;
import app.tasks.HostLoginTask;
import stubs.agent.Computer;
import stubs.agent.HostAgent;
import stubs.keystore.AndroidKeyStore;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The computer-management ("BGA") dashboard of a signed-in account's host, as the main screen
 * opens it after a host login in BGA mode: BGAActivity with the "selectedhost" extra. The host
 * agent stand-in answers the dashboard's calls from its model of the computer.
 */
@RunWith(RobolectricTestRunner.class)
public class BgaJobsTest {

    private static final long HOST = 70011;
    private HostAgent agent;

    @Before
    public void signInAndLogInToHost() throws Exception {
        AndroidKeyStore.install();
        agent = new HostAgent(ShadowIgnitionAPIEntry::hostForSession, id -> {
            AccountData.HostRec h = AccountData.host(id);
            return new Computer(h.name, h.os, h.user, h.ip, null);
        }).start();
        ShadowIgnitionAPIEntry.setAgentHook(new ShadowIgnitionAPIEntry.AgentHook() {
            @Override
            public long bgaCall(long hostId, String path, int timeout, ArrayList<String> out) {
                long status = agent.bgaCall(hostId, path, out);
                if (!agent.computer(hostId).isPoweredOn()) {
                    ShadowIgnitionAPIEntry.setHostPower(hostId, false);
                }
                return status;
            }

            @Override
            public long sessionInfo(long hostId, ArrayList<String> out) {
                out.add(agent.webBaseUrl(hostId));
                out.add(agent.webCookie());
                return 0;
            }
        });

        MainController main = MainController.getInstance();
        main.setContext(RuntimeEnvironment.getApplication());
        main.initControllers();
        SiteConnectionController site = main.getConnectionController(true);
        site.connectToApiServer();
        AccountData.Account account = AccountData.get();
        site.getCallbacks().setSiteUserName(account.email);
        site.getCallbacks().setSiteSessionId(ShadowIgnitionAPIEntry.issueWebSession(account.email, account.password));
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().doSiteLogin(nc));
        main.setPreference("AccountEmail", account.email);
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, account.defaultProfile));

        // host login with the stored host credentials, as HostLoginTask makes it for a BGA-mode login
        Host host = site.getCurrentComputerList2().getHostByID(HOST);
        AppSettings.getInstance().saveHost(host);
        main.setPreference("hostloginname", AccountData.host(HOST).user);
        main.setPreference("hostloginpassword", AccountData.host(HOST).password);
        HostLoginTask login = new HostLoginTask(nc, host, 4, true, "FragmentHostList");
        assertEquals(0, MainController.getIgnitionLib().doHostLogin(nc, host, login.getCallbacks(), 4, true));
    }

    @After
    public void stopAgentAndSignOut() {
        agent.stop();
        MainController.getInstance().setPreference("AccountEmail", "");
        AndroidKeyStore.uninstall();
    }

    /** Job 1: the dashboard fills system info, OS, IPs, drives, then polls CPU and memory. */
    @Test
    public void overview() {
        BgaListFragment bga = open();
        waitFor(() -> text(bga.getBinding().cpuUsageValue).endsWith("%"));
        Computer pc = agent.computer(HOST);
        assertEquals("Windows 10 Pro 10.0.19045", text(bga.getBinding().osVersionValue));
        assertTrue(text(bga.getBinding().cpuTypeValue).contains("3000MHz"));
        assertEquals(pc.ip, text(bga.getBinding().ipValue));
        assertEquals(pc.bootTimeText(), text(bga.getBinding().lastBootValue));
        assertEquals("C: (System)", text(bga.getBinding().drive0.findViewById(R.id.bgaDriveLabel)));
        assertEquals(pc.cpuPercent() + "%", text(bga.getBinding().cpuUsageValue));
        assertEquals(pc.memoryPercent() + "%", text(bga.getBinding().memUsageValue));
        assertEquals("Memory usage", text(bga.getBinding().memUsageLabel));
    }

    /** Job 2: the process list comes sorted by CPU, sorts by name from the sort sheet, ends a process. */
    @Test
    public void processes() {
        BgaListFragment bga = open();
        bga.getBinding().storageTitle.performClick();
        BGAAdapter list = (BGAAdapter) bga.getBinding().listView.getAdapter();
        waitFor(() -> list.getCount() > 1); // row 0 is the spacer
        assertEquals("Firefox", list.getItem(1).getName());

        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_sorting));
        ShadowDialog.getLatestDialog().findViewById(R.id.sortOption0).performClick();
        waitFor(() -> "Client Server Runtime Process".equals(list.getItem(1).getName()));

        int word = position(list, "Microsoft Word");
        bga.getBinding().listView.performItemClick(null, word, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bgaRedOptionInBottomSheet).performClick();
        waitFor(() -> agent.computer(HOST).processes().stream().noneMatch(p -> p.id == 3512));
        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_refresh));
        waitFor(() -> position(list, "Microsoft Word") < 0);
    }

    /** Job 3: the service list; a running service is stopped, then started again. */
    @Test
    public void services() {
        BgaListFragment bga = open();
        bga.getBinding().toolsTitle.performClick();
        BGAAdapter list = (BGAAdapter) bga.getBinding().listView.getAdapter();
        waitFor(() -> position(list, "Print Spooler") >= 0);

        bga.getBinding().listView.performItemClick(null, position(list, "Print Spooler"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bgaRedOptionInBottomSheet).performClick();
        waitFor(() -> !agent.computer(HOST).findService("Spooler").isRunning());
        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_refresh));
        waitFor(() -> "stopped".equals(list.getItem(position(list, "Print Spooler")).getCountText()));

        bga.getBinding().listView.performItemClick(null, position(list, "Print Spooler"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bgaOtherOptionInBottomSheet).performClick();
        waitFor(() -> agent.computer(HOST).findService("Spooler").isRunning());
    }

    /** Job 4: the installed applications, by name. */
    @Test
    public void installedApps() {
        BgaListFragment bga = open();
        bga.getBinding().analyticsTitle.performClick();
        BGAAdapter list = (BGAAdapter) bga.getBinding().listView.getAdapter();
        waitFor(() -> list.getCount() == 1 + agent.computer(HOST).apps().size());
        assertEquals("7-Zip 23.01 (x64)", list.getItem(1).getName());
        assertEquals("121.0", list.getItem(position(list, "Mozilla Firefox")).getCountText());
    }

    /** Job 5: restart, then shut down, each confirmed; the screen closes with result 2421. */
    @Test
    public void rebootAndShutDown() {
        Computer pc = agent.computer(HOST);
        for (int item : new int[] {R.id.bottom_nav_restart, R.id.bottom_nav_shutdown}) {
            BgaListFragment bga = open();
            bga.getBinding().bottomNavigation.findViewById(item).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            BGAActivity activity = (BGAActivity) bga.getActivity();
            waitFor(activity::isFinishing);
            assertEquals(2421, shadowOf(activity).getResultCode());
        }
        assertEquals(1, pc.inputs("reboot").size());
        assertFalse(pc.isPoweredOn());
    }

    /** Job 6: the screenshot is loaded from the host with the session cookie and shown. */
    @Test
    public void screenshot() {
        BgaListFragment bga = open();
        bga.getBinding().bottomNavigation.findViewById(R.id.bottom_nav_screenshot).performClick();
        waitFor(() -> bga.getBinding().remoteScreen.getDrawable() != null);
        assertEquals(1, agent.computer(HOST).inputs("screenshot").size());
    }

    private static int position(BGAAdapter list, String name) {
        for (int i = 1; i < list.getCount(); i++) {
            if (name.equals(list.getItem(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    private BgaListFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BGAActivity.class)
                .putExtra("selectedhost", HOST);
        ActivityController<BGAActivity> c = Robolectric.buildActivity(BGAActivity.class, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        BGAActivity activity = c.get();
        return (BgaListFragment) activity.getSupportFragmentManager().findFragmentByTag("BGAFragment");
    }

    private static String text(Object view) {
        return String.valueOf(((TextView) view).getText());
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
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

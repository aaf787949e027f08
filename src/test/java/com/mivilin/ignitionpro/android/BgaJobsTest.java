/*
 * Tests the computer-management dashboard end to end under Robolectric, reaching it from the host
 * list the way a user does. The @Before method starts a HostAgent modelled on the account's hosts,
 * sends the native layer's dashboard calls and session lookups to it, shows the main screen, and
 * signs in until the host list shows the first host. Each test calls open(), which taps the host
 * row's icon, runs HostLoginActivity, passes its result back to the main screen, and shows the
 * BGAActivity that follows. The assertions then compare the dashboard's views with the agent's
 * Computer model. Every activity shown goes into screens and is torn down in @After.
 */
package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.rc.ui.screen.TerminalActivity;
import com.mivilin.ignition.android.ui.screen.BGAActivity;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.dialog.BgaListFragment;
import app.hosts.BGAAdapter;
import app.prefs.AppSettings;
import app.tasks.ClsLoginTask;
import stubs.agent.Computer;
import stubs.agent.HostAgent;
import stubs.keystore.AndroidKeyStore;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;

import static com.mivilin.ignitionpro.android.FileJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The computer-management ("BGA") dashboard, entered as the app does: signed in to the account
 * stand-in, the host row's BGA icon starts host login in BGA mode (stored credentials), the main
 * screen turns the login result into BGAActivity. The host agent stand-in answers the dashboard's
 * calls from its model of the computer.
 */
@RunWith(RobolectricTestRunner.class)
public class BgaJobsTest {

    /**
     * Host id used by most tests; terminal() uses 70015 instead.
     */
    private static final long HOST = 70011;
    private HostAgent agent;
    private FragmentActivity main;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void signInToHostList() throws Exception {
        LeftScreens.release();
        AndroidKeyStore.install();
        // The agent resolves a session to a host through the native shadow and builds each
        // computer on demand from the account data's host record: name, OS, user and IP.
        agent = new HostAgent(ShadowIgnitionAPIEntry::hostForSession, id -> {
            AccountData.HostRec h = AccountData.host(id);
            return new Computer(h.name, h.os, h.user, h.ip, null);
        }).start();
        ShadowIgnitionAPIEntry.setAgentHook(new ShadowIgnitionAPIEntry.AgentHook() {
            @Override
            public long bgaCall(long hostId, String path, int timeout, ArrayList<String> out) {
                long status = agent.bgaCall(hostId, path, out);
                // A power-off caused by this call, such as a shutdown, is copied into the native
                // shadow's host state.
                if (!agent.computer(hostId).isPoweredOn()) {
                    ShadowIgnitionAPIEntry.setHostPower(hostId, false);
                }
                return status;
            }

            @Override
            public long sessionInfo(long hostId, ArrayList<String> out) {
                // The answer is two strings in order, the host's web base URL and then the session
                // cookie; terminal() checks both, and 0 is the success status.
                out.add(agent.webBaseUrl(hostId));
                out.add(agent.webCookie());
                return 0;
            }
        });

        main = show(Robolectric.buildActivity(MainActivityProxy.class));
        SiteConnectionController site = HostDetailsJobsTest.accountSite();
        ClsLoginTask login = new ClsLoginTask("FragmentCLS");
        site.registerTask(login);
        // as LoginFragment.onSuccess does after the sign-in (isReady() gates host login)
        MainFlows.Companion.setSessionActive(true);
        MainController.getInstance().setPreference("AccountEmail", AccountData.get().email);
        // Starts the sign-in and waits until the first host's row appears in the main screen's
        // view tree.
        login.start();
        waitFor(() -> HostDetailsJobsTest.find(main.getWindow().getDecorView(), "Anna's desktop") != null);
    }

    @After
    public void closeAndSignOut() {
        // Newest screens stop first, because show() adds each one at the front.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        // Drains the main looper so callbacks posted by the teardown run before the agent and the
        // sign-in state are reset.
        shadowOf(Looper.getMainLooper()).idle();
        agent.stop();
        // Undoes the sign-in so the next test's @Before starts signed out with an empty account
        // email.
        MainFlows.Companion.setSessionActive(false);
        MainController.getInstance().setPreference("AccountEmail", "");
        AndroidKeyStore.uninstall();
    }

    /** The dashboard fills system info, user, OS, IPs, drives, then polls CPU and memory. */
    @Test
    public void overview() {
        BgaListFragment bga = open(HOST);
        // CPU usage comes from polling after the other fields are filled, so once it ends in % the
        // rest can be read.
        waitFor(() -> text(bga.getBinding().cpuUsageValue).endsWith("%"));
        Computer pc = agent.computer(HOST);
        assertEquals("Windows 10 Pro 10.0.19045", text(bga.getBinding().osVersionValue));
        assertTrue(text(bga.getBinding().cpuTypeValue).contains("3000MHz"));
        assertEquals(pc.ip, text(bga.getBinding().ipValue));
        assertEquals(pc.bootTimeText(), text(bga.getBinding().lastBootValue));
        assertEquals(pc.name + "\\" + pc.user, text(bga.getBinding().userValue)); // sysinfo's os_user
        // drive0 is the first drive row; its label is the volume name followed by the drive letter
        // in parentheses.
        assertEquals("C: (System)", text(bga.getBinding().drive0.findViewById(R.id.bgaDriveLabel)));
        assertEquals(pc.cpuPercent() + "%", text(bga.getBinding().cpuUsageValue));
        assertEquals(pc.memoryPercent() + "%", text(bga.getBinding().memUsageValue));
        assertEquals("Memory usage", text(bga.getBinding().memUsageLabel));
        // this host's version (9530) is below the one the terminal needs (13672)
        assertFalse(bga.getBinding().bottomNavigation.getMenu().findItem(R.id.bottom_nav_terminal).isEnabled());
    }

    /** The process list comes sorted by CPU, sorts by name from the sort sheet, ends a process. */
    @Test
    public void processes() {
        BgaListFragment bga = open(HOST);
        bga.getBinding().storageTitle.performClick();
        // Tapping storageTitle switches the shared list view to processes, which this adapter then
        // holds.
        BGAAdapter list = (BGAAdapter) bga.getBinding().listView.getAdapter();
        waitFor(() -> list.getCount() > 1); // row 0 is the spacer
        assertEquals("Firefox", list.getItem(1).getName());

        // The menu handler is called directly with a fake item; the sort sheet it opens is then
        // the latest dialog.
        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_sorting));
        // sortOption0 sorts by name, which brings a different process to row 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.sortOption0).performClick();
        waitFor(() -> "Client Server Runtime Process".equals(list.getItem(1).getName()));

        int word = position(list, "Microsoft Word");
        // performItemClick takes the adapter position, spacer included, which is what position()
        // returns.
        bga.getBinding().listView.performItemClick(null, word, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bgaRedOptionInBottomSheet).performClick();
        waitFor(() -> agent.computer(HOST).processes().stream().noneMatch(p -> p.id == 3512));
        // The list is refreshed explicitly before the test checks that the ended process is gone.
        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_refresh));
        waitFor(() -> position(list, "Microsoft Word") < 0);
    }

    /** The service list; a running service is stopped, then started again. */
    @Test
    public void services() {
        BgaListFragment bga = open(HOST);
        bga.getBinding().toolsTitle.performClick();
        BGAAdapter list = (BGAAdapter) bga.getBinding().listView.getAdapter();
        waitFor(() -> position(list, "Print Spooler") >= 0);

        bga.getBinding().listView.performItemClick(null, position(list, "Print Spooler"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The red option stops the running service; the other option in the same sheet starts it
        // again below.
        ShadowDialog.getLatestDialog().findViewById(R.id.bgaRedOptionInBottomSheet).performClick();
        waitFor(() -> !agent.computer(HOST).findService("Spooler").isRunning());
        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_refresh));
        // After the refresh, a stopped service shows "stopped" as its count text.
        waitFor(() -> "stopped".equals(list.getItem(position(list, "Print Spooler")).getCountText()));

        bga.getBinding().listView.performItemClick(null, position(list, "Print Spooler"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bgaOtherOptionInBottomSheet).performClick();
        waitFor(() -> agent.computer(HOST).findService("Spooler").isRunning());
    }

    /** The installed applications, by name. */
    @Test
    public void installedApps() {
        BgaListFragment bga = open(HOST);
        bga.getBinding().analyticsTitle.performClick();
        BGAAdapter list = (BGAAdapter) bga.getBinding().listView.getAdapter();
        // The row count is one spacer plus one row per installed app in the agent's model.
        waitFor(() -> list.getCount() == 1 + agent.computer(HOST).apps().size());
        assertEquals("7-Zip 23.01 (x64)", list.getItem(1).getName());
        assertEquals("121.0", list.getItem(position(list, "Mozilla Firefox")).getCountText());

        // By size, largest first: 50.5 MB comes after 168 MB.
        bga.onOptionsItemSelected(new RoboMenuItem(R.id.bgalist_menuitem_sorting));
        // sortOption2 is the size sort, largest first.
        ShadowDialog.getLatestDialog().findViewById(R.id.sortOption2).performClick();
        waitFor(() -> "Microsoft Office Professional Plus 2019".equals(list.getItem(1).getName()));
        assertEquals(position(list, "VLC media player") + 1, position(list, "Notepad++ (64-bit x64)"));
    }

    /**
     * Restart, then shut down, each confirmed; the screen closes with result 2421, and the
     * main screen it returns to keeps the account session and the host list.
     */
    @Test
    public void rebootAndShutDown() {
        Computer pc = agent.computer(HOST);
        // Restart and shutdown run in turn, each on a freshly opened dashboard, because the
        // confirmed action finishes the activity.
        for (int item : new int[] {R.id.bottom_nav_restart, R.id.bottom_nav_shutdown}) {
            BgaListFragment bga = open(HOST);
            bga.getBinding().bottomNavigation.findViewById(item).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            BGAActivity activity = (BGAActivity) bga.getActivity();
            waitFor(activity::isFinishing);
            assertEquals(2421, shadowOf(activity).getResultCode());
            // Robolectric does not deliver activity results between controllers, so the
            // dashboard's result is handed to the main screen here.
            shadowOf(main).receiveResult(activity.getIntent(), 2421, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("session kept", MainController.getInstance().isReady());
            assertNotNull(HostDetailsJobsTest.find(main.getWindow().getDecorView(), "Anna's desktop"));
        }
        // After both rounds, the agent recorded exactly one reboot input and the computer is still
        // off from the shutdown.
        assertEquals(1, pc.inputs("reboot").size());
        assertFalse(pc.isPoweredOn());
    }

    /** The screenshot is loaded from the host with the session cookie and shown. */
    @Test
    public void screenshot() {
        BgaListFragment bga = open(HOST);
        bga.getBinding().bottomNavigation.findViewById(R.id.bottom_nav_screenshot).performClick();
        // Waits until the image is set on the view, then checks that exactly one screenshot
        // request reached the agent.
        waitFor(() -> bga.getBinding().remoteScreen.getDrawable() != null);
        assertEquals(1, agent.computer(HOST).inputs("screenshot").size());
    }

    /**
     * On a host new enough for it, the terminal entry opens TerminalActivity on the host's
     * term.html with the session cookie set for it (Robolectric's WebView only records the URL).
     */
    @Test
    @Config(qualifiers = "h900dp") // a taller screen: the host's row is the list's last
    public void terminal() {
        // Host 70015 is used because its version lets the terminal entry become enabled, which the
        // wait below proves.
        BgaListFragment bga = open(70015);
        MenuItem entry = bga.getBinding().bottomNavigation.getMenu().findItem(R.id.bottom_nav_terminal);
        waitFor(entry::isEnabled);
        bga.getBinding().bottomNavigation.findViewById(R.id.bottom_nav_terminal).performClick();
        Intent started = shadowOf(bga.getActivity()).getNextStartedActivity();
        TerminalActivity terminal = show(Robolectric.buildActivity(TerminalActivity.class, started));
        String base = agent.webBaseUrl(70015);
        // The last character of the base URL is dropped before "/term.html" is added, so a base
        // ending in a slash gives a single slash before term.html.
        String page = base.substring(0, base.length() - 1) + "/term.html";
        assertEquals(page, shadowOf((WebView) terminal.findViewById(R.id.terminal_webview)).getLastLoadedUrl());
        // The cookie manager must hold the agent's session cookie for exactly that page URL.
        assertEquals(agent.webCookie(), CookieManager.getInstance().getCookie(page));
    }

    /**
     * Index of the first row with this name, skipping row 0 (the spacer), or -1 when no row has
     * it; the process test waits for -1 after the process ends.
     */
    private static int position(BGAAdapter list, String name) {
        for (int i = 1; i < list.getCount(); i++) {
            if (name.equals(list.getItem(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Taps the BGA icon of the host's row; the host login it starts runs with the host's stored
     * credentials, and its result goes back to the main screen, which opens the dashboard.
     */
    private BgaListFragment open(long hostId) {
        // The host is saved and its login name and password are written to preferences first, so
        // host login in BGA mode finds stored credentials and needs no typing.
        Host host = MainController.getInstance().getConnectionController(false).getCurrentComputerList2().getHostByID(hostId);
        AppSettings.getInstance().saveHost(host);
        MainController.getInstance().setPreference("hostloginname", AccountData.host(hostId).user);
        MainController.getInstance().setPreference("hostloginpassword", AccountData.host(hostId).password);
        // Clears earlier intents so next() returns only the ones this tap starts.
        shadowOf(main).clearNextStartedActivities();
        View row = HostDetailsJobsTest.find(main.getWindow().getDecorView(), AccountData.host(hostId).description);
        // Climbs from the description's text view to the ancestor that holds the BGA icon; the row
        // layout must contain icon_bga.
        while (row.findViewById(R.id.icon_bga) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.icon_bga).performClick();
        Intent loginIntent = next();
        HostLoginActivity login = show(Robolectric.buildActivity(HostLoginActivity.class, loginIntent));
        waitFor(login::isFinishing);
        // Passes the login's result code and data back to the main screen, which then starts
        // BGAActivity; next() picks up that intent.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        BGAActivity activity = show(Robolectric.buildActivity(BGAActivity.class, next()));
        return (BgaListFragment) activity.getSupportFragmentManager().findFragmentByTag("BGAFragment");
    }

    private Intent next() {
        Intent[] started = new Intent[1];
        // The one-element array keeps the intent across polls; once it is set, later polls stop
        // before reading the queue again.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private <T extends Activity> T show(ActivityController<T> c) {
        // Added at the front so @After tears screens down in the reverse of the order they were
        // shown.
        screens.add(0, c);
        c.setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Takes Object so binding fields and findViewById results can both be passed; anything other
     * than a TextView throws ClassCastException, and null text becomes "null".
     */
    private static String text(Object view) {
        return String.valueOf(((TextView) view).getText());
    }

}

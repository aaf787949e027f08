package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.mivilin.ignition.android.rc.ui.ScreenSurfaceView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.dialog.HostLoginFragment;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;
import app.dialog.RcSettingsFragment;
import app.events.IdleImminentDialog;
import decoder.ImageDecoder;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;
import stubs.agent.Computer;
import stubs.agent.HostAgent;
import stubs.agent.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote-control jobs against the host-agent stand-in: the session starts where host login in
 * remote-control mode hands over (message 410 with the RC parameters), the app opens the RC screen
 * (411), and the remote screen reaches the frame buffer. OpenGL does not draw here.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobsTest {

    private HostAgent agent;
    private Computer computer;
    private Activity main;
    private ActivityController<RCActivityProxy> rc;
    private SiteConnectionController site;
    /** A Windows host of the account stand-in's data. */
    private static final long HOST = 70011;

    @Before
    public void setUp() throws Exception {
        computer = new Computer("PC-1", "windows", "user", null, null);
        agent = new HostAgent(computer).start();
        main = Robolectric.buildActivity(MainActivityProxy.class).setup().visible().get();
        idle(500);
        // signed in with the account-service stand-in, as HostJobsTest does
        MainController mc = MainController.getInstance();
        mc.initControllers();
        site = mc.getConnectionController(true);
        site.connectToApiServer();
        AccountData.Account account = AccountData.get();
        site.getCallbacks().setSiteUserName(account.email);
        site.getCallbacks().setSiteSessionId(ShadowIgnitionAPIEntry.issueWebSession(account.email, account.password));
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().doSiteLogin(nc));
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, account.defaultProfile));
        MainFlows.Companion.setSessionActive(true);
    }

    @After
    public void tearDown() {
        // the RC screen closes as on leaving, which ends the session's task and threads
        if (rc != null && !rc.get().isDestroyed()) {
            rc.get().finish();
            rc.pause().stop().destroy();
            idle(300);
        }
        agent.stop();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * From the host list: remote control of a Windows host, host login with its credentials, then
     * the login result goes back to the main screen (2324), which starts the session (410) and the
     * RC screen (411).
     */
    private void startSession() throws Exception {
        long nc = site.getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().setActualProfile(nc, AccountData.host(HOST).profileId));
        MainFlows.Companion.startRemoteControl(site.getCurrentComputerList2().getHostByID(HOST));
        idle(100);
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        HostLoginActivity login = Robolectric.buildActivity(HostLoginActivity.class, loginIntent).setup().visible().get();
        HostLoginFragment page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            idle(50);
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (f instanceof HostLoginFragment && f.getView() != null) {
                    page = (HostLoginFragment) f;
                }
            }
        }
        assertNotNull("host login page", page);
        ((EditText) page.getView().findViewById(R.id.txt_host_username)).setText(AccountData.host(HOST).user);
        ((EditText) page.getView().findViewById(R.id.txt_host_password)).setText(AccountData.host(HOST).password);
        page.getView().findViewById(R.id.host_login_button).performClick();
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent next = null;
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) {
            idle(100);
            Thread.sleep(50);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("RC screen started", next);
        assertEquals(RCActivityProxy.class.getName(), next.getComponent().getClassName());
        rc = Robolectric.buildActivity(RCActivityProxy.class, next).setup().visible();
    }

    /** Waits (idling the main looper) until the frame buffer shows the agent's current screen. */
    private void awaitFrame() throws Exception {
        String diff = "";
        for (int i = 0; i < 100; i++) {
            idle(100);
            Thread.sleep(50);
            diff = compareFrame();
            if (diff == null) {
                return;
            }
        }
        throw new AssertionError(diff);
    }

    /** Null when the frame buffer equals the agent's screen, else what differs. */
    private String compareFrame() {
        ImageDecoder fb = ImageDecoder.getInstance();
        Screen.Monitor m = computer.screen().current();
        if (!fb.isHeaderValid() || fb.getBitmapWidth() != m.width() || fb.getBitmapHeight() != m.height()) {
            return "frame buffer " + fb.getBitmapWidth() + "x" + fb.getBitmapHeight() + " for " + m.width() + "x" + m.height();
        }
        // the frame buffer as the renderer reads it into a texture: RGBA rows from the bottom up
        ByteBuffer tile = ByteBuffer.allocate(m.width() * m.height() * 4);
        fb.drawTexture(tile, 32, 0, 0, m.width(), m.height(), m.width(), 0);
        for (int y = 0; y < m.height(); y++) {
            for (int x = 0; x < m.width(); x++) {
                int p = ((m.height() - 1 - y) * m.width() + x) * 4;
                int rgb = (tile.get(p) & 0xFF) << 16 | (tile.get(p + 1) & 0xFF) << 8 | (tile.get(p + 2) & 0xFF);
                if (rgb != (computer.screen().pixel(x, y) & 0xFFFFFF)) {
                    return "pixel " + x + "," + y;
                }
            }
        }
        return null;
    }

    @Test
    public void sessionStartsAndFirstFrameReachesFrameBuffer() throws Exception {
        startSession();
        assertTrue(await("connect", 1).size() == 1);
        awaitFrame();
    }

    private static void touch(android.view.View v, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Job 2: a tap clicks the left button at the remote cursor (the screen's centre at the start). */
    @Test
    public void tapClicksAtTheRemoteCursor() throws Exception {
        startSession();
        awaitFrame();
        ScreenSurfaceView surface = findSurface(rc.get().getWindow().getDecorView());
        long down = android.os.SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 100, 80, down);
        touch(surface, MotionEvent.ACTION_UP, 100, 80, down);
        // the click goes out when no second tap followed within 750 ms
        idle(1000);
        List<String> clicks = awaitClicks(2);
        assertEquals("[mouse[400, 300, 1, 1], mouse[400, 300, 2, 1]]", clicks.toString());
        // the host painted the click: the update reaches the frame buffer too
        awaitFrame();
    }

    /** Job 3: text typed on the soft keyboard goes to the hidden relayer and out as key packets. */
    @Test
    public void softKeyboardTextReachesHost() throws Exception {
        startSession();
        awaitFrame();
        EditText relayer = (EditText) rc.get().findViewById(R.id.inputConnectionRelayer);
        relayer.getText().append("Hi");
        await("key", 4);
        assertEquals("Hi", computer.screen().typedText());
        awaitFrame();
    }

    /** Job 3: the key-combination dialog sends Ctrl-Alt-Del; the special-key panel's Esc goes out as a key. */
    @Test
    public void keyCombosAndSpecialKeysReachHost() throws Exception {
        startSession();
        awaitFrame();
        rc.get().findViewById(R.id.imgBtnSpecKeys).performClick();
        idle(300);
        DialogFragment combos = (DialogFragment) rc.get().getSupportFragmentManager().findFragmentByTag("DialogFragmentComboKeys");
        assertNotNull("key combination dialog", combos);
        combos.getDialog().findViewById(R.id.btnCtrlaltdel).performClick();
        List<Computer.Input> special = await("special", 2);
        assertEquals("special[1]", special.get(1).toString());
        rc.get().findViewById(R.id.btnESC).performClick();
        List<Computer.Input> keys = await("key", 2);
        assertEquals(27, keys.get(0).values[1]);
        assertEquals(1, keys.get(0).values[0]);
        assertEquals(0, keys.get(1).values[0]);
    }

    /** Job 5: the monitor button selects the host's next monitor, whose screen then fills the frame buffer. */
    @Test
    public void monitorButtonSwitchesToTheNextMonitor() throws Exception {
        startSession();
        awaitFrame();
        rc.get().findViewById(R.id.imgBtnSwitchMonitor).performClick();
        List<Computer.Input> monitor = await("monitor", 1);
        assertEquals(computer.screen().monitors().get(1).id, monitor.get(0).values[0]);
        assertEquals(640, computer.screen().current().width());
        awaitFrame();
    }

    /** Jobs 5 and 7: the first leave asks about locking the console; the answer goes to the host. */
    @Test
    public void firstLeaveOffersLockConsoleThenReturnsToHostList() throws Exception {
        startSession();
        awaitFrame();
        pressBack();
        DialogFragment lock = (DialogFragment) rc.get().getSupportFragmentManager().findFragmentByTag("dlgAlwaysLockConsole");
        assertNotNull("lock-console dialog", lock);
        lock.getDialog().findViewById(R.id.lock_console_checkbox).performClick();
        List<Computer.Input> item = await("item", 1);
        assertEquals("item[6, 1]", item.get(0).toString());
        assertTrue(computer.item(6));
        ((AlertDialog) lock.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(rc.get().isFinishing());
    }

    /** Job 7: later leaves open the exit dialog; "home screen" disconnects (special action 20). */
    @Test
    public void exitDialogDisconnects() throws Exception {
        MainController.getInstance().setPreference("RCPrivacyAlwaysCloseShown", Boolean.TRUE);
        startSession();
        awaitFrame();
        pressBack();
        DialogFragment exit = (DialogFragment) rc.get().getSupportFragmentManager().findFragmentByTag("dlgExitRC");
        assertNotNull("exit dialog", exit);
        exit.getDialog().findViewById(R.id.btnExitToHomeScreen).performClick();
        idle(300);
        assertTrue(rc.get().isFinishing());
        // the finished RC screen is destroyed, which ends the connection task
        rc.pause().stop().destroy();
        idle(300);
        List<Computer.Input> special = await("special", 2);
        assertEquals("special[20]", special.get(special.size() - 1).toString());
    }

    /** Job 8: the host's idle warning shows the countdown dialog; "don't disconnect" answers with a sync. */
    @Test
    public void idleWarningDontDisconnectSendsSync() throws Exception {
        startSession();
        awaitFrame();
        agent.idleImminent(60);
        IdleImminentDialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            idle(100);
            Thread.sleep(20);
            for (Fragment f : rc.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof IdleImminentDialog) {
                    dialog = (IdleImminentDialog) f;
                }
            }
        }
        assertNotNull("idle dialog", dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, await("sync", 1).size());
    }

    /** Job 6: the settings button opens the RC settings; a new image quality is stored and sent. */
    @Test
    public void settingsQualityIsStoredAndSent() throws Exception {
        startSession();
        awaitFrame();
        rc.get().findViewById(R.id.imgBtnSettings).performClick();
        idle(100);
        Intent next = shadowOf(rc.get()).getNextStartedActivity();
        assertEquals(RCSettingsProxy.class.getName(), next.getComponent().getClassName());
        RCSettingsProxy settings = Robolectric.buildActivity(RCSettingsProxy.class, next).setup().get();
        idle(300);
        RcSettingsFragment fragment = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof RcSettingsFragment) {
                fragment = (RcSettingsFragment) f;
            }
        }
        assertNotNull("settings fragment", fragment);
        ListPreference quality = (ListPreference) fragment.findPreference("ColorQuality");
        // as the list dialog does on a choice (42 is the stored quality here)
        if (quality.callChangeListener("26")) {
            quality.setValue("26");
        }
        idle(300);
        assertEquals(26, MainController.getInstance().getPreference("ColorQuality"));
        List<Computer.Input> special = await("special", 2);
        assertEquals("special[26]", special.get(1).toString());
        // the host sends the screen again in the new quality
        awaitFrame();
    }

    /** Waits (idling the main looper) until the agent recorded count inputs of the kind. */
    private List<Computer.Input> await(String kind, int count) throws Exception {
        for (int i = 0; i < 100 && computer.inputs(kind).size() < count; i++) {
            idle(100);
            Thread.sleep(20);
        }
        return computer.inputs(kind);
    }

    /** The mouse packets other than moves (action 0), once count of them arrived. */
    private List<String> awaitClicks(int count) throws Exception {
        List<String> clicks = new java.util.ArrayList<>();
        for (int i = 0; i < 100 && clicks.size() < count; i++) {
            idle(100);
            Thread.sleep(20);
            clicks.clear();
            for (Computer.Input in : computer.inputs("mouse")) {
                if (in.values[2] != 0) {
                    clicks.add(in.toString());
                }
            }
        }
        return clicks;
    }

    private void pressBack() {
        rc.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        rc.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    private static ScreenSurfaceView findSurface(android.view.View v) {
        if (v instanceof ScreenSurfaceView) return (ScreenSurfaceView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ScreenSurfaceView s = findSurface(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}

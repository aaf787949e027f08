package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mivilin.ignition.android.rc.ui.ScreenRendererImpl;
import com.mivilin.ignition.android.rc.ui.ScreenSurfaceView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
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
import com.mivilin.ignition.android.ui.component.VolumePreference;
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
 * (411), and the remote screen reaches the frame buffer. OpenGL does not draw here: where a job
 * needs drawn frames (finger moves reach the remote cursor frame by frame) the test draws them with
 * GL calls that go nowhere.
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
        mc.setPreference("AccountEmail", account.email); // as LoginFragment does on sign-in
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
        // the app's preferences outlive a test in this JVM: the next session starts as the first
        for (String key : new String[]{"Resolution", "NetworkSpeed", "ColorQuality", "LeaveBehavior", "AlwaysUse",
                "RCPrivacyShown", "RCPrivacyAlwaysCloseShown", "ScreenBlank", "KeyLock", "HostVolume"}) {
            MainController.getInstance().removePreference(key);
        }
        musicVolume(0);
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
        // the host's first packets are read: the screen, then the states that ask for the privacy
        // hint (none of them may reach the next test, whose reset preferences they read)
        awaitPreference("RCPrivacyShown", Boolean.TRUE);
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
        fingers(v, action, down, x, y);
    }

    /** A touch-screen event of as many fingers as x, y pairs are given. */
    private static void fingers(android.view.View v, int action, long down, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Draws frames as the GL thread does (there is no GL here: the GL calls go nowhere). */
    private static ScreenRendererImpl drawFrames(ScreenSurfaceView surface, int n) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[]{GL11.class, GL11Ext.class},
                (p, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                        ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
        ScreenRendererImpl renderer = (ScreenRendererImpl) surface.getScreenRenderer();
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(gl);
        }
        return renderer;
    }

    /** The scale at which the whole 800x600 remote screen fits the view. */
    private static float fitScale(ScreenSurfaceView surface) {
        return Math.min(surface.getWidth() / 800f, surface.getHeight() / 600f);
    }

    /**
     * Draws frames, as the GL thread does when asked, until the renderer shows the remote screen
     * (textures set up) fitted to the view, as the session's screen info asks.
     */
    private static ScreenRendererImpl awaitFit(ScreenSurfaceView surface) throws Exception {
        ScreenRendererImpl renderer = drawFrames(surface, 1);
        for (int i = 0; i < 100 && !(renderer.remoteData.isRemoteScreenInited()
                && Math.abs(renderer.getScale() - fitScale(surface)) < 0.001f); i++) {
            idle(100);
            Thread.sleep(20);
            drawFrames(surface, 1);
        }
        assertTrue(renderer.remoteData.isRemoteScreenInited());
        assertEquals(fitScale(surface), renderer.getScale(), 0.001f);
        return renderer;
    }

    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /**
     * Tap and touch again, then move: a left-button drag that ends where the finger moved the
     * cursor (view pixels over the scale); a two-finger tap right-clicks; two fingers moving down
     * turn the wheel one step per 20 px.
     */
    @Test
    public void dragRightClickAndWheelReachHost() throws Exception {
        startSession();
        awaitFrame();
        ScreenSurfaceView surface = findSurface(rc.get().getWindow().getDecorView());
        float scale = awaitFit(surface).getScale();
        long down = android.os.SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 100, 80, down);
        touch(surface, MotionEvent.ACTION_UP, 100, 80, down);
        down = android.os.SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 100, 80, down);
        touch(surface, MotionEvent.ACTION_MOVE, 200, 140, down);
        assertEquals("[mouse[400, 300, 1, 1]]", awaitClicks(1).toString());
        drawFrames(surface, 1);
        touch(surface, MotionEvent.ACTION_UP, 200, 140, down);
        int x = 400 + Math.round(100 / scale), y = 300 + Math.round(60 / scale);
        assertEquals("mouse[" + x + ", " + y + ", 2, 1]", awaitClicks(2).get(1));
        idle(1000);

        down = android.os.SystemClock.uptimeMillis();
        fingers(surface, MotionEvent.ACTION_DOWN, down, 100, 80);
        fingers(surface, SECOND_DOWN, down, 100, 80, 160, 80);
        fingers(surface, SECOND_UP, down, 100, 80, 160, 80);
        fingers(surface, MotionEvent.ACTION_UP, down, 100, 80);
        Thread.sleep(1000);
        List<String> clicks = awaitClicks(4);
        assertEquals("[mouse[" + x + ", " + y + ", 1, 2], mouse[" + x + ", " + y + ", 2, 2]]", clicks.subList(2, 4).toString());

        idle(1000);
        down = android.os.SystemClock.uptimeMillis();
        fingers(surface, MotionEvent.ACTION_DOWN, down, 100, 100);
        fingers(surface, SECOND_DOWN, down, 100, 100, 200, 100);
        fingers(surface, MotionEvent.ACTION_MOVE, down, 100, 110, 200, 110);
        fingers(surface, MotionEvent.ACTION_MOVE, down, 100, 150, 200, 150);
        fingers(surface, SECOND_UP, down, 100, 150, 200, 150);
        fingers(surface, MotionEvent.ACTION_UP, down, 100, 150);
        assertEquals("[mouse[0, 2, 4, 0]]", awaitClicks(5).subList(4, 5).toString());
        assertEquals(2, computer.screen().scrolled());
    }

    /** A tap clicks the left button at the remote cursor (the screen's centre at the start). */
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

    /** Text typed on the soft keyboard goes to the hidden relayer and out as key packets. */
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

    /** The key-combination dialog sends Ctrl-Alt-Del; the special-key panel's Esc goes out as a key. */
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

    /** The monitor button selects the host's next monitor, whose screen then fills the frame buffer. */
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

    /** Later leaves open the exit dialog; "home screen" disconnects (special action 20). */
    @Test
    public void exitDialogDisconnects() throws Exception {
        startSession();
        // the lock-console question was answered for this host before
        MainController.getInstance().setPreference("RCPrivacyAlwaysCloseShown", Boolean.TRUE);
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
        awaitInput("special", "special[20]");
    }

    /** The host's idle warning shows the countdown dialog; "don't disconnect" answers with a sync. */
    @Test
    public void idleWarningDontDisconnectSendsSync() throws Exception {
        startSession();
        awaitFrame();
        agent.idleImminent(60);
        IdleImminentDialog dialog = awaitFragment(IdleImminentDialog.class);
        assertNotNull("idle dialog", dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, await("sync", 1).size());
    }

    /** A host's message box outlives turning the RC screen: the screen is rebuilt with the box's text. */
    @Test
    public void hostMessageBoxOutlivesTurningTheScreen() throws Exception {
        startSession();
        awaitFrame();
        agent.messageBox(7, "Updates are ready", 4, "Later");
        assertNotNull("message box", awaitFragment(app.events.NotificationDialog.class));
        rc.recreate();
        app.events.NotificationDialog box = awaitFragment(app.events.NotificationDialog.class);
        assertNotNull("message box after turning", box);
        assertEquals("Updates are ready", ((TextView) box.getDialog().findViewById(R.id.notficationMessage)).getText().toString());
    }

    /** Waits (idling the main looper) for a showing fragment of this class on the RC screen. */
    private <T extends DialogFragment> T awaitFragment(Class<T> type) throws Exception {
        for (int i = 0; i < 50; i++) {
            idle(100);
            Thread.sleep(20);
            for (Fragment f : rc.get().getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }

    /** The settings button opens the RC settings; a new image quality is stored and sent. */
    @Test
    public void settingsQualityIsStoredAndSent() throws Exception {
        startSession();
        awaitFrame();
        // 42 is the stored quality here
        choose(openSettings(), "ColorQuality", "26");
        assertEquals(26, MainController.getInstance().getPreference("ColorQuality"));
        List<Computer.Input> special = await("special", 2);
        assertEquals("special[26]", special.get(1).toString());
        // the host sends the screen again in the new quality
        awaitFrame();
    }

    /**
     * Spreading two fingers zooms in; a finger move then moves the cursor by its length over
     * the zoom, and the view follows the cursor out of the old view (pan); pinching in stops at the
     * fit scale, which shows the whole remote screen.
     */
    @Test
    public void zoomPanAndFit() throws Exception {
        startSession();
        awaitFrame();
        ScreenSurfaceView surface = findSurface(rc.get().getWindow().getDecorView());
        ScreenRendererImpl renderer = awaitFit(surface);
        float scale = 2 * renderer.getScale();
        long down = android.os.SystemClock.uptimeMillis();
        fingers(surface, MotionEvent.ACTION_DOWN, down, 110, 200);
        fingers(surface, SECOND_DOWN, down, 110, 200, 210, 200);
        fingers(surface, MotionEvent.ACTION_MOVE, down, 100, 200, 220, 200);
        fingers(surface, MotionEvent.ACTION_MOVE, down, 40, 200, 280, 200);
        fingers(surface, SECOND_UP, down, 40, 200, 280, 200);
        fingers(surface, MotionEvent.ACTION_UP, down, 40, 200);
        assertEquals(scale, renderer.getScale(), 0.001f);

        idle(1000);
        down = android.os.SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 10, 200, down);
        // a move within 50 ms of the touch is dropped
        Thread.sleep(60);
        touch(surface, MotionEvent.ACTION_MOVE, 310, 200, down);
        drawFrames(surface, 1);
        touch(surface, MotionEvent.ACTION_UP, 310, 200, down);
        int x = 400 + Math.round(300 / scale);
        for (int i = 0; i < 50 && computer.screen().pointer()[0] != x; i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(x, computer.screen().pointer()[0]);
        // the cursor is at the right edge of the view
        float scrollX = renderer.saveState().getFloat("scrollX");
        assertEquals(x - 400 - surface.getWidth() / 2f / scale, scrollX, 0.01f);

        idle(1000);
        down = android.os.SystemClock.uptimeMillis();
        fingers(surface, MotionEvent.ACTION_DOWN, down, 40, 200);
        fingers(surface, SECOND_DOWN, down, 40, 200, 280, 200);
        fingers(surface, MotionEvent.ACTION_MOVE, down, 50, 200, 270, 200);
        fingers(surface, MotionEvent.ACTION_MOVE, down, 150, 200, 170, 200);
        fingers(surface, SECOND_UP, down, 150, 200, 170, 200);
        fingers(surface, MotionEvent.ACTION_UP, down, 150, 200);
        assertEquals(fitScale(surface), renderer.getScale(), 0.001f);
        assertEquals(0f, renderer.saveState().getFloat("scrollX"), 0.01f);
    }

    /**
     * Network speed, resolution and leave behaviour chosen in the RC settings are stored and
     * sent; the host shows the new resolution, and leaving then disconnects at once as chosen.
     */
    @Test
    public void settingsSpeedResolutionAndLeaveBehaviour() throws Exception {
        startSession();
        // the lock-console question was answered for this host before
        MainController.getInstance().setPreference("RCPrivacyAlwaysCloseShown", Boolean.TRUE);
        awaitFrame();
        RcSettingsFragment settings = openSettings();
        choose(settings, "NetworkSpeed", "41");
        assertEquals(41, MainController.getInstance().getPreference("NetworkSpeed"));
        awaitInput("special", "special[41]");
        choose(settings, "Resolution", "640x480");
        assertEquals("640x480", MainController.getInstance().getPreference("Resolution"));
        assertEquals("resolution[640, 480]", await("resolution", 1).get(0).toString());
        awaitFrame();
        assertEquals(640, computer.screen().current().width());
        choose(settings, "LeaveBehavior", "2");
        assertEquals(2, MainController.getInstance().getPreference("LeaveBehavior"));
        pressBack();
        assertTrue(rc.get().isFinishing());
        rc.pause().stop().destroy();
        idle(300);
        awaitInput("special", "special[20]");
    }

    /**
     * Jobs 7 and 5: the host reports its screen not blanked, so the first session shows the privacy
     * hint; with "lock" checked its button blanks the screen and locks the keys on the host (items
     * 2 and 3), which the host confirms. The blank-screen switch in the RC settings turns it off.
     */
    @Test
    public void privacyHintBlanksScreenAndLocksKeys() throws Exception {
        startSession();
        awaitFrame();
        DialogFragment privacy = awaitPrivacyHint();
        privacy.getDialog().findViewById(R.id.chkb_lock).performClick();
        ((AlertDialog) privacy.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[item[2, 1], item[3, 1]]", await("item", 2).toString());
        assertTrue(computer.item(2) && computer.item(3));
        // the host's confirmations (127) are stored as the settings' states
        awaitPreference("ScreenBlank", Boolean.TRUE);
        awaitPreference("KeyLock", Boolean.TRUE);

        androidx.preference.SwitchPreference blank = (androidx.preference.SwitchPreference) openSettings().findPreference("ScreenBlank");
        assertTrue(blank.isChecked());
        blank.performClick();
        assertEquals("item[2, 0]", await("item", 3).get(2).toString());
        assertTrue(!computer.item(2));
        awaitPreference("ScreenBlank", Boolean.FALSE);
    }

    /** Waits (idling the main looper) until the app stored this state of a setting. */
    private static void awaitPreference(String key, Object value) throws Exception {
        for (int i = 0; i < 50 && !value.equals(MainController.getInstance().getPreference(key)); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(value, MainController.getInstance().getPreference(key));
    }

    /**
     * The idle warning arrives while the RC screen is in the background: a notification;
     * its "disconnect" action (IdleResponseReceiverProxy) leaves the session for the host list.
     */
    @Test
    public void idleWarningNotificationDisconnectReturnsToHostList() throws Exception {
        startSession();
        awaitFrame();
        // the host's first privacy hint shows before the screen goes to the background
        awaitPrivacyHint();
        rc.pause().stop();
        idle(300);
        agent.idleImminent(60);
        android.app.NotificationManager nm = (android.app.NotificationManager) rc.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification warning = null;
        for (int i = 0; i < 50 && warning == null; i++) {
            idle(100);
            Thread.sleep(20);
            warning = shadowOf(nm).getNotification(R.layout.notification_idleimminent);
        }
        assertNotNull("idle notification", warning);
        warning.actions[0].actionIntent.send();
        idle(300);
        assertTrue(rc.get().isFinishing());
        assertEquals(1001, shadowOf(rc.get()).getResultCode());
        assertEquals(null, shadowOf(nm).getNotification(R.layout.notification_idleimminent));
    }

    /**
     * With the phone's media volume up, the session starts the host's sound (format and
     * preferences asked; the host starts its stream and gets the host volume). The host-volume
     * setting at 0 stops the sound, above 0 starts it again at that volume.
     */
    @Test
    public void hostVolumeSettingStopsAndStartsSound() throws Exception {
        musicVolume(5);
        startSession();
        awaitFrame();
        assertEquals("[sound[513], sound[501], sound[520, 50]]", await("sound", 3).toString());
        VolumePreference volume = (VolumePreference) openSettings().findPreference("HostVolume");
        assertNotNull("host volume setting", volume);
        // as the slider does when the finger leaves it
        volume.setProgress(0);
        volume.onStopTrackingTouch(null);
        assertEquals("sound[511]", await("sound", 4).get(3).toString());
        volume.setProgress(80);
        volume.onStopTrackingTouch(null);
        assertEquals("[sound[513], sound[501], sound[520, 80]]", await("sound", 7).subList(4, 7).toString());
    }

    /** Sets the phone's media volume, as the app's volume observer reads it. */
    private static void musicVolume(int volume) {
        android.media.AudioManager audio = (android.media.AudioManager) MainController.getInstance().getContext()
                .getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume, 0);
    }

    /** The RC settings as the settings button opens them. */
    private RcSettingsFragment openSettings() {
        rc.get().findViewById(R.id.imgBtnSettings).performClick();
        idle(100);
        Intent next = shadowOf(rc.get()).getNextStartedActivity();
        assertEquals(RCSettingsProxy.class.getName(), next.getComponent().getClassName());
        RCSettingsProxy settings = Robolectric.buildActivity(RCSettingsProxy.class, next).setup().get();
        idle(300);
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof RcSettingsFragment) {
                return (RcSettingsFragment) f;
            }
        }
        throw new AssertionError("settings fragment");
    }

    /** A choice in a settings list, as its dialog makes it. */
    private static void choose(RcSettingsFragment settings, String key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
        idle(300);
    }

    /** Waits (idling the main looper) until the agent recorded count inputs of the kind. */
    private List<Computer.Input> await(String kind, int count) throws Exception {
        for (int i = 0; i < 100 && computer.inputs(kind).size() < count; i++) {
            idle(100);
            Thread.sleep(20);
        }
        return computer.inputs(kind);
    }

    /** Waits (idling the main looper) for the host's first privacy hint on the RC screen. */
    private DialogFragment awaitPrivacyHint() {
        DialogFragment privacy = null;
        for (int i = 0; i < 50 && privacy == null; i++) {
            idle(100);
            privacy = (DialogFragment) rc.get().getSupportFragmentManager().findFragmentByTag("DialogFragmentPrivacyStart");
        }
        assertNotNull("privacy dialog", privacy);
        return privacy;
    }

    /** Waits (idling the main looper) until the agent recorded this input among those of its kind. */
    private void awaitInput(String kind, String input) throws Exception {
        for (int i = 0; i < 100 && !computer.inputs(kind).toString().contains(input); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue(computer.inputs(kind).toString(), computer.inputs(kind).toString().contains(input));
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

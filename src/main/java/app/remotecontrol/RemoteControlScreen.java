/*
 * Drives the controls of a remote control session inside its hosting activity. It builds the
 * toolbars and key panels, turns button clicks and modifier toggles into key events sent through
 * Sender, maps the zoom slider to the renderer's scale, and forwards input events to a
 * RemoteScreenKeyHandler. The activity's lifecycle callbacks shape its state: when a connection
 * controller exists, onCreate loads the layout through setupScreen and seeds the tracking bundle.
 * onResume4 rebuilds the screen surface that onPause4 saves and removes, and onDestroy releases
 * the session only when the activity is finishing. Usage flags collected in trackingProps from
 * clicks, mark methods and local broadcasts go out as one event in sendSessionSummary, while
 * refreshOverlayState closes the topmost overlay before leaveScreen offers the exit dialogs.
 */
package app.remotecontrol;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.broadcast.LocalBroadcast;
import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.debugconfig.ScreenProvider;
import app.device.DeviceProperties;
import app.dialog.ExitDialogFragment;
import app.dialog.KeyComboDialog;
import app.dialog.LockConsoleDialog;
import app.dialog.RcHintsDialog;
import app.dialog.RcSettingsFragment;
import app.errors.AppInfo;
import app.errors.DeviceInfo;
import app.events.DialogMessage;
import app.events.MessageDialogFragment;
import app.events.NotificationQueue;
import app.flow.RemoteController;
import app.flow.RemoteControlFlows;
import app.flow.TaskHandler;
import app.receiver.Sender;
import app.tasks.RemoteControlTask;

import input.AbstractKeyboardManager;
import input.JediManager;
import input.RemoteScreenKeyHandler;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.rc.ui.ScreenSurfaceView;
import com.mivilin.ignition.android.ui.component.RemoteScreenRelayer;
import com.mivilin.ignition.android.ui.component.SlideBar;
import com.mivilin.ignition.android.ui.screen.BGAActivity;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.Ignition;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;
import com.mivilin.ignitionpro.android.RCSettingsProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Screen logic of the remote control activity: toolbars, special keys, zoom controls and session tracking.
 */
public class RemoteControlScreen extends ScreenView
		implements View.OnClickListener, SlideBar.OnSlideBarChangeListener, CompoundButton.OnCheckedChangeListener 
{
    /**
     * Session controller returned by RemoteController.attachSession in the constructor; rendering,
     * viewport refreshes, preference writes and session exit all go through it.
     */
    public final RemoteController controller;

    /**
     * Bundle key for the notification queue listener; onSaveInstanceState writes it, and both
     * onCreate and restoreSession read it back, so all three must use the same key.
     */
    private static String STATE_PARCEL_KEY = "RemoteControlActivity:aaa";
    /**
     * Bundle key under which onSaveInstanceState stores pendingReturn and onCreate restores it.
     */
    private static String STATE_SPEC_KEYS_KEY = "RemoteControlActivity:aab";
    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("RemoteControlActivity");

    /**
     * Created in setupScreen. Every forwarded key, touch, stylus, mouse and touchpad event goes
     * through it, and sendKey reads its meta state. It stays null when setupScreen stops early
     * because the relayer view is missing.
     */
    public RemoteScreenKeyHandler inputHandler;
    /**
     * Set in onCreate from MainController.isInitialized(); restoreSession uses it to choose
     * between reattaching the saved listener and creating a new one.
     */
    private boolean wasRestored = false;
    /**
     * Both maps are emptied in setupScreen each time the layout is built.
     */
    private HashMap<Integer, DialogMessage> sessionInfos = new HashMap<>();
    private HashMap<Integer, MessageDialogFragment> sessionStates = new HashMap<>();
    /**
     * Restored from the saved bundle in onCreate and reset to false in onStart3.
     */
    private boolean pendingReturn = false;
    /**
     * Which mouse button the imgBtnMouse button currently selects; it starts on the left button
     * and flips on each click.
     */
    private boolean leftMouseButton = true;
    /**
     * Chooses the target of the imgBtnZoom button: true applies the renderer's fit scale, false
     * the model's default scale. Only setFitZoom changes it.
     */
    private boolean fitZoom = true;
    /**
     * paused is true from onPause4 until the next onResume4 and backs isActive. serviceMissing is
     * set when onCreate finds no connection controller, and it makes onDestroy skip the session
     * release.
     */
    private boolean paused, serviceMissing;
    /**
     * Toggle buttons of the top toolbar. bindButtonListeners sorts this array and keyButtonIds in
     * place, so onClick can test membership with Arrays.binarySearch; the order written here does
     * not matter.
     */
    private int[] specKeyToggleIds = {
            R.id.tbtnSpecKeys,
            R.id.tbtnKeyAlt,
            R.id.tbtnKeyShift,
            R.id.tbtnKeyCtrl,
            R.id.tbtnWin,
            R.id.tbtnCmd
    };
    /**
     * Toolbar buttons that only get the click listener; clicks on them are not counted as special
     * keyboard use.
     */
    private int[] toolbarButtonIds = {
            R.id.imgBtnKeyboard,
            R.id.imgBtnBGA,
            R.id.imgBtnMouse,
            R.id.imgBtnZoom,
            R.id.imgBtnZoomSlider,
            R.id.imgBtnSwitchMonitor,
            R.id.imgBtnSettings,
            R.id.imgBtnSpecKeys,
            R.id.btnHide,
            R.id.btnPopupMenu,
            R.id.btnMiniZoomIn,
            R.id.btnMiniZoomOut
    };

    /**
     * Key panel buttons; onClick counts a click on any of them as special keyboard use.
     */
    private int[] keyButtonIds = {
            R.id.btnESC,
            R.id.btnPAUSE,
            R.id.btnF01,
            R.id.btnF02,
            R.id.btnF03,
            R.id.btnF04,
            R.id.btnF05,
            R.id.btnF06,
            R.id.btnF07,
            R.id.btnF08,
            R.id.btnF09,
            R.id.btnF10,
            R.id.btnF11,
            R.id.btnF12,
            R.id.btnINS,
            R.id.btnHOME,
            R.id.btnUP,
            R.id.btnDEL,
            R.id.btnEND,
            R.id.btnPGDOWN,
            R.id.btnPGUP,
            R.id.btnTAB,
            R.id.btnLEFT,
            R.id.btnDOWN,
            R.id.btnRIGHT,
            R.id.btnSCROLL,
            R.id.btnPRINT,
            R.id.btnCAPS,
            R.id.btnEnter
    };
    /**
     * Usage properties for the end-of-session tracking event. onCreate replaces it with default
     * values, then clicks, the mark methods, updateMonitorUi and trackReceiver overwrite entries,
     * and sendSessionSummary adds the settings and sends everything.
     */
    Bundle trackingProps = new Bundle();
    /**
     * Set at the end of onCreate; sendSessionSummary subtracts it from the current time to get the
     * session length.
     */
    private long rcStartTime = 0L; 		// time when entering RC
    private long sessionTime;
    /**
     * Views cached by hideToolbars on first use, so later calls skip the lookups.
     */
    private SlideBar sliderZoom;
    private LinearLayout miniZoomPanel;
    private HorizontalScrollView specKeyPanelScroll;
    private ViewGroup bottomToolBar, topToolBar;
    /**
     * Instance state of the screen surface, saved in onPause4 when the surface is removed and
     * handed to the new surface in onResume4.
     */
    private Parcelable savedState;
    /**
     * Time in milliseconds of the last change of the special keys toggle, used to reject a second
     * change that comes within 250 ms.
     */
    private long lastSpecKeysToggle;
    
    /**
     * Creates the screen for the given activity and attaches it to the remote session.
     * 
     * @param a the hosting activity
     */
    public RemoteControlScreen(RCActivityProxy a) {
        activity = a;
        this.controller = RemoteController.attachSession(sessionTime, a, this);
        // The TaskHandler set here is the handler that restoreSession later passes to
        // attachFragment or initListener.
        setHandler(new TaskHandler());
    }

    /**
     * Sends one key press as a click with the given key code, together with the input handler's
     * current meta state; it relies on inputHandler, so it only works after setupScreen has
     * created it.
     */
    private void sendKey(int keycode) {
        Sender.sendMouseClick(keycode, 0, inputHandler.getMetaState());
    }

    private void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }


    /**
     * Tears the session down in a fixed order: hide the top toolbar (which also unchecks the
     * modifier toggles), stop the current connection task, leave remote control and reset the
     * screen, drop the fullscreen flag, unregister the surface, release the renderer's model, and
     * finally mark the remote screen as not initialised. onDestroy calls it only when the activity
     * is finishing.
     */
    private void releaseSession() {
        hideTopToolBar();
        SiteConnectionController cc = MainController.getInstance().getConnectionController(false);
        if (cc != null) {
            cc.stopCurrentTask();
        }

        controller.exitFromRC();
        controller.getScreen().reset();
        
		// setupScreen adds the fullscreen flag only on devices that are not ChromeOS, so only
		// those devices clear it here.
		if (!MainController.getInstance().isChromeOsDevice(null)) {
		    activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
        controller.unregisterScreenSurface();

        // Each link of the surface, renderer, model chain can be null here; for example, onPause4
        // has already dropped the surface.
        if (screenSurface != null && 
        		screenSurface.getScreenRenderer() != null && 
        		screenSurface.getScreenRenderer().getModel() != null) {
            screenSurface.getScreenRenderer().getModel().release();
        }
        controller.setRemoteScreenInited(false);
    }

	private void prepareToolbars() {
	}

    /**
     * Registers this screen as the click listener of every toolbar and key button found in the
     * layout, and also as the checked-change listener of the toggles, so one tap on a toggle
     * reaches both onClick and onCheckedChanged. IDs missing from the layout are skipped.
     */
    private void bindButtonListeners() {
        // bind our buttons to this activity as listener
        Arrays.sort(specKeyToggleIds);
        // The sorts must happen before any click arrives, because the Arrays.binarySearch calls in
        // onClick only give correct answers on sorted arrays.
        Arrays.sort(toolbarButtonIds);
        Arrays.sort(keyButtonIds);
        View v;
        for (int id : toolbarButtonIds) {
            v = activity.findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        for (int id : keyButtonIds) {
            v = activity.findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        ToggleButton b;
        for (int id : specKeyToggleIds) {
            b = (ToggleButton) activity.findViewById(id);
            if (b != null) {
                b.setOnClickListener(this);
                b.setOnCheckedChangeListener(this);
            }
        }
    }

    /**
     * Builds the session UI after the layout is set. It hides the top toolbar, shows the bottom
     * one, sets fullscreen or a black status bar, and syncs the hardware keyboard state. It then
     * binds the input relayer, creates inputHandler, attaches the button and slider listeners and
     * picks the BGA icon. If the relayer view is missing, it logs and returns before the input
     * handler and listeners exist.
     */
    private void setupScreen() {
        // setup our layout
        hideTopToolBar();   // show will follow as needed (TopToolBar is always invisible initially)
        ViewGroup bottomToolbar = (ViewGroup) activity.findViewById(R.id.bottomToolBar);
        bottomToolbar.setVisibility(View.VISIBLE);
        prepareToolbars();
        // Fullscreen is added only when the device is not ChromeOS and MainController does not
        // report full screen; in every other case the window keeps its status bar, painted black.
        if (!MainController.getInstance().isChromeOsDevice(null) && !MainController.getInstance().isFullScreen()) {
            activity.getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }
        Configuration config = activity.getResources().getConfiguration();
        // Syncs the hardware keyboard state with the current configuration from the start;
        // onConfigurationChanged keeps it up to date afterwards.
        controller.getKeyboardHandler().updateHardKeyboardState(config);

        // the inputTrapper bridges the gap between InputMethods and KeyEvents
        RemoteScreenRelayer inputTrapper = (RemoteScreenRelayer) activity.findViewById(R.id.inputConnectionRelayer);
        if (inputTrapper == null) {
            LOG.warning("inputConnectionRelayer is null", FileLogger.ZONE_U + FileLogger.ZONE_S);
            return;
        }
        // The relayer is bound before the key handler is built, because the handler is constructed
        // around it.
        inputTrapper.bind(this, this.controller);
        inputHandler = new RemoteScreenKeyHandler(activity, this, inputTrapper);
        inputHandler.reset();
        // key listener
        bindButtonListeners();
        // Lets the activity receive key events directly; dispatchKeyEvent, onKeyDown and onKeyUp
        // then pass them to inputHandler.
        activity.takeKeyEvents(true);

        sessionInfos.clear();
        sessionStates.clear();

        // set zoom slide bar listener
        ((SlideBar) activity.findViewById(R.id.sliderZoom)).setOnSlideBarChangeListener(this);

        // the BGA button shows a dot until BGA was opened from RC
        ((ImageButton) bottomToolbar.findViewById(R.id.imgBtnBGA))
                .setImageResource((Boolean) MainController.getInstance().getPreferenceOr("bgaUsedFromRC", false)
                        ? R.drawable.toolbar_manage_selector : R.drawable.toolbar_manage_with_dot_selector);
    }

    // ========================= Activity callbacks =================================

    @Override
    public void onResume4() {
        // Registers trackReceiver for tracking broadcasts (it is unregistered only in onDestroy),
        // clears paused, rebuilds the screen surface, resumes rendering in the background, then
        // refreshes the monitor and Jedi UI.
        LOG.trace("onResume() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    	super.onResume4();
        LocalBroadcast.getInstance(getActivityRef()).registerReceiver(trackReceiver, 
        		new IntentFilter("lmi_track_action_aaab"));
    	
        paused = false;

        RemoteControlFlows.Companion.sendCommand232();
        
        // onPause4 removes the surface and nulls the field, so a resume after a pause always
        // builds a new ScreenSurfaceView, restores the state saved at pause and adds it to the
        // remote screen frame. On the first resume savedState is still null.
        if (screenSurface == null) {
            screenSurface = new ScreenSurfaceView(activity);
            screenSurface.onRestoreInstanceState(savedState);
            ViewGroup parent = (ViewGroup) activity.findViewById(R.id.remoteScreenFrame);
            parent.addView(screenSurface);
        }

        // Each resume starts a new thread for the rendering resume, viewport refresh and session
        // state refresh; rendering and viewport are touched only if the controller reports
        // rendering as suspended.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (controller != null && controller.isRenderingSuspended()) {
                    controller.resumeRendering();
                    controller.refreshViewport();
                }

                if (MainController.getInstance().getSessionState() != null) {
                    MainController.getInstance().getSessionState().refresh();
                }
                RemoteControlFlows.Companion.sendDelayedCommand224(activity.findViewById(R.id.imgBtnKeyboard));
            }
        }).start();

        updateMonitorUi();

        updateJediMode();

        // Shows the hints dialog once: the preference becomes true before the dialog opens, so
        // later resumes skip it.
        if (this.controller != null && !(Boolean) controller.getPreferenceOr("FirstTimeRCHintsShown", Boolean.FALSE)) {
            controller.setPreference("FirstTimeRCHintsShown", Boolean.TRUE);
            RcHintsDialog.Companion.getInstance().show(getFragmentManagerRef(), "dlgRCHints");
        }

        // Marks remote control as active in the client use summary that onStop3 flushes.
        LMITrackHelper.getSingleClientUseSummaryProperties(false).putBoolean(
                LMITrackHelper.PROP_CSUS_ACTIVE_RC, true);
    }

    /**
     * Switches between the zoom slider and the mini zoom panel, if either of them is visible.
     *
     * @param whatWeWant 2=slider, any other value=mini panel
     */
    public void showZoomPanel(int whatWeWant) {
        SlideBar sliderZoom = (SlideBar) activity.findViewById(R.id.sliderZoom);
        LinearLayout miniZoomPanel = (LinearLayout) activity.findViewById(R.id.miniZoomPanel);
        // Only swaps a panel that is already open; when both are hidden the call does nothing, so
        // callers such as hideTopToolBar never open zoom controls by themselves. Example: slider
        // visible and showZoomPanel(1) hides the slider and shows the mini panel.
        if (sliderZoom.getVisibility() == View.VISIBLE || miniZoomPanel.getVisibility() == View.VISIBLE) {
            if (whatWeWant == 2) {
                sliderZoom.setVisibility(View.VISIBLE);
                miniZoomPanel.setAnimation(null);
                miniZoomPanel.setVisibility(View.GONE);
            }
            else {
                sliderZoom.setAnimation(null);
                sliderZoom.setVisibility(View.GONE);
                miniZoomPanel.setVisibility(View.VISIBLE);
            }
        }
        // else, do not open it
    }

    // ================= Android Activity overrides =======================

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the notification queue listener and pendingReturn under the keys that onCreate
        // and restoreSession read.
        bundle.putParcelable(STATE_PARCEL_KEY, getListener());
        bundle.putBoolean(STATE_SPEC_KEYS_KEY, pendingReturn);
    }

    /**
     * Starts the BGA activity for the host of the current connection task and records two tracking
     * values. With no connection controller or no current task, nothing happens. The request code
     * must match the one onActivityResult checks.
     */
    public void openBgaScreen() {
        SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
        RemoteControlTask task = controller != null ? controller.getCurrentTask() : null;

        if (task != null) {
            Intent intentBGA = new Intent(activity, BGAActivity.class);
            intentBGA.putExtra("selectedhost", task.getHostId());
            // request code is checked in onActivityResult
            activity.startActivityForResult(intentBGA, 8473);

            // track triggering BGA from remote control session
            LMITrackHelper.TrackEvent track = LMITrackHelper
                    .createNewTrackEvent(LMITrackHelper.EVENT_BGAOPENED);
            track.setString(LMITrackHelper.PROP_BGAOPENED_TRIGGER, LMITrackHelper.VALUE_BGAOPENED_FROM_RC);
            track.send();

            LMITrackHelper.getSingleClientUseSummaryProperties(false).putBoolean(
                    LMITrackHelper.PROP_CSUS_BGA_OPENED, true);
        }
    }

    /**
     * show top tool bar
     */
    public void showTopToolBar(boolean animated) {
        // Returns without changes when there is no current task, because the key layout below
        // depends on whether that task's host is a Mac.
        SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
        if (controller == null || controller.getCurrentTask() == null) {
            return;
        }

        RemoteControlTask task = controller.getCurrentTask();
        ViewGroup topToolBar = (ViewGroup) activity.findViewById(R.id.topToolBar);
        // The unchecks below reset all six toggles; any toggle that was checked fires
        // onCheckedChanged, which posts the key release for that modifier.
        boolean hostIsMac = task.isHostMac();

        ((ToggleButton) topToolBar.findViewById(R.id.tbtnSpecKeys)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnKeyAlt)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnKeyCtrl)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnKeyShift)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnWin)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnCmd)).setChecked(false);

        // Mac hosts get the Cmd toggle and no popup menu key; other hosts get the Win toggle and
        // the popup menu key.
        if (hostIsMac) {
            topToolBar.findViewById(R.id.tbtnWin).setVisibility(View.GONE);
            topToolBar.findViewById(R.id.btnPopupMenu).setVisibility(View.GONE);
            topToolBar.findViewById(R.id.tbtnCmd).setVisibility(View.VISIBLE);
        }
        else {
            topToolBar.findViewById(R.id.tbtnWin).setVisibility(View.VISIBLE);
            topToolBar.findViewById(R.id.btnPopupMenu).setVisibility(View.VISIBLE);
            topToolBar.findViewById(R.id.tbtnCmd).setVisibility(View.GONE);
        }
        topToolBar.requestLayout();
        topToolBar.invalidate();
        // With animation, the bar slides from one bar height above its place down to its resting
        // position in 200 ms.
        if (animated) {
            int height = topToolBar.getHeight();
            // A bar that has not been laid out yet reports height 0, so it is measured to get an
            // offset for the slide.
            if (height == 0) {
                topToolBar.measure(1280, 720);
                height = topToolBar.getMeasuredHeight();
            }
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -height,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(200);
            setViewAlpha(topToolBar, 1f);
            topToolBar.setVisibility(View.VISIBLE);
            topToolBar.startAnimation(animation); // start animation
        }
        else {
            setViewAlpha(topToolBar, 1f);
            topToolBar.setVisibility(View.VISIBLE);
            topToolBar.setAnimation(null);
        }

        // The special keys panel always starts closed when the toolbar opens; checking
        // tbtnSpecKeys opens it.
        HorizontalScrollView specKeysPanel = (HorizontalScrollView) activity
                .findViewById(R.id.SpecKeyPanelScrollView);
        specKeysPanel.setAnimation(null);
        specKeysPanel.setVisibility(View.GONE);

        // Asks for the slider when the soft keyboard is not allowed and for the mini panel
        // otherwise; showZoomPanel only swaps a zoom panel that is already open.
        if (!AbstractKeyboardManager.isSoftKeyboardAllowed()) {
            showZoomPanel(2);
        }
        else {
            showZoomPanel(1);
        }

        if (screenSurface != null) {
            screenSurface.renderingEnabled = true;
            screenSurface.setState(3, null);
        }
    }

    @Override
    public void onStart3() {
        // Runs on each start: it marks the host list as invalid and clears the pendingReturn flag
        // that onCreate restored.
        LOG.debug("onStart()", FileLogger.ZONE_U + FileLogger.ZONE_P);
        super.onStart3();
        MainController.getInstance().setPreference("IsHostListInvalid", Boolean.TRUE);

        if (pendingReturn) {
            pendingReturn = false;
        }
    }

    /**
     * Each mark method sets one usage flag that onCreate first sets to false; sendSessionSummary
     * sends the flags with the rest of trackingProps.
     */
    public void markMouseUsed() {
        if (trackingProps != null) {
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_MOUSE_USED, true);
        }
    }

    @Override
    public void onStop3() {
        LOG.debug("onStop()", FileLogger.ZONE_U + FileLogger.ZONE_Q);
    	super.onStop3();
        // A configuration change such as rotation also stops the activity; the summary is flushed
        // only when the activity really goes to the background.
        if (!activity.isChangingConfigurations()) {
            LMITrackHelper.flushSingleClientUseSummary(LMITrackHelper.VALUE_CSUS_EVENT_TRIGGER_BACKGROUND);
        }
    }


    public void markStylusUsed() {
        if (trackingProps != null) {
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_STYLUS_USED, true);
        }
    }

    /**
     * Each input forwarder hands its event to inputHandler with the source tag "external"; the
     * handler method differs per event kind, and this touch event goes to onTrackballEvent.
     */
    @Override
    public boolean onTouchEvent2(MotionEvent motionEvent) {
        return inputHandler.onTrackballEvent("external", motionEvent);
    }

    public void markTouchpadUsed() {
        if (trackingProps != null) {
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_TOUCHPAD_USED, true);
        }
    }

    public void markTouchscreenUsed() {
        if (trackingProps != null) {
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_TOUCHSCREEN_USED, true);
        }
    }

    /**
     * Measures the shorter side of the device in density-independent units. From that, the monitor
     * count, the remote control permission, offline mode and the host's OS, it then sets the
     * visibility of the monitor switch, input, BGA and zoom slider buttons, and records the
     * monitor count.
     */
    public void updateMonitorUi() {
        int localDpi = 0;
        try {
            Display display = MainController.getInstance().getDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // length of the smaller side in dp
            if (dm.widthPixels <= dm.heightPixels) {
                // Example: a 1080 by 2340 pixel display at xdpi 420 gives round(1080 * 160 / 420)
                // = round(411.4) = 411. If reading the display fails, localDpi stays 0 and counts
                // as a small screen below.
                localDpi = Math.round(dm.widthPixels * DisplayMetrics.DENSITY_DEFAULT / dm.xdpi);
            }
            else {
                localDpi = Math.round(dm.heightPixels * DisplayMetrics.DENSITY_DEFAULT / dm.ydpi);
            }
        }
        catch (Exception e) {
            LOG.error(e.toString(), FileLogger.ZONE_S);
        }

        // check for multiple monitors
        boolean multipleMonitors = false;
        String[] monitors = controller.getScreen().listNames();

        ViewGroup bottomToolBar = (ViewGroup) activity.findViewById(R.id.bottomToolBar);
        View switchMonitor = null;
        if (bottomToolBar != null) {
            switchMonitor = bottomToolBar.findViewById(R.id.imgBtnSwitchMonitor);
        }

        // More than one monitor name makes multipleMonitors true and shows the switch button; a
        // null list or a single name hides it.
        if (monitors != null && monitors.length > 1) {
            multipleMonitors = true;
        }
        if (switchMonitor != null) {
            switchMonitor.setVisibility(multipleMonitors ? View.VISIBLE : View.GONE);
        }

        if (monitors != null && monitors.length > 0) {
            // Only a non-empty list replaces the default count of 1 that onCreate stores.
            trackingProps.putInt(LMITrackHelper.PROP_RC_NUMBER_OF_MONITORS, Math.max(1, monitors.length));
        }

        // disable remote keyboard for users who don't have
        // remote control permission
        if (bottomToolBar != null && !MainController.hasRemoteControlPermission()) {
            // Without remote control permission, the mouse, special keys and keyboard buttons are
            // hidden; this method only hides them and never sets them visible.
            bottomToolBar.findViewById(R.id.imgBtnMouse).setVisibility(View.GONE);
            bottomToolBar.findViewById(R.id.imgBtnSpecKeys).setVisibility(View.GONE);
            bottomToolBar.findViewById(R.id.imgBtnKeyboard).setVisibility(View.GONE);
        }

        boolean showManage = false;
        View manageView = null;
        if (bottomToolBar != null) {
            manageView = bottomToolBar.findViewById(R.id.imgBtnBGA);
        }

        // The BGA button needs online mode, a host for the current task found in the current
        // computer list, a host that is neither Linux nor Mac, one monitor or a shorter side above
        // 400, and, below, the remote control permission.
        if (AppInfo.isOfflineMode()) {
            showManage = false;
        }
        else {
            SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
            RemoteControlTask task = controller != null ? controller.getCurrentTask() : null;
            if (task != null) {
                Host host = controller.getCurrentComputerList2().getHostByID(task.getHostId());
                if (host != null) {
                    showManage = !host.isLinux();
                    showManage = showManage && !host.isMac();
                    showManage = showManage && (!multipleMonitors || localDpi > 400);
                }
            }

        }

        if (manageView != null) {
            manageView.setVisibility(showManage && MainController.hasRemoteControlPermission() ? View.VISIBLE
                    : View.GONE);
        }
        // The slider is hidden only when the BGA or monitor switch button is in play and the
        // shorter side is 400 or less. Example: Windows host, one monitor, localDpi 360 makes
        // showManage true, so the slider is hidden; with two monitors and localDpi 600 it is
        // shown.
        boolean showZoomSlider = (showManage || multipleMonitors) && localDpi <= 400 ? false : true;
        View zoomView = null;
        if (bottomToolBar != null) {
            zoomView = bottomToolBar.findViewById(R.id.imgBtnZoomSlider);
        }
        if (zoomView != null) {
            zoomView.setVisibility(showZoomSlider ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSessionChanged(DialogMessage message) {
        super.onSessionChanged(message);
    }

    @Override
    public void updateJediMode() {
        super.updateJediMode();

        // jediMode comes from super.updateJediMode. When on, this shows the side buttons, wires
        // their touch listeners and registers the sensors. When off, the buttons become INVISIBLE
        // and the sensors are unregistered. onPause4 also unregisters, and onResume4 calls this
        // again to re-register.
        if (jediMode) {
            activity.findViewById(R.id.jedi_side_buttons).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.jedi_btn_detecting_move).setOnTouchListener(getJediTouchListener());
            activity.findViewById(R.id.jedi_btn_detecting_zoom).setOnTouchListener(getJediTouchListener());

            JediManager.getInstance().registerSensors();
        }
        else {
            activity.findViewById(R.id.jedi_side_buttons).setVisibility(View.INVISIBLE);

            JediManager.getInstance().unregisterSensors();
        }
    }

    /**
     * Set result to Activity result and kill Activity
     */
    @Override
    public void finishWithResult(int value) {
        activity.setResult(value);
        activity.finish();
    }

    /**
     * @return inputHandler Current session's remote input handler
     */
    @Override
    public RemoteScreenKeyHandler getInputHandler() {
        return inputHandler;
    }

    /**
     * is the RC active, or in pause?
     * 
     * @return RC
     */
    @Override
    public boolean isActive() {
        return !paused;
    }

    /**
     * is the Spec Key Toggle button ("fn Keys") active?
     */
    @Override
    public boolean isSpecKeysChecked() {
        // Reports false whenever the top toolbar is hidden, even if the toggle itself is still
        // checked.
        if (isTopToolBarVisible()) {
            return ((ToggleButton) activity.findViewById(R.id.tbtnSpecKeys)).isChecked();
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isTopToolBarVisible() {
        // A missing toolbar view throws a NullPointerException on getVisibility, which is caught
        // and reported as not visible.
        boolean topToolBarIsVisible = true;
        try {
            ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.topToolBar);
            if (toolbar.getVisibility() != View.VISIBLE) {
                topToolBarIsVisible = false;
            }
        }
        catch (NullPointerException ex) {
            topToolBarIsVisible = false;
        }
        return topToolBarIsVisible;
    }

    @Override
    public boolean isFitZoom() {
        return fitZoom;
    }

    /**
     * Clears running animations of the visible toolbars and panels and makes them fully opaque.
     * 
     * @param animation
     */
    @Override
    public void hideToolbars(int animation) {
        // get references if needed
        if (bottomToolBar == null || topToolBar == null || sliderZoom == null
                || specKeyPanelScroll == null) {
            // All five views are looked up together whenever any of the four checked fields is
            // still null; miniZoomPanel is not checked itself but is always filled in the same
            // block.
            bottomToolBar = (ViewGroup) activity.findViewById(R.id.bottomToolBar);
            topToolBar = (ViewGroup) activity.findViewById(R.id.topToolBar);
            sliderZoom = (SlideBar) activity.findViewById(R.id.sliderZoom);
            miniZoomPanel = (LinearLayout) activity.findViewById(R.id.miniZoomPanel);
            specKeyPanelScroll = (HorizontalScrollView) activity.findViewById(R.id.SpecKeyPanelScrollView);
        }

        if (bottomToolBar.getVisibility() == View.VISIBLE) {
            bottomToolBar.setAnimation(null);
            setViewAlpha(bottomToolBar, 1f);
        }
        if (topToolBar.getVisibility() == View.VISIBLE) {
            topToolBar.setAnimation(null);
            setViewAlpha(topToolBar, 1f);
        }
        if (sliderZoom.getVisibility() == View.VISIBLE) {
            sliderZoom.setAnimation(null);
            setViewAlpha(sliderZoom, 1f);
        }
        if (miniZoomPanel.getVisibility() == View.VISIBLE) {
            miniZoomPanel.setAnimation(null);
            setViewAlpha(miniZoomPanel, 1f);
        }
        if (specKeyPanelScroll.getVisibility() == View.VISIBLE) {
            specKeyPanelScroll.setAnimation(null);
            setViewAlpha(specKeyPanelScroll, 1f);
        }
    }

    @Override
    public void onSlideBarChanged(SlideBar sender, int from, boolean fromUser) {

        try {

            if (screenSurface == null) {
                return;
            }
            if (screenSurface.getScreenRenderer() == null) {
                return;
            }

            // Maps slider progress linearly onto the renderer's scale range. Example: min scale
            // 0.5, max 2.5 gives span 2.0; a slider from 0 to 100 at progress 25 gives zoomSpan 25
            // * 2.0 / 100 = 0.5 and zoom 1.0.
            float span = screenSurface.getScreenRenderer().getMaxScale() - screenSurface.getScreenRenderer().getMinScale();

            float zoomSpan = from * span / (sender.getMax() - sender.getMin());

            float zoom = screenSurface.getScreenRenderer().getMinScale() + zoomSpan;

            screenSurface.getScreenRenderer().setScale(zoom);

            screenSurface.showMessage("progress changed");
        }
        catch (Exception e) {
            // Any failure while scaling goes to the crash reporter instead of back to the slide
            // bar.
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void syncZoomSlider() {
        if (screenSurface != null && screenSurface.getScreenRenderer() != null) {
            float span = screenSurface.getScreenRenderer().getMaxScale() - screenSurface.getScreenRenderer().getMinScale();
            // The inverse of onSlideBarChanged: with scale 1.0 in the range 0.5 to 2.5, zoom is
            // (1.0 - 0.5) / 2.0 = 0.25, and a slider from 0 to 100 is set to progress 25.
            float zoom = ((screenSurface.getScreenRenderer().getScale() - screenSurface.getScreenRenderer().getMinScale()) / span);

            // sync slide bar
            SlideBar slide = (SlideBar) activity.findViewById(R.id.sliderZoom);
            if (slide != null) {
                slide.setProgress((int) ((slide.getMax() - slide.getMin()) * zoom), false);
            }
        }
    }

    @Override
    public void cancelNotification(int idNotification) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(idNotification);
        }
    }

    /**
     * Sends the tracking summary of the remote control session.
     */
    @Override
    public void sendSessionSummary() {
        // Fills trackingProps with the current settings and connection details, sends them as the
        // remote-control-end event, then records how long the session lasted since onCreate. A
        // lookup that fails inside one of the try blocks only drops its own property.
        RemoteController controller = RemoteController.getOrCreate(false);
        MainController main = MainController.getInstance();
        SiteConnectionController cc = main.getConnectionController(false);
        String hostVersion = "";
        boolean isMacHost = false, autoIsEnabled = false;
        String loginType = "Auto";

        // color quality
        Integer colorQuality = (Integer) main.getPreference("ColorQuality");

        try {
            ArrayList<String> list = new ArrayList(Arrays.asList(Ignition.instance.getResources()
                    .getStringArray(R.array.colorquality_values)));
            // The stored integer is looked up as a string in the colorquality_values resource
            // array, and its position picks the label. A value not in the array falls back to
            // index 0 or 1 depending on codec support. A null preference or an index past 2
            // throws, and the catch leaves the property unset.
            int valueIndex = list.indexOf(colorQuality.toString());

            if (valueIndex < 0) {
                valueIndex = DeviceProperties.hasVp8OrVp9Codec() ? 0 : 1;
            }
            String[] array = new String[] { "HD", "Compressed", "High" };
            String val = array[valueIndex];
            trackingProps.putString(LMITrackHelper.PROP_RC_COLOR_QUALITY, val);

            LMITrackHelper.hdWasUsedLastTime = "HD".equals(val);
        }
        catch (Exception e) {
            // ignored
        }

        // network speed
        Integer speed = (Integer) main.getPreference("NetworkSpeed");

        try {
            ArrayList<String> list = new ArrayList(Arrays.asList(Ignition.instance.getResources()
                    .getStringArray(R.array.netspeed_values)));
            // Here no fallback exists: an unknown speed gives index -1, which throws, and the
            // network speed property is skipped.
            int valueIndex = list.indexOf(speed.toString());
            String[] array = new String[] { "Auto", "Low", "Fast" };
            trackingProps.putString(LMITrackHelper.PROP_RC_NETWORK_SPEED, array[valueIndex]);
        }
        catch (Exception e) {
            // ignored
        }

        // mouse scale
        String h = (String) main.getPreference("MouseScale");
        // "0" is recorded as Auto, any other value as itself with an x suffix, so "2" becomes
        // "2x".
        if (h.equals("0")) {
            trackingProps.putString("Mouse Pointer Size", "Auto");
        }
        else {
            trackingProps.putString("Mouse Pointer Size", h + "x");
        }

        String[] resNames = controller.getScreen().getKeys();
        if (resNames != null && resNames.length > 0) {
            // The resolution name at the screen's current index replaces the preference value that
            // onCreate stored.
            String val = resNames[controller.getScreen().getResolutionIndex()];
            trackingProps.putString(LMITrackHelper.PROP_RC_SCREEN_RESOLUTION, val);
        }
        RemoteControlTask task = cc != null ? cc.getCurrentTask() : null;
        // Without a task, auto login is false and the login type "auto". With a task, auto login
        // is on when the hostloginautologin param equals "true" in any letter case. The loginType
        // param is copied only when auto login is off, so auto login keeps "Auto", and a missing
        // param gives an empty string.
        if (task == null) {
            autoIsEnabled = false;
            loginType = "auto";
        }
        else {
            Host host = cc.getCurrentComputerList2().getHostByID(task.getHostId());
            if (host != null) {
                hostVersion = host.getHostVersion();
                isMacHost = host.isMac();
            }

            // auto login?
            HashMap<String, String> map = task.getParams();
            if ((map.containsKey("hostloginautologin")
                    && map.get("hostloginautologin").toLowerCase().equals("true"))) {
                autoIsEnabled = true;
            }

            // login type
            if (map.containsKey("loginType")) {
                if (!autoIsEnabled) {
                    loginType = map.get("loginType");
                }
            }
            else {
                loginType = "";
            }
        }

        // scroll mode
        String scrollMode = "Monitoring";
        try {
            Integer scrollModeInt = (Integer) main.getPreference("ScrollMode");
            // ScrollMode values 1 to 3 map to names; 0, any other value, or a missing preference
            // (the unboxing throws and is caught) keep "Monitoring".
            switch (scrollModeInt) {
                case 1:
                    scrollMode = "Screen Moves";
                    break;
                case 2:
                    scrollMode = "Mouse Moves";
                    break;
                case 3:
                    scrollMode = "Mouse Direct";
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            // ignored
        }
        // store info
        trackingProps.putBoolean(LMITrackHelper.PROP_AUTO_LOGIN, autoIsEnabled);
        trackingProps.putString(LMITrackHelper.PROP_LOGIN_TYPE, loginType);
        // Any host that is not a Mac, including a host that was not found, is reported as Win.
        trackingProps.putString(LMITrackHelper.PROP_REMOTE_OS, isMacHost ? "Mac" : "Win");
        trackingProps.putString(LMITrackHelper.PROP_HOST_VERSION, hostVersion);
        {
            RemoteScreenKeyHandler handler = getInputHandler();
            // Keyboard use comes from the handler's isInputPending, replacing the false set in
            // onCreate; without a handler it stays false.
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_KEYBOARD_USED,
                    handler != null ? handler.isInputPending() : false);
        }
        trackingProps.putString(LMITrackHelper.PROP_RC_TERMINAL_SRV_SESS,
                (String) main.getPreference("WTS"));

        {
            trackingProps
                    .putBoolean(LMITrackHelper.PROP_RC_BLANK_SCREEN,
                            (Boolean) main
                                    .getPreference("ScreenBlank"));
            trackingProps
                    .putBoolean(LMITrackHelper.PROP_RC_LOCK_KEYBOARD,
                            (Boolean) main
                                    .getPreference("KeyLock"));
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_LOCK_CONSOLE,
                    (Boolean) main.getPreference("LockConsoleAlways"));

        }

        trackingProps.putBoolean(LMITrackHelper.PROP_RC_LOCK_KEYBOARD_NOTIF,
                (Boolean) main.getPreference("KeyLockNotification"));

        trackingProps.putBoolean(LMITrackHelper.PROP_RC_BLANK_SCREEN_NOTIF,
                (Boolean) main.getPreference("ScreenBlankNotification"));

        trackingProps.putInt(LMITrackHelper.PROP_RC_SOUND_VOLUME,
                (Integer) main.getPreference("HostVolume"));
        trackingProps.putString(LMITrackHelper.PROP_RC_MOUSE_MODE, scrollMode);
        trackingProps.putBoolean(LMITrackHelper.PROP_RC_USE_MOTION_SENSORS,
                (Boolean) main.getPreferenceOr("JediMode", Boolean.FALSE));
        trackingProps.putInt(LMITrackHelper.PROP_RC_MOTION_SENSOR_SENSITIVITY,
                (Integer) main.getPreference("JediSensitivity"));

        {
            Integer soundSetting = (Integer) main.getPreference("RemoteSoundQuality");
            String[] options = { "Low", "Medium", "High" };
            // RemoteSoundQuality values 0, 1 and 2 pick Low, Medium and High.
            String mySetting = options[soundSetting];
            trackingProps.putString(LMITrackHelper.PROP_RC_SOUND_QUALITY, mySetting);
        }
        
        // Send session tracking data
        LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_RC_END).putAllProperties(trackingProps)
                .send();
        // Session length in milliseconds, measured from the rcStartTime set in onCreate.
        LMITrackHelper.timeSpentInRcLastTime = System.currentTimeMillis() - rcStartTime;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return inputHandler.dispatchKeyEvent("external", event);
    }

    // =============== getters and setters ====================

    @Override
    public void setFitZoom(boolean fitZoom) {
        this.fitZoom = fitZoom;
    }

    @Override
    public void openSettings() {

        // In full screen mode, settings open as a fragment over the session after touch is marked
        // suppressed on the surface, so screenSurface must exist on this path; otherwise a
        // separate settings activity starts.
        if (MainController.getInstance().isFullScreen()) {
            screenSurface.markTouchSuppressed();
            RcSettingsFragment.show(activity);
        }
        else {
            Intent intent = new Intent(activity, RCSettingsProxy.class);
            activity.startActivity(intent);
        }
    }

    public boolean onTouchscreenEvent(MotionEvent event) {
        return inputHandler.dispatchGenericMotionEvent("external", event);
    }

    public boolean onStylusEvent(MotionEvent event) {
        return inputHandler.dispatchTouchEvent("external", event);
    }

    public boolean onMouseEvent(MotionEvent event) {
        return inputHandler.dispatchTrackballEvent("external", event);
    }

    public Activity getActivityRef() {
        return activity;
    }

    public FragmentManager getFragmentManagerRef() {
        return activity.getSupportFragmentManager();
    }


    /**
     * Back handling: closes the topmost overlay, or leaves the screen if none is open.
     */
    public void refreshOverlayState() {
        // Exactly one of the four flags ends up true. An open BGA fragment wins. Next, a visible
        // top toolbar either unchecks the special keys (when the soft keyboard is not allowed and
        // they are checked) or closes the keyboard. Every other case leaves the screen. Example:
        // toolbar visible, soft keyboard not allowed, special keys unchecked, so leaveScreen runs.
        try {
            boolean fragment = false, leave = true, keyboard = false, uncheckSpecKeys = false;
            fragment = isBgaShowing();
            if (fragment) {
                leave = false;
            } else if (isTopToolBarVisible()) {
                if (!AbstractKeyboardManager.isSoftKeyboardAllowed()) {
                    if (isSpecKeysChecked()) {
                        uncheckSpecKeys = true;
                        leave = false;
                    }
                } else {
                    keyboard = true;
                    leave = false;
                }
            }
            if (uncheckSpecKeys) {
                uncheckSpecKeys();
            }
            if (leave) {
                leaveScreen();
            }
            if (keyboard) {
                // hide the soft keyboard and the top toolbar
                controller.keyboard.hideSoftKeyboard(getInputHandler().relayer);
                hideTopToolBar();
            }
            if (fragment) {
                dismissBgaFragment();		// close BGA overlay
            }
        } catch (Exception e) {
            LOG.error("ERROR - " + e.toString(), FileLogger.ZONE_X + FileLogger.ZONE_Q);
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onCreate(ScreenProvider delegate, Bundle ssis) {
    	super.onCreate(delegate, ssis);
    	
        Boolean appLock = (Boolean) MainController.getInstance().getPreferenceOr("appLock", Boolean.FALSE);
        if (appLock) {
            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while
            // the app lock preference is on.
            activity.getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }

        if (ssis != null) {
            // Restores the state written by onSaveInstanceState; a fresh start has no bundle and
            // begins with pendingReturn false.
            setListener((NotificationQueue) ssis.getParcelable(STATE_PARCEL_KEY));
            pendingReturn = ssis.getBoolean(STATE_SPEC_KEYS_KEY);
        }
        else {
            pendingReturn = false;
        }

        wasRestored = MainController.getInstance().isInitialized();
        // The volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // set screen state
        if (MainController.getInstance().getConnectionController(false) == null) {
            // the core services are not running, so just exit here
            LOG.info("service is not running yet", FileLogger.ZONE_U + FileLogger.ZONE_P);
            // Without a connection controller, the activity finishes before any layout exists;
            // serviceMissing then makes onDestroy stop after unregistering the receiver.
            // rcStartTime is still set below.
            serviceMissing = true;
            activity.finish();
        }
        else {
            // The layout must be set before setupScreen, which finds all its views in it.
            activity.setContentView(R.layout.screen_rc);
            setupScreen();
            // establish default state of RC tracking
            trackingProps = new Bundle();
            // Every usage flag starts false and the monitor count at 1, so sendSessionSummary
            // always sends these keys, even for features never used. The resolution preference
            // stays until sendSessionSummary replaces it with the screen's current resolution
            // name.
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_KEYBOARD_USED, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_SPECIAL_KEYBOARD_USED, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_ZOOM_SLIDER_OPENED, false);
            trackingProps.putInt(LMITrackHelper.PROP_RC_NUMBER_OF_MONITORS, 1);
            String res = (String) MainController.getInstance().getPreferenceOr("Resolution", "");
            trackingProps.putString(LMITrackHelper.PROP_RC_SCREEN_RESOLUTION, res);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_MOUSE_MODE_CHANGE, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_USE_MOTION_SENSORS_CHANGE, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_LOCK_KEYBOARD_NOTIF_CHANGE, false);
            
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_MOTION_SENSOR_SENSITIVITY_CHANGE, false); 
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_MOUSE_USED, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_STYLUS_USED, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_TOUCHSCREEN_USED, false);
            trackingProps.putBoolean(LMITrackHelper.PROP_RC_TOUCHPAD_USED, false);
        }
        // note time when entering a session
        rcStartTime = System.currentTimeMillis();		
    }

    public void dismissBgaFragment() {
        // Uses the same "bgaFragment" tag that isBgaShowing checks.
        Fragment fragment = getFragmentManagerRef().findFragmentByTag("bgaFragment");
        if (fragment != null) {
            getFragmentManagerRef()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            int id = buttonView.getId();

            LOG.trace("onCheckedChanged handler. View id:" + id + "; " + buttonView.toString(),
                    FileLogger.ZONE_X + FileLogger.ZONE_S);
            // pass to proper handler:
            switch (id) {
                case R.id.tbtnSpecKeys: {
                    // Example: changes at 1000 ms and 1200 ms are 200 ms apart, so the second is
                    // reverted and lastSpecKeysToggle becomes 1200; a third change at 1400 is also
                    // rejected, so only a pause of 250 ms lets a change through. CompoundButton
                    // does not notify listeners again while it is already broadcasting, so the
                    // setChecked here does not re-enter this handler.
                    long now = System.currentTimeMillis();
                    if (now - lastSpecKeysToggle < 250) {
                        // toggled again too quickly: revert the state
                        lastSpecKeysToggle = now;
                        buttonView.setChecked(!isChecked);
                        return;
                    }
                    lastSpecKeysToggle = now;

                    HorizontalScrollView specKeysPanel =
                            (HorizontalScrollView) activity.findViewById(R.id.SpecKeyPanelScrollView);
                    // An open zoom panel switches to the mini variant first. When the panel is
                    // closed, the slider comes back only if the soft keyboard is not allowed.
                    showZoomPanel(1);
                    if (isChecked) {
                        specKeysPanel.setVisibility(View.VISIBLE);
                        RemoteControlFlows.Companion.sendCommand307();
                    }
                    else {
                        specKeysPanel.setAnimation(null);
                        RemoteControlFlows.Companion.sendCommand306();
                        if (!AbstractKeyboardManager.isSoftKeyboardAllowed()) {
                            // show zoom slider
                            showZoomPanel(2);
                        }
                    }
                } break;

                // modifier keys are sent as Windows virtual-key codes
                case R.id.tbtnKeyAlt:
                    // Each modifier toggle posts a key-down when checked and a key-up when
                    // unchecked: 18 for Alt, 16 for Shift, 17 for Ctrl, and 91 for both Win and
                    // Cmd.
                    Sender.postMouseEvent(isChecked ? 1 : 0, 18, 0, 256);
                    break;
                case R.id.tbtnKeyShift:
                    Sender.postMouseEvent(isChecked ? 1 : 0, 16, 0, 256);
                    break;
                case R.id.tbtnKeyCtrl:
                    Sender.postMouseEvent(isChecked ? 1 : 0, 17, 0, 256);
                    break;
                case R.id.tbtnWin:
                    Sender.postMouseEvent(isChecked ? 1 : 0, 91, 0, 256);
                    break;
                case R.id.tbtnCmd:
                    Sender.postMouseEvent(isChecked ? 1 : 0, 91, 0, 256);
                    break;
                default:
                    // do nothing
            }
        }
        catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Click handler for all of the screen's custom controls
     *
     * send key events for the buttons in toolbar on RemoteViewButtons, the main key pad and main toolbar
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        try {
            LOG.trace("OnClick() View: " + view + " Id: " + view.getId(), FileLogger.ZONE_X
                    + FileLogger.ZONE_S);

            int id = view.getId();

            // key codes are Windows virtual-key codes
            switch (id) {
                // Most keys map straight to one code through sendKey; F1 to F12 run in order from
                // 112 to 123.
                case R.id.btnESC:
                    sendKey(27);
                    break;
                case R.id.btnF01:
                    sendKey(112);
                    break;
                case R.id.btnF02:
                    sendKey(113);
                    break;
                case R.id.btnF03:
                    sendKey(114);
                    break;
                case R.id.btnF04:
                    sendKey(115);
                    break;
                case R.id.btnF05:
                    sendKey(116);
                    break;
                case R.id.btnF06:
                    sendKey(117);
                    break;
                case R.id.btnF07:
                    sendKey(118);
                    break;
                case R.id.btnF08:
                    sendKey(119);
                    break;
                case R.id.btnF09:
                    sendKey(120);
                    break;
                case R.id.btnF10:
                    sendKey(121);
                    break;
                case R.id.btnF11:
                    sendKey(122);
                    break;
                case R.id.btnF12:
                    sendKey(123);
                    break;
                case R.id.btnINS:
                    sendKey(45);
                    break;
                case R.id.btnDEL:
                    // ctrl-alt-del?
                    ToggleButton tAlt = (ToggleButton) activity
                            .findViewById(R.id.tbtnKeyAlt);
                    ToggleButton tCtrl = (ToggleButton) activity
                            .findViewById(R.id.tbtnKeyCtrl);

                    // A plain Delete goes out unless both the Alt and Ctrl toggles are checked; a
                    // missing toggle view also gives a plain Delete.
                    if ((tAlt == null || tCtrl == null) ? true
                            : !(tAlt.isChecked() && tCtrl.isChecked())) {
                        // just send a delete key
                        sendKey(46);
                    }
                    else {

                        SiteConnectionController connectManager = MainController.getInstance()
                                .getConnectionController(false);

                        // For a Mac host, Cmd, Alt and Escape are pressed in that order and
                        // released in reverse order; any other host, or no current task, gets
                        // special action 1.
                        if (connectManager != null && connectManager.getCurrentTask() != null
                                && connectManager.getCurrentTask().isHostMac()) {
                            // cmd down
                            Sender.postMouseEvent(1, 91, 0, 0);
                            // alt down
                            Sender.postMouseEvent(1, 18, 0, 0);
                            // escape down
                            Sender.postMouseEvent(1, 27, 0, 0);
                            // escape up
                            Sender.postMouseEvent(0, 27, 0, 0);
                            // alt up
                            Sender.postMouseEvent(0, 18, 0, 0);
                            // cmd up
                            Sender.postMouseEvent(0, 91, 0, 0);

                        }
                        else {
                            // send ctrl-alt-del
                            Sender.sendSpecialAction2(1);
                        }
                    }
                    break;
                case R.id.btnHOME:
                    sendKey(36);
                    break;
                case R.id.btnEND:
                    sendKey(35);
                    break;
                case R.id.btnPGDOWN:
                    sendKey(34);
                    break;
                case R.id.btnPGUP:
                    sendKey(33);
                    break;
                case R.id.btnPAUSE:
                    sendKey(19);
                    break;
                case R.id.btnTAB:
                    sendKey(9);
                    break;

                case R.id.btnLEFT:
                    sendKey(37);
                    break;
                case R.id.btnDOWN:
                    sendKey(40);
                    break;
                case R.id.btnRIGHT:
                    sendKey(39);
                    break;
                case R.id.btnUP:
                    sendKey(38);
                    break;
                case R.id.btnPRINT:
                    Sender.sendSpecialAction2(3);
                    break;
                case R.id.btnSCROLL:
                    sendKey(145);
                    break;
                case R.id.btnCAPS:
                    Sender.sendSpecialAction2(22);
                    break;
                case R.id.btnEnter:
                    sendKey(13);
                    break;

                // tool bar buttons
                case R.id.imgBtnKeyboard:
                    // An online session and an offline one take different flows for the keyboard
                    // button.
                    if (controller.isSessionOnline()) {
                        RemoteControlFlows.Companion.sendDelayedCommand224(view);
                    } else {
                        RemoteControlFlows.Companion.showTopToolbarAndKeyboard(view);
                    }
                break;

                case R.id.imgBtnBGA:
                    // The preference is stored first, so the next setupScreen picks the icon
                    // without the dot.
                    MainController.getInstance().setPreference("bgaUsedFromRC", true);
                    ((ImageButton) view)
                            .setImageResource(R.drawable.toolbar_manage_selector);
                    openBgaScreen();

                    break;
                case R.id.imgBtnSettings:
                    openSettings();
                    // Counts each time settings are opened from the session.
                    LMITrackHelper.increase(trackingProps, LMITrackHelper.PROP_LEAVE_RC_SETTINGS_CONT);
                    break;
                case R.id.imgBtnSwitchMonitor:
                    RemoteController.getOrCreate(false).switchMonitor(1);
                    // Recorded as the string "true", not as a boolean.
                    trackingProps.putString(LMITrackHelper.PROP_RC_MONITOR_CHANGE, "" + Boolean.TRUE);            
                break;
                case R.id.imgBtnMouse:
                    // Each click flips between mouse button 1 with the left-button icon and mouse
                    // button 2 with the right-button icon.
                    leftMouseButton = !leftMouseButton;
                    if (leftMouseButton) {
                        controller.getSettings().setMouseButton(1);
                        ((ImageButton) activity.findViewById(R.id.imgBtnMouse))
                                .setImageResource(R.drawable.toolbar_mouse_leftbutton_selector);
                    }
                    else {
                        controller.getSettings().setMouseButton(2);
                        ((ImageButton) activity.findViewById(R.id.imgBtnMouse))
                                .setImageResource(R.drawable.toolbar_mouse_rightbutton_selector);
                    }

                    break;

                case R.id.imgBtnSpecKeys:
                    // delegate handling of combination keys to the Fragment
                    FragmentManager fm = getFragmentManagerRef();
                    DialogFragment dialog = (DialogFragment) fm
                            .findFragmentByTag("DialogFragmentComboKeys");
                    // Reuses a dialog already registered under its tag instead of creating a
                    // second one.
                    if (dialog == null) {
                        // create it
                        dialog = new KeyComboDialog();
                    }
                    dialog.show(fm, "DialogFragmentComboKeys");
                    break;
                case R.id.btnHide:
                    RemoteControlFlows.Companion.sendDelayedCommand224(view);
                    break;
                case R.id.btnPopupMenu:
                    // menu key
                    sendKey(93);
                    break;
                case R.id.imgBtnZoom:
                    // zoom to fit / default scale
                    if (screenSurface != null 
                    	&& screenSurface.getScreenRenderer() != null) {
	                        // fitZoom is not flipped here, so repeated taps keep applying the same
	                        // scale until setFitZoom changes it; the viewport refresh and slider
	                        // sync below run even when there is no renderer.
	                        if (fitZoom) {
	                            screenSurface.getScreenRenderer().setScale(
	                                    screenSurface.getScreenRenderer().getFitScale());
	                        }
	                        else {
	                            if (screenSurface.getScreenRenderer().getModel() != null) {
	                                screenSurface.getScreenRenderer().setScale(
	                                        screenSurface.getScreenRenderer().getModel().getDefaultScale()
	                                );
	                            }
	                        }
                    }
                        
                    controller.refreshViewport();
                    syncZoomSlider();
                    break;
                case R.id.imgBtnZoomSlider: {
                    // open/close slider
                    View sliderZoom = activity.findViewById(R.id.sliderZoom);
                    View miniZoomPanel = activity.findViewById(R.id.miniZoomPanel);
                    View topToolBar = activity.findViewById(R.id.topToolBar);
                    View specKeysPanel = activity.findViewById(R.id.SpecKeyPanelScrollView);
                    // Acts as a toggle: if either zoom panel is open, both close; if both are
                    // closed, one opens.
                    if (sliderZoom.getVisibility() == View.VISIBLE
                            || miniZoomPanel.getVisibility() == View.VISIBLE) {
                        // close it
                        sliderZoom.setAnimation(null);
                        miniZoomPanel.setAnimation(null);
                        sliderZoom.setVisibility(View.GONE);
                        miniZoomPanel.setVisibility(View.GONE);
                    }
                    else {
                        // open it
                        int whatWeWant = 2; // reminder: 2 slider, 1 mini panel
                        // The mini panel is picked when the special keys panel is open, or when
                        // the top toolbar is open and the soft keyboard is allowed; otherwise the
                        // slider. Only opening is tracked.
                        if (specKeysPanel.getVisibility() == View.VISIBLE
                                || (topToolBar.getVisibility() == View.VISIBLE && AbstractKeyboardManager
                                        .isSoftKeyboardAllowed())) {
                            // special keys or keyboard opened: use the mini panel
                            whatWeWant = 1;

                        }

                        if (whatWeWant == 2) {
                            sliderZoom.setVisibility(View.VISIBLE);
                            miniZoomPanel.setAnimation(null);
                            miniZoomPanel.setVisibility(View.GONE);
                        }
                        else {
                            sliderZoom.setAnimation(null);
                            sliderZoom.setVisibility(View.GONE);
                            miniZoomPanel.setVisibility(View.VISIBLE);
                        }
                        trackingProps.putBoolean(LMITrackHelper.PROP_RC_ZOOM_SLIDER_OPENED, true);

                    }
                    break;
                }
                case R.id.btnMiniZoomIn:
                    screenSurface.getScreenRenderer().zoomIn(1);
                    screenSurface.showMessage("user pressed zoom in button");
                    break;
                case R.id.btnMiniZoomOut:
                {
                    screenSurface.getScreenRenderer().zoomOut(1);
                    screenSurface.showMessage("user pressed zoom out button");
                }
                    break;
                default:
                    break;
            }

            LOG.debug("onClick handler. View id:" + id + "; " + view.toString(), FileLogger.ZONE_X
                    + FileLogger.ZONE_S);

            // note whether session uses combos or a keyboard
            if (Arrays.binarySearch(this.keyButtonIds, id) >= 0
                    || Arrays.binarySearch(specKeyToggleIds, id) >= 0) {
                // Relies on the arrays sorted in bindButtonListeners. Toggle taps are counted too,
                // because bindButtonListeners gives the toggles this click listener as well.
                trackingProps.putBoolean(LMITrackHelper.PROP_RC_SPECIAL_KEYBOARD_USED, true);
            }
        }
        catch (Exception e) {
            CrashReporter.reportCrash(e);
        }

    }

    @Override
    public void onDestroy() {
    	
        // The receiver comes off before the serviceMissing check, so every destroy unregisters it.
        LocalBroadcast.getInstance(getActivityRef()).unregisterReceiver(trackReceiver);

        if (serviceMissing) {
            return;
        }
        // The session is released only when the activity is finishing, so a destroy for recreation
        // leaves it running.
        if (activity.isFinishing()) {
            cancelNotification(R.layout.notification_idleimminent);
            releaseSession();

            controller.releaseResources();
        }
        
        // Dismisses the dialogs this class shows, by the same tags it used to show them.
        DialogFragment dialog = (DialogFragment) getFragmentManagerRef().findFragmentByTag(
                "DialogFragmentComboKeys");
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = (DialogFragment) getFragmentManagerRef().findFragmentByTag("dlgExitRC");
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = (DialogFragment) getFragmentManagerRef().findFragmentByTag("dlgAlwaysLockConsole");
        if (dialog != null) {
            dialog.dismiss();
        }
        getListener().invalidateDialogs();
    }

    /**
     * When the toggle was checked, unchecking fires onCheckedChanged with false for it.
     */
    public void uncheckSpecKeys() {
        ((ToggleButton) activity.findViewById(R.id.tbtnSpecKeys)).setChecked(false);
    }

    // ================= back-button/key handling ===========================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return inputHandler.onKeyDown("external", keyCode, event);
    }

    /**
     * Hides the top toolbar and the special keys panel and unchecks all six toggles, which
     * releases any held modifier through onCheckedChanged; the final showZoomPanel(2) only swaps a
     * zoom panel that is already open to the slider.
     */
    public void hideTopToolBar() {
        // hide tool bar with upper special keys
        ViewGroup topToolBar = (ViewGroup) activity.findViewById(R.id.topToolBar);
        topToolBar.setAnimation(null);
        topToolBar.setVisibility(View.GONE);

        HorizontalScrollView specKeyPanelScroll = (HorizontalScrollView) activity
                .findViewById(R.id.SpecKeyPanelScrollView);
        specKeyPanelScroll.setAnimation(null);
        specKeyPanelScroll.setVisibility(View.GONE);

        ((ToggleButton) topToolBar.findViewById(R.id.tbtnSpecKeys)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnKeyAlt)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnKeyCtrl)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnKeyShift)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnWin)).setChecked(false);
        ((ToggleButton) topToolBar.findViewById(R.id.tbtnCmd)).setChecked(false);

        // show zoom slider -- as needed
        showZoomPanel(2);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return inputHandler.onKeyUp("external", keyCode, event);
    }

    /**
     * check if the BGA is open
     */
    public boolean isBgaShowing() {
        // Checks only that a fragment is registered under the "bgaFragment" tag, not whether it is
        // on screen.
        boolean bgaIsVisible = true;
        try {
            FragmentManager fm = getFragmentManagerRef();
            Fragment f = fm.findFragmentByTag("bgaFragment");
            if (f == null) {
                bgaIsVisible = false;
            }
        }
        catch (NullPointerException ex) {
            bgaIsVisible = false;
        }
        return bgaIsVisible;
    }

    /**
     * what to do when leaving Remote Control
     */
    public void leaveScreen() {
        LOG.debug("leaveRCScreen", FileLogger.ZONE_U + FileLogger.ZONE_Q);
        // The lock console dialog wins over AlwaysUse. It needs a shown toolbar, the privacy
        // choice not yet recorded (tablets always count as recorded), the privacy hint preference
        // on, and no fit-to-screen. Example: a phone with the toolbar shown and no fit-to-screen
        // sees the dialog even with AlwaysUse true.
        boolean useAlwaysUse = (Boolean) MainController.getInstance().getPreference("AlwaysUse");
        boolean hasHint = RemoteController.getOrCreate(false).isToolbarShown();
        boolean showDMS = RemoteController.getOrCreate(false).isFitToScreen();

        Boolean showPrivacyHint = (Boolean) MainController.getInstance()
                .getPreferenceOr("isShowPrivacyHint", Boolean.TRUE);
        boolean privacyIsSet = DeviceInfo.isTablet()
                || (Boolean) MainController.getInstance().getPreference(
                "RCPrivacyAlwaysCloseShown");

        FragmentManager fm;
        DialogFragment dialog;
        String dlgTag;

        if (hasHint && !privacyIsSet && showPrivacyHint && !showDMS) {
            // The preference is stored before the dialog opens, so leaving again does not ask a
            // second time.
            controller.setPreference(
                    "RCPrivacyAlwaysCloseShown", Boolean.TRUE);

            // ask whether the console should always be locked on exit
            fm = getFragmentManagerRef();
            dialog = (DialogFragment) fm.findFragmentByTag("dlgAlwaysLockConsole");
            if (dialog == null) {
                dialog = new LockConsoleDialog();
            }
            dlgTag = "dlgAlwaysLockConsole";
            
        }
        else if (useAlwaysUse) {
            // With AlwaysUse, the controller handles leaving directly and no dialog opens.
            controller.handleLeaveBehavior();
            return;
        }
        else {
            fm = getFragmentManagerRef();
            dialog = (DialogFragment) fm
                    .findFragmentByTag("dlgExitRC");

            if (dialog == null) {
                // create it
                dialog = new ExitDialogFragment();
            }
            dlgTag = "dlgExitRC";
        }
        // Both dialog branches reuse a fragment already registered under the tag, if there is one.
        dialog.show(fm, dlgTag);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request started in openBgaScreen, returning this specific result code, sends
        // the user back to the computer list; other results are ignored.
        if (requestCode == 8473 && resultCode == 2421) {
            controller.returnToComputerList();
        }
    }

    // ===================== Activity support overrides ===============

    @Override
    public void onPause4() {
        LOG.trace("onPause() (RCScreen start-stop)", FileLogger.ZONE_U);
    	super.onPause4();
        // Sets isActive to false and stops rendering; the surface's state goes into savedState
        // before the surface is removed, for onResume4 to restore.
        paused = true;
        controller.stopRendering();
        if (screenSurface != null) {
            savedState = screenSurface.onSaveInstanceState();
            ViewGroup parent = (ViewGroup) activity.findViewById(R.id.remoteScreenFrame);
            parent.removeView(screenSurface);

            screenSurface = null;
        }        
        JediManager.getInstance().unregisterSensors();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        // Releases the listener, lays out the surface again if one exists, and lets the keyboard
        // handler react to the new configuration, which may have changed the hardware keyboard
        // state.
        getListener().release();

		// make sure screen layout is ok
        if (screenSurface != null) {
            screenSurface.refreshLayout();
        }
        controller.getKeyboardHandler().onConfigurationChange(activity, newConfig, screenSurface);
	}

    @Override
    public void restoreSession(Bundle ssis, FragmentActivity fragmentOwner) {
    	// The restore path needs both a saved bundle and wasRestored, which onCreate sets from
    	// isInitialized. Otherwise a fresh fragment is created.
    	if (ssis != null && wasRestored) {
    		setListener((NotificationQueue) ssis.getParcelable(STATE_PARCEL_KEY));
    		// Reattaches the listener restored from the bundle with the TaskHandler created in the
    		// constructor.
    		attachFragment(fragmentOwner, getHandler());
    	} else {
    		initListener(fragmentOwner, getHandler());
    	}
	}


    /**
     * Collects tracking properties that are broadcast during the session.
     */
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            // A broadcast with both extras stores the value under its label as a string, replacing
            // any earlier value for that label; broadcasts missing either extra are ignored.
            final String action = intent.getAction();
            switch (action) {
			case "lmi_track_action_aaab":
                if (intent.hasExtra("label")
                        && intent.hasExtra("value")) {
                    String label = intent.getStringExtra("label");
                    String value = intent.getStringExtra("value");
                    trackingProps.putString(label, value);
                }
			break;
			}
        }
    };

	public boolean onTouchpadEvent(MotionEvent motionEvent) {
        return inputHandler.onGenericMotionEvent("external", motionEvent);
	}

    /**
     * Called after onResume; applies the screen settings and refreshes the viewport.
     */
    @Override
    public void onPostResume2() {

        LOG.trace("onPostResume() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
        super.onPostResume2();
        try {
            // Re-applies the screen settings and refreshes the viewport after every resume; a
            // failure is swallowed so the resume goes on.
            controller.getScreen().applySettings();
            controller.refreshViewport();
        }
        catch (Exception ex) {
            // ignored
        }
	}

    /**
     * Logs a warning when the system runs low on memory.
     */
    public void onLowMemory() { 
	    LOG.warning("WARNING! System is running low on memory!", FileLogger.ZONE_U + FileLogger.ZONE_S);
	}

	public boolean onCapturedPointerEvent(MotionEvent motionEvent)
    {
        // Captured pointer events go to the input handler's touch path with the same "external"
        // tag.
        return inputHandler.onTouchEvent("external", motionEvent);
    }

}

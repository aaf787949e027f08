/*
 * Ties a remote-control screen session to the rendering, texture-refresh, mouse and sound workers,
 * and exposes the session's state to the input and UI code. One shared instance, made by
 * attachSession or getOrCreate, holds the attached session, the registered screen surface and
 * flags such as renderingNeeded, remoteScreenInited and frameBufferInitialized. Worker threads
 * read these flags and are woken through setRenderingNeeded, setRemoteScreenInited and
 * refreshViewport. registerScreenSurface has to come before initTextures and startRendering, which
 * do nothing but log without a surface. exitFromRC, stopRendering and releaseResources stop the
 * workers again, and disconnect or returnToComputerList end the session with result 1000 or 1001.
 */
package app.flow;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.rc.sound.playback.Playback;
import com.mivilin.ignition.android.rc.ui.NativeScreen;
import com.mivilin.ignition.android.rc.ui.RemoteScreenImpl;
import com.mivilin.ignition.android.rc.ui.ScreenModel;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.MiscUtil;
import com.mivilin.ignitionpro.android.R;

import app.broadcast.LocalBroadcast;
import app.controller.BaseController;
import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.cursor.MouseController;
import app.dialog.RcSettingsFragment;
import input.AbstractKeyboardManager;
import input.KeyboardManager;
import input.RemoteScreenKeyHandler;
import app.receiver.SenderBase;
import app.receiver.ScreenCallbacks;
import app.receiver.ScreenReceiver;
import app.receiver.Sender;
import app.remotecontrol.RemoteControlScreen;
import app.remotecontrol.ScreenView;
import app.tasks.RemoteControlTask;
import sound.SoundPacketHandler;
import sound.SoundTransferClient;
import worker.PausableThread;
import worker.RenderingTimer;
import worker.TextureRefreshWorker;

public class RemoteController extends BaseController implements ComponentProvider, ScreenCallbacks {

  private static FileLogger.TagLogger log3 = FileLogger.createTagLogger("RCController");
  private static RemoteController instance = null;
  private ScreenView session;

  /**
   * Reuses the shared controller when one exists, so a new screen replaces the session and
   * activity on the same instance; waitForSession returns once this has set the session.
   */
  public static RemoteController attachSession(long sessionId, AppCompatActivity activityProxy, RemoteControlScreen session) {
    if (instance == null) {
      instance = new RemoteController();
    }
    instance.attachActivity(activityProxy);
    instance.session = session;
    return instance;
  }

  /**
   * With createNew true the shared instance is replaced and every old field is dropped; with false
   * it is returned as is and may still be null.
   */
  public static synchronized RemoteController getOrCreate(boolean createNew) {
    if (createNew) {
      instance = new RemoteController();
    }
    return instance;
  }

  private RemoteController() {
    super(null);
  }

  /**
   * Set false by switchMonitor and true again later; only the change to true wakes the texture
   * worker.
   */
  private boolean remoteScreenInited;
  private boolean frameBufferInitialized;
  private boolean renderingNeeded = false;
  /**
   * Zero means not measured yet; hideTopToolBar measures it once and keeps the first non-zero
   * height.
   */
  private int topToolBarHeight = 0;
  /**
   * Answer that isSessionAlive gives instead of the session's online state until pauseUntil has
   * passed.
   */
  private boolean pauseOverride = false;
  private long pauseUntil = 0;
  private long shortDelay = 200;
  private long lastRefreshTime = 0;
  private long lastRenderTime = 0;
  /**
   * Running frame-time estimate in milliseconds, changed only by updateAverageFrameTime.
   */
  private long averageFrameTime = 333;
  private long targetFrameTime = 333;
  private long lastFrameTime = 0;
  private long lastTickTime = 0;
  private long frameDelayMs = 150;
  private long lastTouchTime = 0;
  private long lastEventTime = 0;
  private boolean toolbarShown = false;
  private boolean fitToScreen = false;
  private RcSettingsFragment targetScreen;
  /**
   * True while the mouse sits over the top toolbar band; in that state showTopToolBar does nothing
   * and hideTopToolBar leaves the toolbar up.
   */
  private boolean focusRelayed = false;
  private boolean renderingSuspended = false;
  public final RemoteScreenImpl screenHandler = new RemoteScreenImpl(this);
  private com.mivilin.ignition.android.rc.ui.ScreenView screenSurface;
  private SenderBase inputHandler = new ScreenReceiver(this);
  public KeyboardManager keyboard = new KeyboardManager(this);
  private MouseController relayer = new MouseController(this);
  private SoundPacketHandler zoomState = new SoundTransferClient();

  public void onPingTimeout(long timeoutms) {

  }

  public void onSyncTimeout(long timeoutms) {

  }

  public void onRefreshTimeout(long timeoutms) {

  }


  /**
   * Busy-waits on the calling thread, checking every 100 ms until attachSession sets a session; an
   * interrupt is swallowed and the loop goes on. It never returns if the session is expected from
   * the same thread.
   */
  public void waitForSession() {
    while (null == session) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  public RemoteScreenKeyHandler getConnectedActivity() {
    if (session == null) {
      return null;
    }
    return session.getInputHandler();
  }

  public KeyboardManager getKeyboardHandler() {
    return keyboard;
  }

  public ScreenView getSession() {
    return session;
  }

  public RcSettingsFragment getTargetScreen() {
    return targetScreen;
  }

  public ScreenCallbacks getCallbacks() {
    return this;
  }

  public boolean isRenderingNeeded() {
    return renderingNeeded;
  }

  public SoundPacketHandler getZoomState() {
    return zoomState;
  }

  public SenderBase getInputHandler() {
    return inputHandler;
  }

  /**
   * Only with a session attached does this send the two commands, 232 and then 302.
   */
  public void clearTextureCache() {
    if (session != null) {
      RemoteControlFlows.Companion.sendCommand232();
      RemoteControlFlows.Companion.sendCommand302();
    }
  }

  public synchronized void releaseWorkers() {
    RemoteControlFlows.Companion.sendCommand203();
  }

  /**
   * On success it also sets renderingNeeded, which wakes the rendering timer.
   */
  public boolean initTextures() {
    log3.trace("initTextures() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    if (screenSurface != null) {
      screenSurface.initTextures();
      setRenderingNeeded(true);
      screenSurface.showMessage("Textures are inited.");
      return true;
    }
    return false;
  }

  public boolean isFrameBufferReady() {
    synchronized (this) {
      return frameBufferInitialized;
    }
  }

  public boolean isFitToScreen() {
    return fitToScreen;
  }

  public boolean isToolbarShown() {
    return toolbarShown;
  }

  public boolean isSessionReady() {
    return session != null && session.isReady();
  }

  public boolean isRemoteScreenInited() {
    return remoteScreenInited;
  }

  @Override
  public MouseController getSettings() {
    return relayer;
  }

  /**
   * Checks run in this order: soft keyboard not allowed, session paused, hard keyboard attached;
   * each one blocks input before the liveness check. The paused and alive checks read session
   * directly, so a session must be attached.
   */
  public boolean isInputAllowed() {
    if (!AbstractKeyboardManager.isSoftKeyboardAllowed()) {
      return false;
    }

    if (isSessionPaused()) {
      return false;
    }

    if (AbstractKeyboardManager.isHardKeyboardAttached()) {
      return false;
    }

    return isSessionAlive();
  }

  /**
   * Records the crash in preferences and lowers the stored resolution to "800x600" before
   * disconnecting, so the next connection starts with a smaller frame.
   */
  @Override
  public void onOutOfMemory() {
    MainController.getSettings().reportErrorMessage(497, null, FileLogger.ZONE_S, false);
    MainController.getInstance().setPreference("previous_rc_outofmem_crash", Boolean.TRUE);
    MainController.getInstance().setPreference("Resolution", "800x600");
    disconnect();
  }

  public boolean isSessionPaused() {
    return session.isPaused();
  }

  @Override
  public void onPause(boolean pauseState) {
    log3.debug(" onPause() " + pauseState, FileLogger.ZONE_S);
  }

  /**
   * Within one second after setPaused this returns the forced value; after that it asks the
   * session whether it is online.
   */
  public boolean isSessionAlive() {
    if (pauseUntil > System.currentTimeMillis()) {
      return pauseOverride;
    } else {
      return session.isOnline();
    }
  }

  @Override
  public NativeScreen getScreen() {
    return screenHandler;
  }

  /**
   * Null-safe form of the online check: false without a session.
   */
  public boolean isSessionOnline() {
    return session != null ? session.isOnline() : false;
  }

  @Override
  public com.mivilin.ignition.android.rc.ui.ScreenView getController() {
    return screenSurface;
  }

  /**
   * Flips the session's fit-zoom flag only when the requested zoom crosses the fit scale. With fit
   * scale 1.0: zoom 1.5 while at fit turns fit off and selects the button; zoom 0.8 while not at
   * fit turns fit on and deselects it. Nothing changes if the zoom button is not found.
   */
  public void applyZoom(float requestedZoom) {
    if (session != null && session.getRenderSurface() != null && session.getRenderSurface().getScreenRenderer() != null) {
      session.syncZoomSlider();
      boolean isMinimum = session.isFitZoom();
      if (requestedZoom >= session.getRenderSurface().getScreenRenderer().getFitScale() && isMinimum ||
              requestedZoom < session.getRenderSurface().getScreenRenderer().getFitScale() && !isMinimum) {
        ImageButton b = (ImageButton) getAppCompatActivity().findViewById(R.id.imgBtnZoom);
        if (b != null) {
          session.setFitZoom(!isMinimum);
          if (!isMinimum) {
            b.setSelected(false);
          } else {
            b.setSelected(true);
          }
        }
      }
    }
  }

  public void hideTopToolBar() {
    if (session != null) {
      if (topToolBarHeight == 0) {
        View topToolbar = getAppCompatActivity().findViewById(R.id.topToolBar);
        if (topToolbar != null) {
          topToolBarHeight = topToolbar.getHeight();
        }
      }
      // hide only when the mouse is outside of the top toolbar
      com.mivilin.ignition.android.rc.ui.ScreenView screen = getController();
      if (screen != null) {
        // With a toolbar 48 px high, a mouse at local y 30 keeps the toolbar while online and
        // marks focusRelayed.
        if ((screen.getMouseLocalY() < topToolBarHeight) && isSessionOnline()) {
          focusRelayed = true;
          return;
        }
      }
      focusRelayed = false;

      // The toolbar state is changed on the activity's thread because it touches views.
      runOnActivity(new Runnable() {
        @Override
        public void run() {
          session.setTopToolBarState(0);
        }
      });
    }
  }

  public void showTopToolBar() {
    if (session != null) {
      if (!focusRelayed) {
        runOnActivity(new Runnable() {
          @Override
          public void run() {
            session.setTopToolBarState(1);
          }
        });
      }
    }
  }

  /**
   * Arms the rendering timer and also wakes the texture worker, so both a delayed render and a
   * texture refresh follow.
   */
  public void scheduleRefresh(long delayMs) {
    RenderingTimer.getInstance().scheduleAfter(delayMs);
    refreshViewport();
  }

  public synchronized void refreshViewport() {
    log3.trace("refreshViewportNotifyTextureRefreshWorker() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    TextureRefreshWorker current = TextureRefreshWorker.getInstance(false);
    // The worker is only woken here, never created; it is started in startRendering, and it is
    // woken only once the session reports ready.
    if (current != null && current.isAlive()) {
      if (isSessionReady()) {
        current.wake();
      }
    }
  }

  public void initScreenSurface() {
    log3.trace("iniScreenSurface() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    focusRelayed = false;
    if (screenSurface != null) {
      screenSurface.pause();
    } else {
      log3.warning("Surface is null!", FileLogger.ZONE_S + FileLogger.ZONE_W);
    }
  }

  /**
   * The crash flag is set for as long as a surface is registered and cleared in
   * unregisterScreenSurface.
   */
  public void registerScreenSurface(com.mivilin.ignition.android.rc.ui.ScreenView surface) {
    setCrashFlag();
    log3.debug("Screen surface registered. (RCScreen start-stop)", FileLogger.ZONE_S + FileLogger.ZONE_W);
    this.screenSurface = surface;
  }

  public void setRenderMode(int renderMode) {
    if (session != null) {
      session.cancelNotification(renderMode);
    }
  }

  public void requestSurfaceRender(String initiatedFromWhere) {
    log3.trace("requestSurfaceRender() (RCScreen 40)", FileLogger.ZONE_S + FileLogger.ZONE_W);
    if (screenSurface != null) {
      // Clears renderingNeeded before asking the surface, so a later setRenderingNeeded(true) is
      // needed to wake the timer again.
      setRenderingNeeded(false);
      screenSurface.showMessage("RCController.requestSurfaceRender from " + initiatedFromWhere);
    } else {
      log3.error("ScreenSurface is null! (RCScreen 40)", FileLogger.ZONE_S + FileLogger.ZONE_W);
    }
  }

  /**
   * Skipped while the session is already finishing, so the summary is sent and the screen finished
   * only once; result 1001 tells this exit apart from disconnect's 1000.
   */
  public synchronized void returnToComputerList() {
    log3.debug("Return to computer list.", FileLogger.ZONE_Q);
    if (session != null && !session.isFinishing()) {
      session.sendSessionSummary();
      session.finishWithResult(1001);
    }
  }

  public void exitWithResult(int result) {
    // Read before returnToComputerList starts finishing the session, so the error code is reported
    // only when this call is the one that ends a live session.
    boolean showScreenshotDialog = session != null && !session.isFinishing();
    returnToComputerList();
    if (showScreenshotDialog) {
      MainController.getSettings().reportErrorCode(result);
    }
  }

  /**
   * Blocks the calling thread, checking every 50 ms until a surface is registered, then resets the
   * scale on the UI thread. The null check is repeated there because the surface can be
   * unregistered in between.
   */
  public void fitScreenWhenReady() {
    log3.trace("MMM scaleFitToScreen() Wait for surface...", 0);
    while (null == getController()) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
    log3.debug("MMM ...has surface.", 0);

    runOnActivity(new Runnable() {
      @Override
      public void run() {
        if (getController() != null) {
          log3.debug("MMM Calling surface's scaleFitToScreen.", 0);
          getController().resetScale();
        }
      }
    });
  }

  public void setFrameBufferInitialized(boolean initialized) {
    log3.trace("setFrameBufferInitialized:" + initialized, FileLogger.ZONE_S + FileLogger.ZONE_W);
    synchronized (this) {
      frameBufferInitialized = initialized;
    }
  }

  public void requestRemoteSync() {
    if (getConnectedActivity() != null) {
      getConnectedActivity().reset();
    } else {
      log3.trace("Connected Activity is null", FileLogger.ZONE_P);
    }
  }

  public void setFitToScreen(boolean fitToScreen) {
    this.fitToScreen = fitToScreen;
  }

  public void setToolbarShown(boolean toolbarShown) {
    this.toolbarShown = toolbarShown;
  }

  public synchronized void setRemoteScreenInited(boolean remoteScreenInited) {
    log3.trace("setRemoteScreenInitedNotifyTextureRefreshWorker(" + remoteScreenInited + ") (RCScreen start-stop)", FileLogger.ZONE_S + FileLogger.ZONE_W);
    this.remoteScreenInited = remoteScreenInited;
    if (remoteScreenInited) {
      PausableThread current = TextureRefreshWorker.getInstance(false);
      if (current != null) {
        current.wake();
      }
    }
  }

  /**
   * Only a change to true wakes the rendering timer; false just clears the flag.
   */
  public void setRenderingNeeded(boolean renderingNeeded) {
    log3.trace("setRenderingNeededNotifyRenderingTimer(" + renderingNeeded + ") (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    this.renderingNeeded = renderingNeeded;

    if (true == renderingNeeded) {
      RenderingTimer.getInstance().wake();
    }
  }

  /**
   * Weighted average that keeps two thirds of the old value. From 333 with a 30 ms frame: (333*2 +
   * 30) / 3 = 232, with integer division truncating.
   */
  public synchronized void updateAverageFrameTime(long frameTime) {
    averageFrameTime = (averageFrameTime * 2 + frameTime) / 3;
  }

  /**
   * Forces isSessionAlive to return the given value for the next 1000 ms.
   */
  public void setPaused(boolean paused) {
    pauseOverride = paused;
    pauseUntil = System.currentTimeMillis() + 1 * 1000;
  }

  /**
   * With AlwaysUse on, LeaveBehavior picks the action: 0 turns AlwaysUse off and returns to the
   * list, 1 returns to the list, 2 disconnects, and any other value does nothing. With AlwaysUse
   * off it always returns to the list.
   */
  public void handleLeaveBehavior() {
    Boolean alwaysUse = (Boolean) MainController.getInstance().getPreference("AlwaysUse");
    if (alwaysUse) {
      int selectedItem = (Integer) MainController.getInstance().getPreference("LeaveBehavior");
      switch (selectedItem) {
        case 0:
          MainController.getInstance().setPreference("AlwaysUse", Boolean.FALSE);
          returnToComputerList();
          break;
        case 1:
          returnToComputerList();
          break;
        case 2:
          disconnect();
          break;
      }
    } else {
      returnToComputerList();
    }
  }

  public void setTargetScreen(RcSettingsFragment targetScreen) {
    this.targetScreen = targetScreen;
  }

  public void endSessionAndReconnect() {
    log3.trace("endSessionAndReconnect called...", FileLogger.ZONE_Q);
    if (session == null) {
      return;
    }
    final SiteConnectionController siteCtx = MainController.getInstance().getConnectionController(false);

    if (siteCtx != null) {
      final RemoteControlTask currentTask = siteCtx.getCurrentTask();
      // Waits four seconds on the calling thread before reconnecting.
      try {
        Thread.sleep(4000, 0);
      } catch (InterruptedException e) {
      }
      // connect to the same host
      siteCtx.connectToHostById(currentTask.getHostId(), 1, true, currentTask.getFragmentTag()).longValue();
    }
  }

  /**
   * Stops the texture worker, sound playback and rendering timer, then logs how many allocations
   * are still counted.
   */
  public void releaseResources() {
    TextureRefreshWorker.stopInstance();
    Playback.shutdown();
    RenderingTimer.stopInstance();
    int allocated = MiscUtil.getAllocatedCount();
    log3.debug("Malloc count on end: " + allocated, FileLogger.ZONE_S);
  }

  public void disconnect() {
    if (session != null) {
      session.sendSessionSummary();
      session.finishWithResult(1000);
    }
  }

  /**
   * Only marks rendering suspended and stops the timer and texture worker when a surface is
   * registered; without one nothing is stopped.
   */
  public void stopRendering() {
    log3.trace("stopRenderingNotifyScreenSurfaceAndClearWorkers() (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
    if (screenSurface != null) {
      renderingSuspended = true;
      screenSurface.refresh();
      RenderingTimer.stopInstance();
      TextureRefreshWorker.stopInstance();

    } else {
      log3.warning("Surface is null! (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
    }
  }

  public void startRendering() {
    log3.trace("startRenderingNotifyScreenSurface() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    if (screenSurface != null) {
      renderingSuspended = false;
      screenSurface.clearCursor();
      RenderingTimer.startInstance2();
      // The receiver thread and the UI thread both start rendering; under the class lock that
      // getInstance takes, only one of them starts a new worker.
      synchronized (TextureRefreshWorker.class) {
        TextureRefreshWorker worker = TextureRefreshWorker.getInstance(true);
        if (worker.getState() == Thread.State.NEW) {
          worker.start();
        }
      }
      // The mouse thread starts with the frame buffer as well, not only once the GL model has
      // made its textures: touch and mouse input reach the host before the first frame is drawn.
      if (getScreen() != null && getSettings() != null) {
        getSettings().start(getScreen().getWidth(), getScreen().getHeight());
      }
    } else {
      log3.warning("Surface is null! (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
    }
  }

  public boolean isRenderingSuspended() {
    return renderingSuspended;
  }

  /**
   * Resuming is a full start: the timer is restarted and a texture worker is made if none is
   * running.
   */
  public void resumeRendering() {
    startRendering();
  }

  /** The view of the remote screen, which scrolls and zooms; null without a surface. */
  public ScreenModel getViewport() {
    if (screenSurface != null && screenSurface.getScreenRenderer() != null) {
      return screenSurface.getScreenRenderer().getModel();
    }
    return null;
  }

  /**
   * The host changed an on-the-fly item (key lock, screen blank, console lock): the open RC
   * settings show its new state.
   */
  public void setLockState(final String name, final boolean active) {
    // Copied to a local so that a clearTargetScreen between this check and the UI-thread task
    // cannot null the fragment that the task uses.
    final RcSettingsFragment settings = targetScreen;
    if (settings != null && settings.getActivity() != null) {
      settings.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Preference p = settings.findPreference(name);
          // Items that are not switch preferences, or names not found, are ignored.
          if (p instanceof SwitchPreference) {
            ((SwitchPreference) p).setChecked(active);
          }
        }
      });
    }
  }

  /**
   * Requires an attached session, which is used directly.
   */
  public void suspend() {
    session.suspendSession();
  }

  /**
   * Moves by offset through the monitor names, wrapping within indices 0 to length - 2. With 3
   * names: index 1 + 1 = 2 reaches length - 1 and wraps to 0; index 0 - 1 = -1 wraps to 1. Nothing
   * happens with fewer than two names.
   */
  public void switchMonitor(int offset) {
    String[] names = getScreen().listNames();
    if (names != null && names.length > 1) {
      int monitorOffset = getScreen().getOffset();
      monitorOffset += offset;
      if (monitorOffset >= names.length - 1) {
        monitorOffset = 0;
      } else if (monitorOffset < 0) {
        monitorOffset = names.length - 2;
      }
      log3.info("switching to monitor no. " + monitorOffset, FileLogger.ZONE_S + FileLogger.ZONE_X);
      setPreference("Monitor", names[monitorOffset]);
      // Marks the remote screen as not inited before the request goes out; the texture worker is
      // woken again only when it is set back to true.
      setRemoteScreenInited(false);
      final long timestamp = getScreen().getTimestamp(monitorOffset);
      // The send runs on the connection's thread, with the timestamp read beforehand for the
      // chosen index.
      Sender.postToConnection(new Runnable() {
        @Override
        public void run() {
          Sender.sendUserId(timestamp, true);
        }
      });
    }
  }

  /**
   * Returns 0 with no context, with no toolbar view, or before the view has been laid out.
   */
  public int getBottomToolBarHeight() {
    if (context != null) {
      View toolBar = getAppCompatActivity().findViewById(R.id.bottomToolBar);
      if (toolBar != null) {
        return toolBar.getHeight();
      }
    }
    return 0;
  }

  public static int getJediSensitivity() {
    // Defaults to 5 when the preference is not set.
    int sensitivity = (Integer) MainController.getInstance().getPreferenceOr("JediSensitivity", 5);
    log3.trace("getJediSensitivity(" + sensitivity + ")", FileLogger.VERBOSE);
    return sensitivity;
  }

  public static boolean isJediSupported() {
    return true;
  }

  public static boolean isJediModeEnabled() {
    return isJediSupported() && (Boolean) MainController.getInstance().getPreferenceOr("JediMode", Boolean.FALSE);
  }

  public static void setJediSensitivity(int sensitivity) {
    log3.trace("setJediSensitivity(" + sensitivity + ")", FileLogger.VERBOSE);
    MainController.getInstance().setPreference("JediSensitivity", sensitivity);
    // Sends a tracking event through the local broadcast; the value extra is always the string
    // "true" and does not hold the sensitivity.
    Intent trackingIntent = new Intent("lmi_track_action_aaab");
    trackingIntent.putExtra("label", LMITrackHelper.PROP_RC_MOTION_SENSOR_SENSITIVITY_CHANGE);
    trackingIntent.putExtra("value", "" + true);
    LocalBroadcast.getInstance(MainController.getInstance().getContext()).sendBroadcast(trackingIntent);
  }

  public synchronized void exitFromRC() {
    log3.trace("exitFromRC() called...", FileLogger.ZONE_Q);
    if (session == null) {
      return;
    }
    // The mouse controller is stopped and dropped, so from then on getSettings returns null and
    // startRendering skips starting it.
    if (relayer != null) {
      relayer.stop();
      relayer = null;
    }
    stopRendering();
    // Stopped here as well because stopRendering stops nothing when no surface is registered.
    RenderingTimer.stopInstance();
    TextureRefreshWorker.stopInstance();
    zoomState.stop();
    MainController.getInstance().resetState();
    log3.trace("stopRC ended...", FileLogger.ZONE_Q);
  }

  public void unregisterScreenSurface() {
    clearCrashFlag();
    log3.debug(" - screen surface unregistered", FileLogger.ZONE_S + FileLogger.ZONE_W);
    this.screenSurface = null;
  }

  /**
   * Null when no session or no input handler is available.
   */
  public com.mivilin.ignition.android.ui.component.RemoteScreenRelayer getRemoteScreenRelayer() {
    return getConnectedActivity() != null ? getConnectedActivity().getRelayer() : null;
  }

  public void clearTargetScreen() {
    targetScreen = null;
  }
}

/*
 * Runs remote-control UI tasks sent as Android messages: each message code calls one action on the
 * shared controller's session screen, its keyboard manager or the activity. A message is dropped
 * when no session is attached. Keyboard messages that carry a View fall back to the activity's
 * focused view when none is given. Any exception is logged with the message code and sent to the
 * crash reporter instead of reaching the looper.
 */
package app.flow;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

import app.crash.CrashReporter;
import app.dialog.PrivacyDialogFragment;
import app.events.DialogMessage;
import input.AbstractKeyboardManager;
import app.remotecontrol.RemoteControlScreen;

public class TaskHandler extends Handler {

  private static FileLogger.TagLogger log = FileLogger.createTagLogger("RCTaskHandler");

  @Override
  public void handleMessage(Message msg) {
    try {
      // Passing false returns the existing controller and never replaces it, so the session's
      // state is kept.
      RemoteController ctrl = RemoteController.getOrCreate(false);
      RemoteControlScreen screen = (RemoteControlScreen) ctrl.getSession();
      if (screen == null) {
        return;
      }
      Activity activity = (RCActivityProxy) screen.getActivityRef();
      switch (msg.what) {
        case 203:
          ctrl.initScreenSurface();
          break;
        case 209:
          screen.leaveScreen();
          break;
        case 206:
          screen.showFragment(((DialogMessage) msg.obj));
          break;
        case 207:
          screen.setOrientation((Integer) msg.obj);
          break;
        case 231:
          screen.onSoftKeyboardHidden();
          break;
        case 333:
          screen.setRenderPaused(false);
          break;
        case 334:
          screen.setRenderPaused(true);
          break;
        case 261:
          screen.showTopToolBar();
          break;
        case 224:
          log.debug("TASK_HANDLE_ON_RESUME_BY_KEYBOARD_MANAGER", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          // Both null and a View are accepted here; any other object is only logged.
          if (msg.obj == null || msg.obj instanceof View) {
            // only set the current view override for the keyboardhandler
            View view = (View) msg.obj;
            ctrl.keyboard.onResume3(view, screen.getActivityRef());
          } else {
            log.error("Can't handle onConfigChange without a valid view! - in some cases null is allowed.", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          }
          break;
        case 306:
          log.debug("TASK_HANDLE_MISC_OUTCHECK", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          ctrl.keyboard.handleTask(306, activity);
          break;
        case 307:
          log.debug("TASK_HANDLE_MISC_INCHECK", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          ctrl.keyboard.handleTask(307, activity);
          break;
        case 302:
          log.debug("TASK_SHOW_SOFTKEYBOARD_IF_NEEDED", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          // Resumes the keyboard on whatever view has focus, which may be null.
          if (AbstractKeyboardManager.isSoftKeyboardAllowed()) {
            View view = activity.getCurrentFocus();
            ctrl.keyboard.onResume3(view, activity);
          }
          break;
        case 303:
          log.debug("TASK_SHOW_SOFTKEYBOARD", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          // With no View in the message, the focused view is used and written back into msg.obj;
          // an error is logged only if there is still none.
          if (msg.obj == null || !(msg.obj instanceof View)) {
            msg.obj = activity.getCurrentFocus();
          }
          if (msg.obj != null) {
            View view = (View) msg.obj;
            ctrl.keyboard.showSoftwareKeyboard2(view);
          } else {
            log.error("Can't show softKeyboard without a valid view!", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          }
          break;
        case 308:
          log.debug("TASK_HIDE_SOFTKEYBOARD", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          if (msg.obj == null || !(msg.obj instanceof View)) {
            msg.obj = activity.getCurrentFocus();
          }
          if (msg.obj != null) {
            View view = (View) msg.obj;
            ctrl.keyboard.hideSoftKeyboard(view);
          } else {
            log.error("Can't show softKeyboard without a valid view!", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          }
          break;
        case 301:
          log.debug("TASK_HANDLE_SOFTKEYBOARD_HIDDEN_BY_USER", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          // Handled only when the soft keyboard is allowed and either the keyboard manager still
          // holds a pending hidden state, which this check consumes, or the screen is online.
          if (AbstractKeyboardManager.isSoftKeyboardAllowed() && (ctrl.keyboard.consumeSoftKeyboardHidden() || screen.isOnline())) {
            screen.onSoftKeyboardHidden();
          }
          break;
        case 309:
          FragmentManager fm = screen.getFragmentManagerRef();
          // The dialog is found by tag and shown only if it is not added yet, so repeated messages
          // do not stack copies of it.
          DialogFragment privacyFragment = (DialogFragment) fm.findFragmentByTag("DialogFragmentPrivacyStart");
          if (privacyFragment == null) {
            privacyFragment = new PrivacyDialogFragment();
          }
          if (!privacyFragment.isAdded()) {
            privacyFragment.show(fm, "DialogFragmentPrivacyStart");
          }
          break;
        case 305:
          log.debug("TASK_HANDLE_ON_SCREEN_CHANGED_BY_KEYBOARD_MANAGER", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          if (msg.obj == null || msg.obj instanceof View) {
            // in some cases view is allowed be null
            View view = (View) msg.obj;
            ctrl.keyboard.bindView(activity, view);
          } else {
            log.error("Can't handle onScreenChanged without a valid view! - in some cases null is allowed.", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          }
          break;
        case 232:
          log.debug("TASK_GIVE_FOCUS_TO_RELAYER", FileLogger.ZONE_Y + FileLogger.ZONE_S);
          // Focus goes to the relayer only when the user has hidden the soft keyboard or it is not
          // allowed. If the request fails, the same command number is sent again, so it is retried
          // until it succeeds.
          if (ctrl.keyboard.isSoftKeyboardHiddenByUser() || !AbstractKeyboardManager.isSoftKeyboardAllowed()) {
            if (!screen.inputHandler.relayer.requestFocus()) {
              log.error("inputConnectionRelayer.requestFocus() was unsuccessfull, trying again", FileLogger.ZONE_Y + FileLogger.ZONE_S);
              RemoteControlFlows.Companion.sendCommand232();
            } else {
              ctrl.keyboard.focusCurrentField();
            }
          }
          break;
        case 215:
          TextView debugTextView = (TextView) activity.findViewById(R.id.perfCounterView);
          // Holds three groups of count, total time and average time: draw at indices 0 to 2,
          // screen-data preparation at 3 to 5 and delta processing at 6 to 8. An array shorter
          // than nine entries throws and ends in the catch below.
          long[] stat = (long[]) msg.obj;
          if (debugTextView != null) {
            debugTextView
                    .setText(
                            "allTimeSpentInDraw(msec): " + stat[1] + "\n" +
                                    "drawCnt: " + stat[0] + "\n" +
                                    "avgDrawTime(msec): " + stat[2] + "\n" +
                                    "\n" +
                                    "allTimeSpentInPrepareScreenData(msec): " + stat[4] + "\n" +
                                    "PrepareScreenDataCnt: " + stat[3] + "\n" +
                                    "avgPrepareScreenDataTime(msec): " + stat[5] + "\n" +
                                    "\n" +
                                    "allTimeSpentInScrDeltaProcess(msec): " + stat[7] + "\n" +
                                    "ScrDeltaProcessCnt: " + stat[6] + "\n" +
                                    "avgScrDeltaProcessTime(msec): " + stat[8]
                    );
          }
          break;
        default:
          // Unknown codes are logged and otherwise ignored.
          log.error("Unknown message received: " + msg.what, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
          return;
      }
    } catch (Exception e) {
      log.errorWithThrowable("Cannot handle task: " + msg.what, e, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
      CrashReporter.reportCrash(e);
    }
  }
}

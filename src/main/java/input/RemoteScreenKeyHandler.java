/*
 * Routes the remote-control screen's Android key, text and motion events. Some go to the remote
 * host through Sender; others go on to the RemoteScreenRelayer, the activity or the settings
 * screen. Modifier state lives in the activity's Shift, Alt, Ctrl, Cmd and Win toggle buttons:
 * hardware modifier keys set these toggles in dispatchKeyEventFromRelayer, and buildModifierState
 * and getMetaState turn them into the flag bits that go with each key. Committed text goes through
 * commitText. Key events go through dispatchKeyEvent, which hands them to onKeyDown and onKeyUp or
 * to the relayer. Scroll motion, Alt+Up/Down and trackball motion become wheel or arrow input on
 * the host.
 */
package input;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.cursor.MouseController;
import app.flow.RemoteController;
import app.flow.RemoteControlFlows;
import app.receiver.Sender;
import app.remotecontrol.RemoteControlScreen;
import app.tasks.RemoteControlTask;
import com.mivilin.ignition.android.rc.ui.NativeScreen;
import com.mivilin.ignition.android.rc.ui.ScreenSurfaceView;
import com.mivilin.ignition.android.rc.ui.ScreenView;
import com.mivilin.ignition.android.ui.component.RemoteScreenRelayer;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides how key and motion events of the remote screen are handled.
 * Some are sent to the remote host, others are forwarded to the RemoteScreenRelayer.
 */
public class RemoteScreenKeyHandler {

    /**
     * Bit flags for the modifier state sent with each key. The static block assigns them, and
     * BASE_FLAGS is part of every state that buildModifierState builds.
     */
    private static int BASE_FLAGS;
    private static int ALT_FLAG;
    private static int SHIFT_FLAG;
    private static int META_FLAG;
    private static int CTRL_FLAG;
    /**
     * The static logger is shared by all instances. This class only writes errors to it, from
     * commitText and modifiersMatch.
     */
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("RemoteScreenKeyHandler");

    /**
     * Counts trackball events so that onTrackballEvent acts only on every third one.
     */
    private int trackballCount = 0;
    /**
     * Set by the first non-repeated BACK down that does not come from a mouse or touchpad. The
     * matching BACK up clears it and refreshes the overlay; a pointer-sourced BACK also clears it.
     */
    private boolean modifierHeld = false;
    /**
     * Android key codes currently held down, as reported to dispatchKeyEventFromRelayer. Being a
     * set, auto-repeated downs add no duplicates. This lets a left/right modifier pair stay active
     * while either key is held.
     */
    private Set<Integer> pressedKeys = new HashSet<Integer>();

    private Activity activity;
    private RemoteControlScreen controller;
    public final RemoteScreenRelayer relayer;

    /**
     * Set once commitText meets a character that has no usable key mapping; isInputPending exposes
     * it.
     */
    private boolean inputPending;

    static {
        // The flags are distinct bits, so they combine with OR. For example, Shift plus Ctrl gives
        // 256 | 32 | 64 = 352.
        BASE_FLAGS = 256;
        CTRL_FLAG = 64;
        ALT_FLAG = 128;
        META_FLAG = 16;
        SHIFT_FLAG = 32;
    }

    /**
     * A copy of the latest generic motion event, taken by dispatchGenericMotionEvent. The
     * BACK-as-right-click path uses it to update the touch position before clicking.
     */
    private MotionEvent lastMotionEvent = null;
    /**
     * Time in milliseconds of the last scroll that sendAxisMove sent. It starts at 0, so the first
     * scroll always passes the throttle.
     */
    private long lastAxisTime = 0;

    public RemoteScreenKeyHandler(Activity activity, RemoteControlScreen controller, RemoteScreenRelayer relayer) {
        this.activity = activity;
        this.controller = controller;
        this.relayer = relayer;
        this.inputPending = false;
    }

    /**
     * Returns true when any flag bit in modifiers has its toggle checked. The Meta bit matches
     * either the Cmd or the Win toggle. If a toggle view is missing, the cast result is null, the
     * NullPointerException is logged, and the method answers false.
     */
    private boolean modifiersMatch(int modifiers) {
        boolean result = false;
        try {
            // The masks are the flag bits buildModifierState sets (they were the VK codes 0x10,
            // 0x5B, 0x11, 0x12, so only the first term could match, on the Meta bit).
            result = (
                    ((modifiers & SHIFT_FLAG) == SHIFT_FLAG
                            && ((ToggleButton) activity.findViewById(R.id.tbtnKeyShift)).isChecked())
                            || ((modifiers & META_FLAG) == META_FLAG
                            && ((ToggleButton) activity.findViewById(R.id.tbtnCmd)).isChecked())
                            || ((modifiers & META_FLAG) == META_FLAG
                            && ((ToggleButton) activity.findViewById(R.id.tbtnWin)).isChecked()) ||
                            ((modifiers & CTRL_FLAG) == CTRL_FLAG
                                    && ((ToggleButton) activity.findViewById(R.id.tbtnKeyCtrl)).isChecked())
                            || ((modifiers & ALT_FLAG) == ALT_FLAG
                            && ((ToggleButton) activity.findViewById(R.id.tbtnKeyAlt)).isChecked())
            );
        } catch (NullPointerException e) {
            log.error(e.toString(), FileLogger.ZONE_X);
        }
        return result;
    }

    /**
     * Returns false only when Alt is held and keycode is one of the four arrows. onKeyDown and
     * onKeyUp use this to leave Alt+arrow out of normal key sending, and onKeyUp turns it into a
     * scroll instead.
     */
    private static boolean isNotArrowWithAlt(boolean isAltPressed, int keyCode) {
        // 38, 40, 37, 39: up, down, left and right arrow key codes of the remote host
        return !isAltPressed || (38 != keyCode && 40 != keyCode && 37 != keyCode && 39 != keyCode);
    }

    /**
     * Starts from BASE_FLAGS and ORs in one bit per checked toggle. Cmd and Win both map to
     * META_FLAG. For example, Alt and Ctrl checked give 256 | 128 | 64 = 448.
     */
    private int buildModifierState() {
        int modifiers = BASE_FLAGS;
        if (isShiftChecked()) {
            modifiers |= SHIFT_FLAG;
        }
        if (((ToggleButton) activity.findViewById(R.id.tbtnKeyAlt)).isChecked()) {
            modifiers |= ALT_FLAG;
        }
        if (((ToggleButton) activity.findViewById(R.id.tbtnKeyCtrl)).isChecked()) {
            modifiers |= CTRL_FLAG;
        }
        if (((ToggleButton) activity.findViewById(R.id.tbtnCmd)).isChecked() || ((ToggleButton) activity.findViewById(R.id.tbtnWin)).isChecked()) {
            modifiers |= META_FLAG;
        }
        return modifiers;
    }

    /**
     * @param unicodeChar unicode code for a character.
     * @return keycode for character, please notice we assume Android unicode encoding is the same as keycode.
     */
    private int toKeyCode(char unicodeChar) {
        return unicodeChar;
    }

    /**
     * Like every toggle reader here, this assumes the activity's layout contains the button. A
     * missing view ends in a NullPointerException at isChecked.
     */
    private boolean isAltChecked() {
        return ((ToggleButton) activity.findViewById(R.id.tbtnKeyAlt)).isChecked();
    }

    /**
     * Intentionally empty; the dispatch methods call it with a prefix naming the entry point.
     */
    private void logKeyEvent(String prefix, KeyEvent keyEvent) {
    }

    private boolean isShiftChecked() {
        return ((ToggleButton) activity.findViewById(R.id.tbtnKeyShift)).isChecked();
    }

    private void logMotionEvent(String prefix, MotionEvent motionEvent) {
    }

    /**
     * Sends each character of committed text to the host as key events. Nothing is sent without a
     * current connection task and an active screen. A character with a KeyMapper mapping is typed
     * with the mapping's key code, wrapped in extra modifier presses where needed. Otherwise the
     * raw character is sent, and only when the task reports the feature as supported.
     */
    public void commitText(CharSequence text, int newCursorPosition) {
        SiteConnectionController connController = MainController.getInstance().getConnectionController(false);
        RemoteControlTask task = null;
        if (null != connController) {
            task = connController.getCurrentTask();
        }
        if (task == null) {
            log.error("commitText - no active RC task", FileLogger.ZONE_X);
            return;
        }

        if (text == null) {
            log.error("commitText - text is null", FileLogger.ZONE_X);
            return;
        }
        if (!controller.isActive()) {
            return;
        }
        // Both task flags are read once before the loop, so every character of the text is handled
        // the same way.
        final boolean isRemoteFeaturePack = task.isFeatureSupported();
        final boolean isRemoteHostMac = task.isHostMac();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // An uppercase character, or a checked Shift toggle, counts as shifted. With the
            // toggle on, 'a' is raised to 'A' before lookup.
            final boolean shiftPressed = Character.isUpperCase(character) || isShiftChecked();
            if (Character.isUpperCase(character) && !shiftPressed) {
                character = Character.toLowerCase(character);
            } else if (Character.isLowerCase(character) && shiftPressed) {
                character = Character.toUpperCase(character);
            }
            // The character value is used directly as the lookup code; for example, 'A' gives 65.
            int keyCode = toKeyCode(character);
            KeyMapper.KeyMapping ku = KeyMapper.findMapping(keyCode, isRemoteHostMac);
            // With the feature supported, only mappings marked ctrl take this path; every other
            // character drops to the raw-character branch.
            if (ku != null && (!isRemoteFeaturePack || ku.ctrl)) {
                int curState = buildModifierState();
                if (ku.shift) {
                    // 0x20 equals SHIFT_FLAG, so a shifted mapping always carries the Shift bit.
                    curState |= 0x20;
                }
                // curState was built from the same toggles that modifiersMatch reads, so the check
                // passes whenever any toggle is checked. The extra press of key 16 is therefore
                // sent only when no toggle is on. The release after the key uses the same test, so
                // the press and release stay paired.
                if (ku.shift && !modifiersMatch(curState)) {
                    Sender.postMouseEvent(1, 16, 0, curState);
                }
                // Alt gets its own press and release around the key only when the mapping needs
                // Alt and the Alt toggle is not already checked.
                final boolean altPressed = ku.alt ? isAltChecked() : false;
                if (ku.alt && !altPressed) {
                    Sender.postMouseEvent(1, 18, 0, curState);
                }
                // A control character with a mapped key code is sent with char code 0. Every other
                // character is sent with its own code as the char code, each time as a press (1)
                // followed by a release (0).
                if (ku.keyCode != 0 && KeyMapper.isControlChar(keyCode)) {
                    Sender.postMouseEvent(1, ku.keyCode, 0, curState);// special key like arrow keys
                    Sender.postMouseEvent(0, ku.keyCode, 0, curState);// no char code required
                } else {
                    Sender.postMouseEvent(1, ku.keyCode, keyCode, curState);
                    Sender.postMouseEvent(0, ku.keyCode, keyCode, curState);
                }
                if (ku.shift && !modifiersMatch(curState)) {
                    Sender.postMouseEvent(0, 16, 0, curState);
                }
                if (ku.alt && !altPressed) {
                    Sender.postMouseEvent(0, 18, 0, curState);
                }
            } else { // no usable key mapping: the character itself is sent
                if (isRemoteFeaturePack) {
                    // the shift toggle is released around the character and pressed again afterwards
                    boolean needShiftDown = (ku == null || !ku.shift) && this.isShiftChecked() && Character.isLetter(character);
                    // The Shift toggle is released only for letters, and only when the mapping
                    // itself does not ask for Shift.
                    if (needShiftDown) {
                        Sender.postMouseEvent(0, 16, 0, BASE_FLAGS);
                    }
                    Sender.postMouseEvent(1, 0, keyCode, BASE_FLAGS);
                    Sender.postMouseEvent(0, 0, keyCode, BASE_FLAGS);
                    if (needShiftDown)
                    {
                        Sender.postMouseEvent(1, 16, 0, BASE_FLAGS);
                    }
                }
                // This is set on every unmapped character, including ones that were not sent
                // because the feature is unsupported.
                this.inputPending = true;
            }
        }
    }

    /**
     * Returns false so the event keeps travelling. MotionEvent.obtain makes a copy, because the
     * caller may recycle the original.
     */
    public boolean dispatchGenericMotionEvent(String prefix, MotionEvent ev) {
        logMotionEvent("dispatchGenericMotionEvent/" + prefix, ev);
        lastMotionEvent = MotionEvent.obtain(ev);
        return false;
    }

    /**
     * First gate for hardware keys. Volume down-presses adjust a setting by one step. D-pad keys
     * go to onKeyDown, onKeyUp or the activity. SEARCH, MENU and BACK are always consumed.
     * Anything else goes to the relayer, and false is returned only when the relayer does not take
     * it.
     */
    public boolean dispatchKeyEvent(String prefix, KeyEvent event) {
        logKeyEvent("dispatchKeyEvent/" + prefix, event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the down press is intercepted. The matching volume up event falls through to
            // the default case and the relayer.
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                MainController.getInstance().getSettingsFor().adjust(1);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                MainController.getInstance().getSettingsFor().adjust(-1);
                return true;
            }
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                switch (event.getAction()) {
                    // D-pad events are routed here with the prefix "internal". The outer switch
                    // then breaks to the final return, so the key is consumed whatever onKeyDown
                    // or onKeyUp returns.
                    case KeyEvent.ACTION_DOWN:
                        this.onKeyDown("internal", event.getKeyCode(), event);
                        break;
                    case KeyEvent.ACTION_MULTIPLE:
                        activity.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
                        break;
                    case KeyEvent.ACTION_UP:
                        this.onKeyUp("internal", event.getKeyCode(), event);
                        break;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_MENU:
                // MENU opens settings on release. The down press is still consumed, so the key
                // reaches nothing else.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    controller.openSettings();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // The input sources are tested bit by bit, so a device that reports mouse or
                // touchpad among other sources still counts as a pointer.
                int source = InputDeviceUtil.getInputSources(event);
                if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                        || (source & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
                    // BACK from a mouse or touchpad acts as a right click
                    RemoteController controller = RemoteController.getOrCreate(false);
                    // Inside this branch the local controller hides the field of the same name. A
                    // missing controller, mouse settings or surface view ends the handling with
                    // the key consumed and no click sent.
                    if (controller == null) {
                        return true;
                    }

                    MouseController settings = controller.getSettings();
                    if (settings == null) {
                        return true;
                    }

                    ScreenView surfaceView = controller.getController();
                    if (surfaceView == null || !(surfaceView instanceof ScreenSurfaceView)) {
                        return true;
                    }

                    if (surfaceView instanceof ScreenSurfaceView) {
                        ScreenSurfaceView ssv = (ScreenSurfaceView) surfaceView;
                        // The cursor position is refreshed from the last generic motion event
                        // before the click is sent at the mouse settings' X and Y. The press goes
                        // out on key down and the release on key up.
                        ssv.updateTouchPosition(lastMotionEvent);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Sender.sendMouseAction(settings.getX(), settings.getY(), 1, 2);
                                break;
                            case MotionEvent.ACTION_UP:
                                Sender.sendMouseAction(settings.getX(), settings.getY(), 2, 2);
                                break;
                            default:
                                //do nothing
                                break;
                        }
                    }
                } else {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (modifierHeld) {
                            modifierHeld = false;
                            controller.refreshOverlayState();
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        modifierHeld = true;
                    }
                    return true; // we block the BACK key
                }
                modifierHeld = false;
                return true;
            default:
                if (relayer.dispatchKeyEvent(event)) {
                    return true;
                }
                return false;
        }
        return true; // we block the key event
    }

    /**
     * Turns a hardware key that came through the relayer into a host key code. F-keys and a few
     * editing keys are sent with the current modifier state. Modifier keys are not sent; they only
     * set their toggle. Actions other than down and up, and unlisted keys, return false.
     */
    public boolean dispatchKeyEventFromRelayer(String prefix, KeyEvent event) {
        logKeyEvent("dispatchKeyEventFromRelayer/" + prefix, event);
        int in = event.getKeyCode();
        int keyState;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // keyState becomes the first argument of postMouseEvent: 1 for a press, 0 for a
                // release.
                pressedKeys.add(in);
                keyState = 1;
                break;
            case KeyEvent.ACTION_UP:
                pressedKeys.remove(in);
                keyState = 0;
                break;
            default:
                return false;
        }
        int out = 0;
        // The state is read before any toggle change below, but the modifier cases return without
        // sending, so it is never sent stale.
        int curState = buildModifierState();
        if (in >= KeyEvent.KEYCODE_F1 && in <= KeyEvent.KEYCODE_F12) {
            // F1..F12 are sent as the remote key codes 112..123
            Sender.postMouseEvent(keyState, 112 + (in - KeyEvent.KEYCODE_F1), 0, curState);
            return true;
        }
        switch (in) {
            case KeyEvent.KEYCODE_FORWARD_DEL:
                // When the hardware keyboard is reported hidden, forward delete is consumed and
                // nothing is sent.
                if (MainController.getInstance().isHardKeyboardHidden()) {
                    return true;
                }
                out = 46;
                break;
            case KeyEvent.KEYCODE_INSERT:
                out = 45;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                out = 36;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                out = 35;
                break;
            case KeyEvent.KEYCODE_TAB:
                out = 9;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                out = 27;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                // The Alt toggle follows the Alt keys only while a hardware keyboard is shown.
                // Otherwise the key is consumed and the toggle is left alone.
                if(!MainController.getInstance().isHardKeyboardHidden()) {
                    ToggleButton btnLSA = (ToggleButton) activity.findViewById(R.id.tbtnKeyAlt);
                    boolean newActivation = pressedKeys.contains(KeyEvent.KEYCODE_ALT_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_ALT_RIGHT);
                    btnLSA.setChecked(newActivation);
                }
                return true;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                ToggleButton btnCtrl = (ToggleButton) activity.findViewById(R.id.tbtnKeyCtrl);
                // Each modifier toggle is set from the whole pressed set, not from this one event.
                // Releasing left Ctrl while right Ctrl is held keeps the toggle checked.
                boolean ctrlPressed = pressedKeys.contains(KeyEvent.KEYCODE_CTRL_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_CTRL_RIGHT);
                btnCtrl.setChecked(ctrlPressed);
                return true;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                ToggleButton shiftButton = (ToggleButton) activity.findViewById(R.id.tbtnKeyShift);
                boolean shiftPressed = pressedKeys.contains(KeyEvent.KEYCODE_SHIFT_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_SHIFT_RIGHT);
                shiftButton.setChecked(shiftPressed);
                return true;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                // One Meta state drives both the Cmd and the Win toggles, because
                // buildModifierState folds both into the same bit.
                final boolean metaPressed = (pressedKeys.contains(KeyEvent.KEYCODE_META_LEFT) || pressedKeys.contains(KeyEvent.KEYCODE_META_RIGHT));
                ToggleButton cmdButton = (ToggleButton) activity.findViewById(R.id.tbtnCmd);
                cmdButton.setChecked(metaPressed);
                ToggleButton winButton = (ToggleButton) activity.findViewById(R.id.tbtnWin);
                winButton.setChecked(metaPressed);
                return true;
            default:
                return false;
        }
        // This is reached only by the editing keys that set out; each is sent with char code 0.
        Sender.postMouseEvent(keyState, out, 0, curState);
        return true;
    }

    /**
     * A touch down tells the relayer; false lets the touch continue to the views.
     */
    public boolean dispatchTouchEvent(String prefix, MotionEvent ev) {
        logMotionEvent("dispatchTouchEvent/" + prefix, ev);
        if (relayer != null
                && ev.getAction() == MotionEvent.ACTION_DOWN) {
            relayer.onTouchDown();
        }
        return false;
    }

    /**
     * Trackball events are not taken here, so they go on to onTrackballEvent.
     */
    public boolean dispatchTrackballEvent(String prefix, MotionEvent ev) {
        logMotionEvent("dispatchTrackballEvent/" + prefix, ev);
        return false;
    }


    public RemoteScreenRelayer getRelayer() {
        return relayer;
    }

    /**
     * Like buildModifierState, but it ignores the Cmd and Win toggles. 384 is BASE_FLAGS |
     * ALT_FLAG and 256 is BASE_FLAGS alone. For example, Alt and Shift checked give 384 | 32 =
     * 416.
     */
    public int getMetaState() {
        int metaState = (((ToggleButton) activity.findViewById(R.id.tbtnKeyAlt)).isChecked() ? 384 : 256);
        metaState |= (((ToggleButton) activity.findViewById(R.id.tbtnKeyCtrl)).isChecked() ? 0x40 : 0);
        metaState |= (((ToggleButton) activity.findViewById(R.id.tbtnKeyShift)).isChecked() ? 0x20 : 0);

        return metaState;
    }

    public boolean isInputPending() {
        return this.inputPending;
    }

    /**
     * Only a source exactly equal to mouse or touchpad counts, and only the scroll action does.
     * The screen records which device was used, then both scroll axes go to sendAxisMove.
     */
    public boolean onGenericMotionEvent(String prefix, MotionEvent event) {
        logMotionEvent("onGenericMotionEvent/" + prefix, event);
        if (((event.getSource() == InputDevice.SOURCE_MOUSE) || (event.getSource() == InputDevice.SOURCE_TOUCHPAD)) && (event.getAction() == MotionEvent.ACTION_SCROLL)) {
            if (event.getSource() == InputDevice.SOURCE_MOUSE) {
                if (controller != null)
                    controller.markMouseUsed();
            } else {
                if (controller != null)
                    controller.markTouchpadUsed();
            }
            sendAxisMove(event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return true;
        } else {
            return false;
        }
    }

    /**
     * A key typed into the relayer, which gives only its down event: it is pressed and released
     * on the host.
     */
    public boolean handleKey(String prefix, int keyCode, KeyEvent event) {
        boolean handled = onKeyDown(prefix, keyCode, event);
        // The release is made from the same event with its action changed, so the host sees a full
        // key press. The release's result is ignored.
        onKeyUp(prefix, keyCode, KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
        return handled;
    }

    /**
     * Sends the press of special keys to the host with the toggle meta state, skipping Alt+arrow
     * and keys that are not text input. MENU, and any key while the screen is inactive, return
     * true without sending anything. The Alt key returns false, so the system still sees it. Of
     * the other keys, only EXPLORER and SEARCH are consumed.
     */
    public boolean onKeyDown(String prefix, int keyCode, KeyEvent event) {
        logKeyEvent("onKeyDown/" + prefix, event);
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            default:

                if (!controller.isActive()) {
                    break;
                }


                if (KeyMapper.isSpecialKey(event)) {
                    KeyMapper km = new KeyMapper(event);
                    final int keycode = km.getKeyCode();

                    if (isNotArrowWithAlt(event.isAltPressed(), keycode)) {
                        if (km.isTextInput()) {
                            Sender.postMouseEvent(1, keycode, event.getUnicodeChar(), getMetaState());
                        }
                    }

                    result = !km.isAltKey();

                    break;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_EXPLORER:
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
        }

        return result;
    }

    /**
     * Mirrors onKeyDown for releases. EXPLORER and SEARCH are consumed, and keys are also consumed
     * while the screen is inactive or not special. A special key sends its release, or turns
     * Alt+arrow into a scroll. If KeyMapper marks it as the menu key, settings open as well.
     */
    public boolean onKeyUp(String prefix, int keyCode, KeyEvent event) {
        logKeyEvent("onKeyUp/" + prefix, event);

        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_EXPLORER:
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:

                if (controller.isActive() && KeyMapper.isSpecialKey(event)) {
                    KeyMapper km = new KeyMapper(event);

                    final int keycode = km.getKeyCode();
                    if (isNotArrowWithAlt(event.isAltPressed(), keycode)) {

                        if (km.isTextInput()) {
                            Sender.postMouseEvent(0, keycode, event.getUnicodeChar(), getMetaState());
                        }

                    } else { // Alt+Up or Alt+Down scroll the mouse wheel
                        // Alt+Up gives +1 and Alt+Down gives -1. Alt+Left or Alt+Right keeps 0 and
                        // still sends a zero scroll.
                        int zDelta = 0;
                        if (keycode == 38) {
                            zDelta = 1;
                        } else if (keycode == 40) {
                            zDelta = -1;
                        }

                        final int delta = zDelta;
                        // The scroll runs on the connection through postToConnection, not directly
                        // on this thread.
                        Sender.postToConnection(new Runnable() {
                            @Override
                            public void run() {
                                Sender.sendMouseAction(0, delta, 4, 0);
                            }
                        });

                    }

                    if (km.isMenuKey()) {
                        controller.openSettings();
                    }
                    result = !km.isAltKey();
                }
        }
        return result;
    }

    /**
     * Same as dispatchTouchEvent: the relayer learns of a touch down, and false leaves the event
     * to the views.
     */
    public boolean onTouchEvent(String prefix, MotionEvent ev) {
        logMotionEvent("onTouchEvent/" + prefix, ev);

        if (relayer != null
                && ev.getAction() == MotionEvent.ACTION_DOWN) {
            relayer.onTouchDown();
        }

        return false;
    }

    /**
     * Acts on the 3rd, 6th and 9th trackball events, and so on; the events in between are consumed
     * without effect. Each axis is tested separately, so diagonal motion sends two arrow codes.
     */
    public boolean onTrackballEvent(String prefix, MotionEvent event) {
        logMotionEvent("onTrackballEvent/" + prefix, event);

        trackballCount++;
        if (trackballCount < 3) return true;
        trackballCount = 0;
        if (event.getY() < 0) {
            // UP
            Sender.postMouseEvent(1, 38, 0, 0);
        }
        if (event.getY() > 0) {
            // DOWN
            Sender.postMouseEvent(1, 40, 0, 0);
        }
        if (event.getX() > 0) {
            // RIGHT
            Sender.postMouseEvent(1, 39, 0, 0);
        }
        if (event.getX() < 0) {
            // LEFT
            Sender.postMouseEvent(1, 37, 0, 0);
        }
        return true;
    }

    /**
     * Converts scroll axis values into one scroll action sent to the host. Calls within 125 ms of
     * the last sent scroll are dropped, not added up. Each axis is scaled by the screen size,
     * capped, and raised to a minimum of 2 when nonzero.
     */
    public void sendAxisMove(float moveX, float moveY) {

        if (lastAxisTime < System.currentTimeMillis() - 125) { // at most one scroll every 125 ms
            lastAxisTime = System.currentTimeMillis();
            // The base factor of 3 is scaled by the screen's shorter side over 1080. A 1920x1200
            // screen gives 3 * 1200 / 1080 ≈ 3.33. Without a remote screen the base stays 3 and
            // the height stays 1080.
            final int defaultHeight = 1080;
            int crtPixHeight = defaultHeight;
            float coefScrollBase = 3f;

            RemoteController contr = RemoteController.getOrCreate(false);
            if (contr != null) {
                NativeScreen scr = contr.getScreen();
                if (scr != null) {
                    crtPixHeight = Math.min(scr.getWidth(), scr.getHeight());
                    coefScrollBase *= crtPixHeight;
                    coefScrollBase /= defaultHeight;
                }
            }

            // The cap uses integer division: 1080 gives 1080 / 333 + 1 = 4, and 480 gives 2.
            int maxCOefScroll = crtPixHeight / 333;
            maxCOefScroll += 1;


            float coefScroll = 0;
            // Values within ±0.1 count as no scroll. Any larger value is raised to a magnitude of
            // at least 1 before scaling, so a 0.5 step counts as 1.
            if (moveX > 0.1f) {
                coefScroll = Math.max(1, moveX);
            } else if (moveX < -0.1f) {
                coefScroll = Math.min(-1, moveX);
            }


            coefScroll *= coefScrollBase;

            int coef = 0;
            // On 1080 with moveX = 5, 5 * 3 = 15 is capped to 4. With moveX = 1, it rounds to 3,
            // which is under the cap.
            if (coefScroll > 0.1f) {
                coef = Math.min(Math.round(coefScroll), maxCOefScroll);
            } else if (coefScroll < -0.1f) {
                coef = Math.max(Math.round(coefScroll), -maxCOefScroll);
            }
            // On a 480-pixel screen the base is about 1.33, so a step of 1 rounds to 1; this
            // raises it to 2.
            if (coef != 0 && Math.abs(coef) < 2) { // scroll by at least 2
                if (coef < 0) {
                    coef = -2;
                } else {
                    coef = 2;
                }
            }
            final int coefFinalX = coef;

            // The vertical axis reuses the same steps and the same base and cap. For example, on
            // 1200 pixels, moveY = -1 gives -3.33, which rounds to -3.
            coefScroll = 0;
            if (moveY > 0.1f) {
                coefScroll = Math.max(1, moveY);
            } else if (moveY < -0.1f) {
                coefScroll = Math.min(-1, moveY);
            }

            coefScroll *= coefScrollBase;

            coef = 0;
            if (coefScroll > 0.1f) {
                coef = Math.min(Math.round(coefScroll), maxCOefScroll);
            } else if (coefScroll < -0.1f) {
                coef = Math.max(Math.round(coefScroll), -maxCOefScroll);
            }
            if (coef != 0 && Math.abs(coef) < 2) { // scroll by at least 2
                if (coef < 0) {
                    coef = -2;
                } else {
                    coef = 2;
                }
            }

            final int coefFinalY = coef;

            // Both axes go in one action, using the same action code as the Alt+arrow wheel scroll
            // in onKeyUp.
            Sender.sendMouseAction(coefFinalX, coefFinalY, 4, 0);
        }

    }

    /**
     * Delegates to RemoteControlFlows.SessionUtilsCallback.reset; the handler's own fields are
     * left untouched.
     */
    public void reset() {
        RemoteControlFlows.SessionUtilsCallback.reset();
    }
}

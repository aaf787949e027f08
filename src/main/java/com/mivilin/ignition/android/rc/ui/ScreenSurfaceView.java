/*
 * Turns touch, stylus, touchpad and mouse MotionEvents on a GL surface into remote-control
 * actions: cursor moves, delayed single and double clicks, two-finger right clicks, pinch zoom and
 * a two-finger scroll wheel. onTouchEvent first sorts the event by source. It then lets the
 * direct-mouse handler and the gesture detector claim the event, and otherwise dispatches on the
 * `state` field to one handler per state. Each handler advances the machine through setState,
 * which also records the starting source and button and toggles rendering. Clicks are counted in
 * pendingClicks and performed by `handler` 750 ms later, so a second tap can merge into a double
 * click. Renderer model changes are queued to the GL thread through queueEvent.
 */
package com.mivilin.ignition.android.rc.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.receiver.Sender;
import app.controller.MainController;
import app.crash.CrashReporter;
import app.cursor.CursorImage;
import app.cursor.GlDirectMouse;
import app.cursor.MouseController;
import input.GestureDetector2;
import input.GestureDetector2.GestureCallback;
import input.GestureDetector2.GestureInfo;
import input.GestureDetector2.GestureTarget;
import app.remotecontrol.RemoteControlScreen;
import app.flow.RemoteControlFlows;
import app.flow.RemoteController;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

public class ScreenSurfaceView extends ScreenSurfaceView2 implements GestureCallback<Object>, ScreenView {
    /**
     * Values of `state`. The onTouchEvent switch maps them to handlers as follows: SIMPLE_CLICK
     * (0, idle) goes to handleDownEvent, SIMPLE_TAP to handleSingleFingerEvent, MOVE to
     * handleButtonEvent, DOUBLE_TAP to handlePanEvent, DRAG_AND_DROP_OR_PAN to
     * handleDoubleTapEvent and DRAG_AND_DROP to handleDragAndDropEvent.
     */
    private static final int SIMPLE_CLICK          = 0;
    private static final int SIMPLE_TAP            = 1;
    private static final int MOVE                  = 2;
    private static final int DOUBLE_TAP            = 3;
    private static final int DRAG_AND_DROP_OR_PAN  = 4;
    private static final int DRAG_AND_DROP         = 5;

    /**
     * State for hardware button or touchpad-pan sequences; onTouchEvent dispatches it to
     * handleNonTouchEvent.
     */
    private static final int MOUSE_ACTION          = 6;

    /**
     * Compared with the screen's getCursorCount() in isMouseMode, and passed to setFlags when the
     * user accepts mouse mode in the dialog.
     */
    private static final int INPUT_MODE_MOUSE      = 3;

    /**
     * Maximum gap in ms between consecutive events for a tap to stay a tap
     * (handleSingleFingerEvent) or for a second tap to count (handlePanEvent).
     */
    private static final long CLICK_GAP_TIME = 500;

    /**
     * Added to rightClickTime in startRightClickTimer; at 0 a two-finger tap only has to be
     * strictly later than the last recorded two-finger, zoom or scroll activity.
     */
    private static final long RIGHT_CLICK_LENGTH = 0;

    private static FileLogger.TagLogger log2 = FileLogger.createTagLogger("ScreenSurfaceView");

    /**
     * Last committed position, written only by commitTouchPosition and used as the pan target in
     * mouse mode.
     */
    private float prevTouchX = 0;
    private float prevTouchY = 0;
    
    /**
     * Coordinates of the event being processed, set by updateTouchPosition before the state
     * handlers run.
     */
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Position of the previous event, stored at the end of onTouchEvent; handlers subtract it from
     * the current event to get per-event deltas.
     */
    private float lastEventX = 0;
    private float lastEventY = 0;
    /**
     * Movement not yet applied to the cursor; handleDoubleTapEvent lets it grow until one axis
     * passes 50 px.
     */
    private float dragDeltaX = 0;
    private float dragDeltaY = 0;
    /**
     * Movement since the last resetDeltas; used to decide that a small motion was really a tap and
     * to undo it with moveCursor(-total).
     */
    private float totalDeltaX = 0;
    private float totalDeltaY = 0;
    /**
     * Current state of the touch machine; 0 (SIMPLE_CLICK) is idle and is what isIdle reports.
     */
    private int state = 0;
    /**
     * Button and source recorded by setState; while a sequence is running, onTouchEvent rejects
     * events whose source or non-zero buttons differ from these.
     */
    private int buttonState = 0;
    private int inputSource = 0;
    private boolean dragging = false;
    /**
     * Clicks waiting for the delayed handler message: each tap adds 1 and a double tap adds 2 in
     * total; the handler consumes 2 as a double click or 1 as a single click.
     */
    private int pendingClicks = 0;
    /**
     * 1 while a two-finger right click is waiting for its timer; cancelRightClick, a zoom or a
     * scroll reset it to 0, and the timer only clicks if it is still positive.
     */
    private volatile int rightClickPending = 0;
    /**
     * Time of the last accepted event in a tap sequence, compared with CLICK_GAP_TIME.
     */
    private long lastDownTime = 0;
    /**
     * Set on a touch down; move throttling and the "small quick move" tests measure from it.
     */
    private long lastMoveTime = 0;
    /**
     * Starts true; clearCursor only starts rendering when it is true and refresh only stops
     * rendering when it is false, so repeated calls of either do nothing.
     */
    private boolean screenStopped = true;
    private ScreenRendererImpl renderer;
    private boolean skipNextLayout; // skip handling of the next onLayout callback
    /**
     * Limits the mouse-mode dialog to one offer per view instance.
     */
    private boolean mouseHintShown = false;
    /**
     * Used to show the mouse hint toast at most once every 3000 ms.
     */
    private long lastToastTime = 0;

    /**
     * Most recent delayed click message; earlier ones stay queued, and the handler decides from
     * pendingClicks what each one does.
     */
    private Message clickMessage;

    private Message refreshMessage;

    /**
     * Time of the last two-finger, zoom or scroll activity (onTouchEvent raises it to the latest
     * of these); a right-click timer only fires if its tap time is not older.
     */
    private long rightClickTime = 0;

    /**
     * Set when the gesture detector consumes a down without zoom or scroll; the matching up then
     * starts the right-click timer.
     */
    private boolean twoFingerPending = false;
    private long lastScrollTime = 0;

    /**
     * True while a button-less ACTION_DOWN from a non-touch source pans the viewport.
     */
    private boolean mouseDragging = false;
    /**
     * Position at the previous step of that viewport pan.
     */
    private float prevDragX = 0;
    private float prevDragY = 0;
    private long lastZoomTime = 0;
    /**
     * True only for the gesture update that just zoomed or scrolled; onTouchEvent reads it and
     * then clears it.
     */
    private boolean zooming = false;
    /**
     * scrolling and zoomMode persist for the whole gesture and are cleared by clearGestureFlags on
     * the next touch up, so a gesture that began as zoom cannot turn into scroll, or the reverse.
     */
    private boolean scrolling = false;
    private boolean zoomMode = false;

    /**
     * Gesture focus from the previous update; the change in focusY drives two-finger scrolling.
     */
    private float focusX = 0;
    private float focusY = 0;

    /**
     * Despite its name, it returns true for touchscreen and stylus sources, the listed numeric
     * source and any source with that flag bit. These take the tap state machine, and every other
     * source goes to handleNonTouchEvent.
     */
    private static boolean isMouseSource(MotionEvent me) {
        return me.getSource() == InputDevice.SOURCE_TOUCHSCREEN || me.getSource() == InputDevice.SOURCE_STYLUS
                || me.getSource() == InputDevice.SOURCE_BLUETOOTH_STYLUS
                || me.getSource() == 20482
                || (me.getSource() & 0x4000) != 0;
    }

    /** Handle mouse button, motion and pinch zoom */
    private GestureDetector2<Object> gestureDetector;

    @Override
    public void onGestureEnd(Object state, GestureTarget target) {
    }

    /**
     * Returns this view; the callbacks in this class ignore the state argument.
     */
    @Override
    public Object getGestureState(GestureTarget target) {
        return this;
    }

    @Override
    public boolean isIdle() {
        return state == 0;
    }

    /**
     * Seeds the detector with the last focus and the current renderer scale, so later updates
     * report an absolute scale that can be compared with getScale().
     */
    @Override
    public void onGestureBegin(Object state, GestureInfo info) {
        info.set(focusX, focusY, getScale());
    }

    /**
     * The first half zooms and the second half scrolls. A pinch whose scale moves at least 4 %
     * from the current scale zooms, unless a scroll is in progress or ended less than 500 ms ago.
     * Otherwise vertical focus movement, if no zoom happened in the last 500 ms, becomes wheel
     * steps.
     */
    @Override
    public boolean onGestureUpdate(Object state, GestureInfo info, GestureTarget target) {
        // Cleared on every update so it only reflects what this update did.
        zooming = false;
        if (!target.isActive())
            return false;

        long timeNow = System.currentTimeMillis();
        
        float newScale = info.getScale();

        // Relative scale in percent, e.g. getScale() 1.0 and newScale 1.1 give 110, which is ≥ 104
        // and zooms; 1.02 gives 102, inside the 96–104 dead band, and leaves the scale alone.
        float scale = newScale * 100f / getScale();

        if (!scrolling && (scale >= 104 || scale <= 96) && (lastScrollTime + 500 < timeNow)) {
            log2.debug("ZS Enter into ZOOM mode.", FileLogger.ZONE_S);
            zooming = true;

            // cancel right click
            rightClickPending = 0;
            zoomMode = true;
            
            lastZoomTime = timeNow;
            
            // Clamps to the renderer's range and cancels the detector, so the pinch ends once it
            // leaves the allowed scale.
            if (newScale < renderer.getMinScale()) {
                newScale = renderer.getMinScale();
                gestureDetector.cancel(); // no further behavior in out of range.
            }
            if (newScale > renderer.getMaxScale()) {
                newScale = renderer.getMaxScale();
                gestureDetector.cancel(); // no further behavior in out of range.
            }
            
            setScale(newScale);
            // Only requests a render; the text is just logged.
            showMessage("position and/or scale changed");
        }

        float newX = info.getFocusX();
        float newY = info.getFocusY();

        float deltaY = newY - focusY;

        // Scrolls only if no zoom happened in the last 500 ms and this update did not zoom;
        // otherwise the accumulator is cleared so distance collected earlier cannot fire later.
        if ((lastZoomTime + 500 < timeNow) && !zooming && 0 != deltaY) {
            int scrollSteps;
            scrollAccumulator += deltaY;
            // Integer division truncates toward zero, e.g. with scrollStepPx 40 an accumulator of
            // 95 gives 95 / 40 = 2 steps and -95 gives -2.
            scrollSteps = Math.round(scrollAccumulator) / scrollStepPx;

            if (!zoomMode && (scale < 104 || scale > 96) && (Math.abs(scrollSteps) >= 1)) {
                log2.debug("ZS Enter into SCROLL mode.", FileLogger.ZONE_S);

                // Keeps only the remainder (95 - 2*40 = 15) so slow movement still adds up to
                // whole steps.
                scrollAccumulator -= scrollSteps * scrollStepPx;
                // Limits one update to four wheel steps in either direction.
                if (scrollSteps > 4) scrollSteps = 4;
                if (scrollSteps < -4) scrollSteps = -4;

                lastScrollTime = timeNow;

                final int d = Math.round(scrollSteps);
                // The wheel action goes through Sender.postToConnection instead of being sent from
                // this callback.
                Sender.postToConnection(new Runnable() {
                    public void run() {
                        Sender.sendMouseAction(0, d, 4, 0);
                    }
                });

                // Marks the update as handled so onTouchEvent cancels any pending two-finger right
                // click.
                zooming = true;

                rightClickPending = 0;
                
                scrolling = true;
            }
        } else {
            scrollAccumulator = 0;
        }

        // Stores the new focus for the next delta and hands the possibly clamped scale back to the
        // detector.
        focusX = newX;
        focusY = newY;
        info.set(newX, newY, newScale);

        return true;
    }

    @Override
    public void updateRects(RemoteScreenImpl.UpdateRect[] rects) {
        renderer.getModel().updateRects(rects);
    }

    @Override
    public void cancelRightClick() {
        rightClickPending = 0;
    }

    /**
     * Only the exact down, button-press and pointer-down actions count as a press.
     */
    private static boolean isPressEvent(MotionEvent me) {
        return isDownAction(me, true);
    }

    /**
     * Compares the raw getAction() value, which includes pointer-index bits; the non-exact form
     * also accepts the legacy constants for pointers 1 to 3.
     */
    private static boolean isDownAction(MotionEvent me, boolean exactOnly) {
        int act = me.getAction();
        if (exactOnly)
            return act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_BUTTON_PRESS || act == MotionEvent.ACTION_POINTER_DOWN;
        else
            return act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_BUTTON_PRESS || act == MotionEvent.ACTION_POINTER_DOWN || act == MotionEvent.ACTION_POINTER_1_DOWN || act == MotionEvent.ACTION_POINTER_2_DOWN || act == MotionEvent.ACTION_POINTER_3_DOWN;
    }

    private static boolean isReleaseEvent(MotionEvent me) {
        return isUpAction(me, true);
    }

    /**
     * Same as isDownAction for the up and release actions.
     */
    private static boolean isUpAction(MotionEvent me, boolean exactOnly) {
        int act = me.getAction();
        if (exactOnly)
            return act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_BUTTON_RELEASE || act == MotionEvent.ACTION_POINTER_UP;
        else
            return act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_BUTTON_RELEASE || act == MotionEvent.ACTION_POINTER_UP || act == MotionEvent.ACTION_POINTER_1_UP || act == MotionEvent.ACTION_POINTER_2_UP || act == MotionEvent.ACTION_POINTER_3_UP;
    }

    private boolean isMouseMode() {
        return session.getScreen().getCursorCount() == INPUT_MODE_MOUSE;
    }

    /**
     * Handles non-touch input in three branches. A button-less ACTION_DOWN starts a viewport pan.
     * Otherwise, when no pan is running, button presses and releases go to the mouse controller in
     * mouse mode, or produce a dialog or toast outside it. While a pan is running, moves scroll
     * the viewport until ACTION_UP or ACTION_CANCEL.
     */
    private void handleNonTouchEvent(MotionEvent me) {
        log2.debug("handleNonTouchScreenEvent()", FileLogger.ZONE_S + FileLogger.ZONE_X);

        int bs = me.getButtonState();

        boolean pressEvent = isPressEvent(me);
        // A finger down with no buttons (e.g. on a touchpad) pans the view instead of clicking.
        if (!mouseDragging && me.getAction() == MotionEvent.ACTION_DOWN && bs == 0) {
            mouseDragging = true;
            setState(MOUSE_ACTION, me);
            prevDragX = touchX;
            prevDragY = touchY;

        } else if (!mouseDragging) {
            // True for a press that brings buttons from none to some.
            boolean doRight = pressEvent && bs != 0 && buttonState == 0;
            // Outside mouse mode no button action is sent. The first press offers to switch modes
            // unless the user chose never to be asked again; later presses only show the throttled
            // toast.
            if (!isMouseMode()) {
                if (doRight) {
                    boolean doToast = true;
                    if (!mouseHintShown) {
                        mouseHintShown = true;
                        if (!(Boolean) MainController.getInstance().getPreferenceOr("mouseHwDetectedNeverOfferAgain", Boolean.FALSE)) {
                            doToast = false;
                            MainController controller = MainController.getInstance();
                            AlertDialog.Builder b = new AlertDialog.Builder(getContext(),
                                    R.style.LMIAlertDialogTheme);
                            b.setMessage(MainController.getInstance().getMessage(499)+"\n\n");
                            b.setPositiveButton(controller.getRawMessage(546), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // enable mouse mode
                                    session.getScreen().setFlags(INPUT_MODE_MOUSE);
                                }
                            });

                            b.setNegativeButton(controller.getRawMessage(28), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            b.setNeutralButton(controller.getRawMessage(228), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainController.getInstance().setPreference(
                                            "mouseHwDetectedNeverOfferAgain", Boolean.TRUE);
                                }
                            });
                            b.show();
                        }
                    }

                    // E.g. toasts at 10000 ms and 12000 ms: the second is dropped because 10000 is
                    // not below 12000 - 3000.
                    if (doToast && lastToastTime < System.currentTimeMillis() - 3000) {
                        lastToastTime = System.currentTimeMillis();
                        Toast.makeText(getContext(), MainController
                                .getInstance().getMessage(437), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }

            MouseController mc = session.getSettings();
            if (mc == null) return;

            // Pans to the pointer before the button action so the remote click lands at the
            // current position.
            commitTouchPosition();

            if (doRight) {
                // setState must come first: for a press event it copies me.getButtonState() into
                // buttonState, which the press action then sends.
                setState(MOUSE_ACTION, me);
                mc.sendButtonAction(1, buttonState);
            } else if (!pressEvent && (bs == 0 && buttonState != 0 || bs != 0 && bs == buttonState)) {
                if (isReleaseEvent(me)) {
                    mc.sendButtonAction(2, buttonState);
                    setState(SIMPLE_CLICK, null);
                }
            }

        } else {
            int action = me.getAction();
            if (action == MotionEvent.ACTION_UP && bs == 0 || action == MotionEvent.ACTION_CANCEL) {
                mouseDragging = false;
                setState(SIMPLE_CLICK, null);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Scrolls by previous minus current, e.g. the finger moving from y 100 to y 80
                // scrolls by +20, so the content follows the finger.
                session.getViewport().scrollBy(prevDragX - touchX, prevDragY-touchY);
                prevDragX = touchX;
                prevDragY = touchY;
            }
        }

    }

    /**
     * In the SIMPLE_TAP state, after a touch press. A non-move event more than CLICK_GAP_TIME
     * after the previous one drops the tap. Any movement turns it into a cursor move (MOVE). An up
     * queues a single click and waits in DOUBLE_TAP for a possible second tap.
     */
    private void handleSingleFingerEvent(MotionEvent me) {
        long now = System.currentTimeMillis();
        if (now - lastDownTime > CLICK_GAP_TIME && me.getAction() != MotionEvent.ACTION_MOVE) {
            // We had the finger down for more than {CLICK_GAP_TIME} ms
            setState(SIMPLE_CLICK, null);
            return;
        } else {
            // The gap is measured between consecutive events, not from the first down.
            lastDownTime = now;
        }

        switch (me.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Moves within 50 ms of the down are ignored, so finger jitter at touch-down does not
            // start a move.
            if (now - lastMoveTime < 50) {
                return;
            }
            float deltaX = (float) (me.getX() - lastEventX);
            // The y delta is negated, so moving the finger down gives a negative delta to
            // moveCursor.
            float deltaY = (float) (me.getY() - lastEventY) * (-1);
            totalDeltaX += deltaX;
            totalDeltaY += deltaY;
            dragDeltaX += deltaX;
            dragDeltaY += deltaY;
            if ((Math.abs(dragDeltaX) > 0) || (Math.abs(dragDeltaY) > 0)) {
                moveCursor(dragDeltaX, dragDeltaY);
                dragDeltaX = 0;
                dragDeltaY = 0;
                showMessage("first TD");
                setState(MOVE, me);
            }
            break;

        case MotionEvent.ACTION_UP:
            commitTouchPosition();
            postClickDelayed(buttonState);

            // One single click is queued; handlePanEvent may still turn it into part of a double
            // click.
            pendingClicks++;
            
            setState(DOUBLE_TAP, me);
            break;

        default:
            setState(SIMPLE_CLICK, null);
            break;
        }
    }

    /**
     * In the DRAG_AND_DROP_OR_PAN state, after a second touch down. If the button recorded by
     * setState is 1, moving more than 50 px on either axis presses and holds the button and
     * switches to DRAG_AND_DROP. An up instead completes a double tap.
     */
    private void handleDoubleTapEvent(MotionEvent me) {
        switch (me.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (buttonState == 1) {
                float deltaX = (float) (me.getX() - lastEventX);
                float deltaY = (float) (me.getY() - lastEventY) * (-1);
                totalDeltaX += deltaX;
                totalDeltaY += deltaY;
                dragDeltaX += deltaX;
                dragDeltaY += deltaY;
                if ((Math.abs(dragDeltaX) > 50) || (Math.abs(dragDeltaY) > 50)) {
                    dragging = true;
                    session.getSettings().sendButtonEvent(dragging);
                    moveCursor(dragDeltaX, dragDeltaY);
                    dragDeltaX = 0;
                    dragDeltaY = 0;
                    showMessage("DCorDND");
                    setState(DRAG_AND_DROP, me);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            postClickDelayed(buttonState);

            // handlePanEvent took 1 off the first tap's count, so 1 - 1 + 2 = 2 and the first
            // delayed message performs one double click while the second finds 0.
            pendingClicks+=2;
            
            resetDeltas();
            setState(SIMPLE_CLICK, null);
            break;

        default:
            setState(SIMPLE_CLICK, null);
            break;
        }
    }

    /**
     * In the DRAG_AND_DROP state the cursor follows the finger with no threshold. On up the held
     * button is always released. A drag that stayed under 50 px on both axes and ended within 500
     * ms of its down counts as a double tap: the cursor moves back and a double click is queued.
     */
    private void handleDragAndDropEvent(MotionEvent me) {
        switch (me.getAction()) {
        case MotionEvent.ACTION_MOVE:
            float deltaX = (float) (me.getX() - lastEventX);
            float deltaY = (float) (me.getY() - lastEventY) * (-1);
            totalDeltaX += deltaX;
            totalDeltaY += deltaY;
            moveCursor(deltaX, deltaY);
            showMessage("DND");
            break;

        case MotionEvent.ACTION_UP:
            boolean cancelled = false;
            if ((System.currentTimeMillis() - lastMoveTime < 500)
                    && (Math.abs(totalDeltaX) < 50)
                    && (Math.abs(totalDeltaY) < 50) && (buttonState == 1)) {
                cancelled = true;
            }
            if (cancelled) {
                moveCursor(-totalDeltaX, -totalDeltaY);
            }
            // The button must be released before setState runs and before a double click is
            // queued.
            dragging = false;
            session.getSettings().sendButtonEvent(dragging);
            setState(SIMPLE_CLICK, null);
            if (cancelled) {
                // Uses button 1 directly, because setState(SIMPLE_CLICK) has just cleared
                // buttonState.
                postClickDelayed(1);

                pendingClicks+=2;
                
                resetDeltas();
            }
            break;

        default:
            setState(SIMPLE_CLICK, null);
            break;
        }
    }

    /**
     * In the MOVE state the cursor follows the finger. An up within 500 ms of the down, after
     * moving less than 25 px on both axes, is treated as a tap: the cursor goes back by the total
     * movement and a click is queued. Any other up returns to idle.
     */
    private void handleButtonEvent(MotionEvent me) {
        boolean isSmallMove = (System.currentTimeMillis() - lastMoveTime < 500);
        switch (me.getAction()) {
        case MotionEvent.ACTION_UP:
            if (isSmallMove
                    && ((Math.abs(totalDeltaX)) < 25)
                    && ((Math.abs(totalDeltaY)) < 25)) {
                lastDownTime = System.currentTimeMillis();
                commitTouchPosition();

                postClickDelayed(buttonState);

                pendingClicks++;
                
                // DOUBLE_TAP is entered before moveCursor so the undo is applied as a relative
                // drag.
                setState(DOUBLE_TAP, me);
                moveCursor(-totalDeltaX, -totalDeltaY);
                resetDeltas();
            } else {
                setState(SIMPLE_CLICK, null);
            }
            break;

        case MotionEvent.ACTION_MOVE:
            float deltaX = (float) (me.getX() - lastEventX);
            float deltaY = (float) (me.getY() - lastEventY) * (-1);
            totalDeltaX += deltaX;
            totalDeltaY += deltaY;
            moveCursor(deltaX, deltaY);
            // Once a move lasts 500 ms, rendering is turned off, which shows the top toolbar; the
            // next setState to a rendering state turns it back on.
            if (!isSmallMove) {
                disableRendering();
            }
            showMessage("pan");
            break;

        default:
            setState(SIMPLE_CLICK, null);
            break;
        }
    }

    /**
     * In the DOUBLE_TAP state, after a tap's up. A second touch down within CLICK_GAP_TIME starts
     * a possible double tap, and any other event within the gap returns to idle while the queued
     * click still fires. After the gap the event is handled as a fresh idle down.
     */
    private void handlePanEvent(MotionEvent me) {
        if (isMouseSource(me)) {
            long now = System.currentTimeMillis();
            if (now - lastDownTime < CLICK_GAP_TIME) {
                lastDownTime = now;
                if (me.getAction() != MotionEvent.ACTION_DOWN) {
                    setState(SIMPLE_CLICK, null);
                } else {
                    lastMoveTime = now;
                    // Cancels this tap's share of pendingClicks, since handleDoubleTapEvent or
                    // handleDragAndDropEvent will queue two for the pair.
                    pendingClicks--;
                    setState(DRAG_AND_DROP_OR_PAN, me);
                }
            } else {
                setState(SIMPLE_CLICK, null);
                handleDownEvent(me);
            }
        } else {
            handleNonTouchEvent(me);
        }
    }

    /**
     * Idle state: only a touch press starts a sequence, with deltas cleared and both timers set to
     * now; non-touch events go to handleNonTouchEvent.
     */
    private void handleDownEvent(MotionEvent me) {
        if (isMouseSource(me)) {
            if (isPressEvent(me)) {
                lastDownTime = System.currentTimeMillis();
                resetDeltas();
                lastMoveTime = System.currentTimeMillis();
                setState(SIMPLE_TAP, me);
            }
        } else {
            handleNonTouchEvent(me);
        }
    }

    /**
     * Both toggles are idempotent and only call the session on a real change, so repeated setState
     * calls do not keep toggling the toolbar.
     */
    private void enableRendering() {
        if (true == renderingEnabled) {
            return;
        }
        if(session!= null) {
            session.hideTopToolBar();
        }
        renderingEnabled = true;
    }

    private void disableRendering() {
        if (!renderingEnabled) {
            return;
        }
        if (session != null) {
            // Showing the toolbar ends the touch state (RemoteControlScreen.showTopToolBar calls
            // setState(3, null)): the drag or move that shows it goes on in its own state, or its
            // button release was never sent and the cursor stopped following the finger.
            int touchState = state, source = inputSource, buttons = buttonState;
            session.showTopToolBar();
            state = touchState;
            inputSource = source;
            buttonState = buttons;
        }
        renderingEnabled = false;
    }

    private void resetDeltas() {
        dragDeltaX = 0;
        dragDeltaY = 0;
        totalDeltaX = 0;
        totalDeltaY = 0;
    }

    /**
     * Zoom and scroll modes end on any up of a touch pointer, including secondary pointers.
     */
    private void clearGestureFlags(MotionEvent me) {
        if (isMouseSource(me) && isUpAction(me, false)) {
            scrolling = false;
            zoomMode = false;
        }
    }

    /**
     * Copies the current touch point into prevTouch. In mouse mode it also pans the renderer there
     * and returns true, which moveCursor uses to skip its relative drag.
     */
    private boolean commitTouchPosition() {
        prevTouchX = touchX;
        prevTouchY = touchY;
        if (isMouseMode()) {
            renderer.pan(prevTouchX, prevTouchY);
            return true;
        }
        return false;
    }

    /**
     * The message's what field carries the button value; 750 ms gives a second tap time to add to
     * pendingClicks before the first message runs.
     */
    private void postClickDelayed(int hostButtonVal) {
        clickMessage = Message.obtain();
        clickMessage.setTarget(handler);
        clickMessage.what = hostButtonVal;
        handler.sendMessageDelayed(clickMessage, 750);
    }

    /**
     * null (for MOVE or an unknown value) tells setState to leave rendering as it is.
     */
    private Boolean renderingForState(int state) {
        switch (state) {
            case SIMPLE_CLICK:
            case SIMPLE_TAP:
            case DOUBLE_TAP:
            case DRAG_AND_DROP_OR_PAN:
                return true;

            case MOUSE_ACTION:
                return true;

            case DRAG_AND_DROP:
                return false;

        }
        return null;
    }

    private void startRightClickTimer() {
        long rightDownTime = System.currentTimeMillis();
        if (rightClickTime == 0) {
            // just safety, it is normally set, see onTouchEvent - 2 button down
            // (no two-finger action before: one just before this tap; setting this tap's own time
            // failed the check below, so the first two-finger tap never right-clicked)
            rightClickTime = rightDownTime - 1;
        }

        // E.g. rightClickTime 1000 and a tap at 1000: 1000 + 0 < 1000 is false, so no timer
        // starts.
        if (rightClickTime + RIGHT_CLICK_LENGTH < rightDownTime) {
            rightClickPending = 1;

            final long now = rightDownTime;
            // Waits one second after the two-finger tap off the UI thread, then checks and clicks
            // on the UI thread through handler. rightClickPending can be cleared meanwhile
            // by cancelRightClick or a gesture update.
            Thread t = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        log2.error("Error during sleep: " + e.toString(), FileLogger.ZONE_S + FileLogger.ZONE_W);
                        return;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                    // A zoom or scroll after the tap raised rightClickTime above now in
                    // onTouchEvent, which skips the click.
                    if (now >= rightClickTime) { // two finger action not started in the meantime
                        long now2 = System.currentTimeMillis();
                        log2.debug("startRightClickSenderTimer(" + getId() + ") sent right click! - time elapsed since last Zoom: " + (now2 - lastZoomTime) +"ms - since last Scroll: " + (now2 - lastScrollTime) + "ms", FileLogger.ZONE_S + FileLogger.ZONE_W);
                        // Recording the click time also stops an older pending timer, whose now is
                        // earlier, from clicking again.
                        rightClickTime = now2;
                        if(!(scrolling || zoomMode)) {
			                if(rightClickPending > 0) {
			                    if (session != null && session.getSettings() != null) {
			                        commitTouchPosition();
			                        session.getSettings().singleClick(2); // right button
			                    }
			                    rightClickPending = 0;
			                }
                        }
                    }
                        }
                    });
                }
            };
            t.start();
        }
    }

    /**
     * Scale is kept by the renderer; these only delegate.
     */
    void setScale(float scale) {
        renderer.setScale(scale);
    }

    float getScale() {
        return renderer.getScale();
    }

    public void updateTouchPosition(final MotionEvent me) {
        touchX = me.getX();
        touchY = me.getY();
    }

    /**
     * Once set, touch-source moves are dropped until any other event arrives, which clears the
     * flag.
     */
    private boolean suppressTouch;
    public void markTouchSuppressed() {
       suppressTouch = true;
    }

    /** Lays the surface out again, e.g. after a configuration change. */
    public void refreshLayout() {
        requestLayout();
    }

    /**
     * onLayout consumes this flag on the next changed layout.
     */
    public void markSkipNextLayout() {
        skipNextLayout = true;
    }

    /**
     * Takes the event's coordinates first; null leaves every field unchanged and returns false.
     */
    public boolean commitTouchPosition(MotionEvent me) {
        if (me == null) {
            return false;
        }
        touchX = me.getX();
        touchY = me.getY();
        return commitTouchPosition();
    }

    /**
     * Message what -1 marks a refresh, apart from click messages whose what is a button value; the
     * handler then requests focus, invalidates and flags that rendering is needed.
     */
    @Override
    public void refreshScreen() {
        postInvalidate();
        refreshMessage = Message.obtain();
        refreshMessage.setTarget(handler);
        refreshMessage.what =-1;
        refreshMessage.sendToTarget();
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the view. Clicks are performed here, and any exception is passed to
     * CrashReporter instead of being thrown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            try {
                if(m.what==-1) {
                    requestFocus();
                    invalidate();
                    session.setRenderingNeeded(true);
                } else if (pendingClicks != 0) {
                    log2.debug("SimpleClicks to perform:" + pendingClicks + ", button: " + m.what, FileLogger.ZONE_S + FileLogger.ZONE_X);

                    // Two or more pending clicks make a double click; any remainder gets a new
                    // delayed message, e.g. 3 pending gives a double click now and a single click
                    // 750 ms later.
                    if(pendingClicks > 1) {
                        if (session != null && session.getSettings() != null) {
                            session.getSettings().setRightButton(m.what);
                            session.getSettings().doubleClickCurrent();
                        }
                        pendingClicks -= 2;
                        if (pendingClicks > 0 ) {
                            postClickDelayed(m.what);
                        }
                    } else {
                        // A single click first commits the position so it lands where the finger
                        // lifted.
                        commitTouchPosition();
                        if (session != null && session.getSettings() != null) {
                            session.getSettings().setRightButton(m.what);
                            session.getSettings().singleClickCurrent();
                        }
                        pendingClicks--;
                    }
                    
                    
                }
            } catch (Exception e) {
                CrashReporter.reportCrash(e);
            }        
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        log2.trace("MMM onSizeChanged w:" + w +" h:" + h +" oldW:" + oldw +" oldH:" + oldh, FileLogger.ZONE_S + FileLogger.ZONE_W);
        // Zero sizes are ignored so the renderer is never asked to resize to an empty surface.
        if (w != 0 && h != 0) {
            // TODO: what about the case if we need to adjust our surface several
            // times?
            renderer.adjustResizeNeeded2(w, h);
        }
    }

    /**
     * Records which kind of device was used and rejects unknown sources. While a sequence is
     * running, it also rejects events that do not match it. The direct mouse handler (in mouse
     * mode) and then the gesture detector get the event first; anything left is dispatched on
     * `state`. Exceptions are reported and the event is not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        log2.trace("onTouchEvent(" + me.toString() + ")", FileLogger.ZONE_S + FileLogger.ZONE_X);
        RemoteControlScreen presenter = null;
        try {
            presenter = ((RCActivityProxy) activity).getPresenter();
        } catch (Exception e) {}
        try {
            int sou = me.getSource();
            boolean handled = true;
            if (sou == InputDevice.SOURCE_TOUCHSCREEN) {
                if (presenter != null) {
                    presenter.markTouchscreenUsed();
                }
            } else if (sou == InputDevice.SOURCE_TOUCHPAD || sou == InputDevice.SOURCE_TRACKBALL || (sou & InputDevice.SOURCE_CLASS_TRACKBALL) != 0) {
                if (presenter != null) {
                    presenter.markTouchpadUsed();
                }
            } else if ((sou == InputDevice.SOURCE_MOUSE || sou == 12290 || (sou & InputDevice.SOURCE_CLASS_POINTER) != 0)
                    && (sou & InputDevice.SOURCE_STYLUS) != InputDevice.SOURCE_STYLUS) {
                if (presenter != null) {
                    presenter.markMouseUsed();
                }
            } else if (sou == InputDevice.SOURCE_STYLUS || sou == InputDevice.SOURCE_BLUETOOTH_STYLUS || sou == 20482 || (sou & InputDevice.SOURCE_CLASS_POSITION) != 0) {
                if (presenter != null) {
                    presenter.markStylusUsed();
                }
            } else {
                handled = false;
            }
        
            if (!handled) {
              log2.warning("Not supported input device: " + me.getSource(), FileLogger.ZONE_S+FileLogger.ZONE_X);
              return false;
            } else if (state != SIMPLE_CLICK && state != DOUBLE_TAP && (me.getSource() != inputSource || me.getButtonState() != 0 && me.getButtonState() != buttonState)) {
              log2.debug("Event isn't consistent for the state (" + state + " state, inited from " + inputSource + " source, with " + buttonState + " button).", FileLogger.ZONE_S + FileLogger.ZONE_X);
              return false;
            }

            boolean isMouseSource = isMouseSource(me);

            // Non-touch cancel events are not handed to the direct mouse handler.
            if ((me.getAction() != MotionEvent.ACTION_CANCEL || isMouseSource) && isMouseMode() && touchHandler != null && touchHandler.onTouchEvent(me)) {
              return true;
            }

            if (suppressTouch) {
              if (isMouseSource && me.getAction() == MotionEvent.ACTION_MOVE) {
                return false;
              } else {
                suppressTouch = false;
              }
            }

            if (isPressEvent(me)) {
              session.getSettings().clearVelocity();
            }

            // When the detector consumes an event, a down followed by an up with no zoom or scroll
            // in between is treated as a two-finger tap and starts the right-click timer.
            if (gestureDetector.onTouchEvent(me)) {
                // terminate right click mode on two finger action start
                if (zooming || scrolling || zoomMode || gestureDetector.isInProgress()) {
                    twoFingerPending = false;
                } else if (!twoFingerPending && isDownAction(me, false)) {
                    twoFingerPending = true;
                } else if (twoFingerPending && isUpAction(me, false)) {
                    startRightClickTimer();
                    twoFingerPending = false;
                }

                // terminate the other states
                clearGestureFlags(me);
                // Lifts rightClickTime to the latest scroll or zoom so a timer started before them
                // will not click.
                rightClickTime = Math.max(lastScrollTime, Math.max(lastZoomTime, rightClickTime));
                zooming = false;

                if (isPressEvent(me))
                    setState(SIMPLE_TAP, me);
                if (isReleaseEvent(me))
                    setState(SIMPLE_CLICK, null);

                return true;
            }

            twoFingerPending = false;
            clearGestureFlags(me);

            // Must run before dispatch because the handlers read touchX and touchY.
            updateTouchPosition(me);

            switch (state) {
                case SIMPLE_CLICK:
                    handleDownEvent(me);
                    break;

                case MOVE:
                    handleButtonEvent(me);
                    break;

                case SIMPLE_TAP:
                    handleSingleFingerEvent(me);
                    break;

                case DOUBLE_TAP:
                    handlePanEvent(me);
                    break;

                case DRAG_AND_DROP_OR_PAN:
                    handleDoubleTapEvent(me);
                    break;

                case DRAG_AND_DROP:
                    handleDragAndDropEvent(me);
                    break;

                case MOUSE_ACTION:
                    handleNonTouchEvent(me);
                    break;

                default:
                    log2.error("Unknown state!", FileLogger.ZONE_S + FileLogger.ZONE_X);
                    break;
            }
            // Stored after dispatch so the next event's handlers compute deltas against this one.
            lastEventX = touchX;
            lastEventY = touchY;

            return true;
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
           log2.debug("window has focus: " + hasWindowFocus, FileLogger.ZONE_S+FileLogger.ZONE_W);
    }

    // Open GL overrides

    @Override
    public ZoomableRenderer getScreenRenderer() {
        return renderer;
    }

    @Override
    public void resetScale() {
        if (renderer != null) {
            renderer.resetScale();
        } else {
            log2.error("screenRenderer is null!", FileLogger.ZONE_S + FileLogger.ZONE_W);
        }
    }

    @Override
    public void initTextures() {
        log2.trace("initTextures() (RCScreen start-stop)", FileLogger.ZONE_P+FileLogger.ZONE_W);
        renderer.queueInitTextures2();
    }

    /**
     * On a changed layout it skips once if markSkipNextLayout was called. Otherwise, if the view
     * reaches the display's height while the session is offline, it reports the session offline.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
         super.onLayout(changed, left, top, right, bottom);
         if (changed) {
             if (skipNextLayout) {
                 skipNextLayout = false;
                 return;
             }
             if (bottom == MainController.getInstance().getDisplay().getHeight() && !session.isSessionOnline()) {
                RemoteControlFlows.Companion.onSessionOffline(null);
             }
         }
    }

    @Override
    public void pause() {
        log2.trace("init() (RCScreen start-stop)", FileLogger.ZONE_Q+FileLogger.ZONE_W);
        final ScreenRendererImpl renderer = this.renderer;
        // The renderer is captured in a final local so the posted runnable uses the same instance.
        renderer.ensureMinScale();
        renderer.post(new Runnable() {
            @Override
            public void run() {
               renderer.getModel().getCursorRects();
            }
        });
        // the posted command runs at the start of the next frame
        requestRender();
    }

    /**
     * Starts rendering once until refresh stops it; start and model notification run on the GL
     * thread, then the refresh message redraws.
     */
    @Override
    public void clearCursor() {
         log2.trace("startRenderingNotifyScreenSurface() (RCScreen start-stop)", FileLogger.ZONE_P+FileLogger.ZONE_W);
         if (!screenStopped) {
             return;
         }
         screenStopped = false;
         queueEvent(new Runnable() {
             @Override
             public void run() {
                 renderer.startRendering();
                 renderer.getModel().onRenderingStarted();
             }
         });
         refreshScreen();
    }

    public boolean renderingEnabled = true;

    /**
     * During DRAG_AND_DROP or DRAG_AND_DROP_OR_PAN in mouse mode, commitTouchPosition pans to the
     * finger and the relative drag is skipped; in all other cases the delta goes to addDrag.
     */
    @Override
    public void moveCursor(float x, float y) {
        if (state != DRAG_AND_DROP && state != DRAG_AND_DROP_OR_PAN || !commitTouchPosition()) {
            if (renderer != null) {
                renderer.addDrag(x, y);
            }
        }
    }

    @Override
    public void refresh() {
        // Stops rendering on the GL thread; screenStopped makes repeated calls do nothing until
        // clearCursor runs.
        log2.trace("stopRenderingNotifyScreenSurfaceAndClearWorkers() (RCScreen start-stop)", FileLogger.ZONE_Q+FileLogger.ZONE_W);
        if (screenStopped) {
            return;
        }
        screenStopped = true;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.stopRendering();
                renderer.getModel().onRenderingStopped();
            }
        });
    }

    @Override
    public void showMessage(String message) {
        log2.trace("requestRender("+message+") (RCScreen start-stop) (RCScreen 40)", FileLogger.ZONE_P + FileLogger.ZONE_W);
        if (renderer != null) {
            requestRender();
        } else {
            log2.error("SreenRenderer is null! (RCScreen 40)", FileLogger.ZONE_W + FileLogger.ZONE_S);
        }
    }


    /**
     * Vertical focus distance not yet turned into wheel steps.
     */
    private float scrollAccumulator = 0;
    private final int tapCountLimit = 1;
    /**
     * Pixels per wheel step: dpi * 20 / 160, e.g. 320 dpi gives 40 px and the 160 default gives 20
     * px.
     */
    private int scrollStepPx;
    private final int baseStepDp = 20;

    private Activity activity;

    @Override
    public void setUpdateBaseTextureSuspended(boolean suspended) {
        renderer.getModel().setUpdateBaseTextureSuspended(suspended);
    }

    private RemoteController session;

    /**
     * The activity must be an RCActivityProxy whose presenter holds the session. The direct-mouse
     * handler is built on the renderer and set as its listener. RENDERMODE_WHEN_DIRTY means frames
     * are drawn only after requestRender, which is why showMessage and pause call it.
     */
    public ScreenSurfaceView(Activity a) {
        super(a);
        this.activity = a;
        session = ((RCActivityProxy) activity).getPresenter().controller;
        renderer = new ScreenRendererImpl(activity, session, this);
        setRenderer(renderer);
        touchHandler = new GlDirectMouse(activity, renderer);
        renderer.adjustResizeNeeded2(getWidth(), getHeight());
        renderer.setListener(touchHandler);
        session.registerScreenSurface(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        Integer dpi = MainController.getInstance().getDpi();
        if (dpi == null) dpi = 160; // default
        // Integer arithmetic, e.g. 240 dpi gives 240 * 20 / 160 = 30.
        scrollStepPx = dpi * baseStepDp / 160;

        gestureDetector = new GestureDetector2<Object>(this, getResources(), session);
        gestureDetector.setStrictMode(false);

        // Starts idle, which also clears the recorded source and button and applies the idle
        // rendering mode.
        setState(SIMPLE_CLICK, null);
    }

    private GlDirectMouse touchHandler;

    /**
     * The cursor image is set on the GL thread through queueEvent.
     */
    @Override
    public void setCursorData(final CursorImage cursor) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.getModel().setCursor(cursor);
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is restored; it pairs with onSaveInstanceState, which stores the parent's
        // state under "superstate" inside the renderer's bundle.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("superstate"));
            renderer.restoreState(bundle);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = renderer.saveState();
        b.putParcelable("superstate", super.onSaveInstanceState());
        return b;
    }

    @Override
    public int getMouseLocalY() {
        // Scales the model's mouse Y by the view height and truncates, e.g. 0.5 on a 1000 px view
        // gives 500.
        return (int) (renderer.getModel().getMouseY() * getHeight());
    }

    /**
     * Sets the state, then records its source and button; idle or a null event clears both.
     * Finally it switches rendering if the new state asks for a mode other than the current one.
     */
    public void setState(int newState, MotionEvent me) {
        Boolean requestedRO = renderingForState(newState);
        this.state = newState;
        if (newState == SIMPLE_CLICK || me == null) {
            inputSource = 0;
            buttonState = 0;
        } else {
            inputSource = me.getSource();
            // Touch entries into SIMPLE_TAP or DRAG_AND_DROP_OR_PAN take the mouse controller's
            // left button (1 if none); other press events take the event's button state.
            if (isMouseSource(me) && (newState == SIMPLE_TAP || newState == DRAG_AND_DROP_OR_PAN)) {
                // TODO: do not set buttonState to FAKE value
                //   1) set it here similar as for other cases to "0"
                //   2) update it when he processed event contains bs (buttonState)
                buttonState = 1;
                if (session != null && session.getSettings() != null) {
                    MouseController mc = session.getSettings();
                    if (mc != null) {
                        buttonState = mc.getLeftButton();
                    }
                }
            } else if (isPressEvent(me)) {
                buttonState = me.getButtonState();
            }
        }
        if (requestedRO != null && requestedRO != renderingEnabled) {
            if (true == requestedRO) {
                enableRendering();
            } else {
              disableRendering();
            }
        }

    }

}

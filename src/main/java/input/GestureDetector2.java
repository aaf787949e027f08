package input;

import android.content.res.Resources;
import android.view.MotionEvent;

import app.flow.RemoteController;

/**
 * Two-finger detector: pinch (scale) and the focus point of two moving fingers. Every event
 * from the second finger's down until the last finger's up belongs to the gesture and is
 * consumed; the gesture is in progress once the fingers have moved beyond the touch slop.
 */
public class GestureDetector2<T> {

    /** Receiver of the gesture. */
    public interface GestureCallback<T> {
        T getGestureState(GestureTarget target);

        void onGestureBegin(T state, GestureInfo info);

        boolean onGestureUpdate(T state, GestureInfo info, GestureTarget target);

        void onGestureEnd(T state, GestureTarget target);

        boolean isIdle();

        void cancelRightClick();
    }

    /** Focus point and scale of the gesture; the callback may change them. */
    public static class GestureInfo {
        private float focusX;
        private float focusY;
        private float scale = 1.0f;

        public void set(float focusX, float focusY, float scale) {
            this.focusX = focusX;
            this.focusY = focusY;
            this.scale = scale;
        }

        public float getFocusX() {
            return focusX;
        }

        public float getFocusY() {
            return focusY;
        }

        public float getScale() {
            return scale;
        }
    }

    /** The gesture as seen by the callback. */
    public static class GestureTarget {
        private boolean active;

        public boolean isActive() {
            return active;
        }
    }

    private final GestureCallback<T> callback;
    private final RemoteController controller;
    private final float touchSlop;
    private final GestureInfo info = new GestureInfo();
    private final GestureTarget target = new GestureTarget();
    private boolean strictMode = true;
    private boolean tracking;
    private boolean inProgress;
    private boolean cancelled;
    private T state;
    private float baseSpan;
    private float baseScale;
    private float startFocusX;
    private float startFocusY;
    /** The callback's position at the begin minus the finger focus then. */
    private float baseX;
    private float baseY;

    public GestureDetector2(GestureCallback<T> callback, Resources resources, RemoteController controller) {
        this.callback = callback;
        this.controller = controller;
        this.touchSlop = 8 * resources.getDisplayMetrics().density;
    }

    /** In strict mode a gesture starts only while the callback is idle. */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /** Ends the gesture; its remaining events are still consumed. */
    public void cancel() {
        if (inProgress) {
            target.active = false;
            callback.onGestureEnd(state, target);
        }
        inProgress = false;
        cancelled = true;
    }

    private static float span(MotionEvent me) {
        float dx = me.getX(0) - me.getX(1);
        float dy = me.getY(0) - me.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void start(MotionEvent me) {
        tracking = true;
        inProgress = false;
        cancelled = false;
        target.active = true;
        state = callback.getGestureState(target);
        baseSpan = span(me);
        startFocusX = (me.getX(0) + me.getX(1)) / 2;
        startFocusY = (me.getY(0) + me.getY(1)) / 2;
    }

    private void finish() {
        if (inProgress) {
            target.active = false;
            callback.onGestureEnd(state, target);
        }
        inProgress = false;
    }

    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (me.getPointerCount() == 2 && !tracking && (!strictMode || callback.isIdle())) {
                    start(me);
                }
                return tracking;

            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                if (cancelled || me.getPointerCount() < 2) {
                    return true;
                }
                float focusX = (me.getX(0) + me.getX(1)) / 2;
                float focusY = (me.getY(0) + me.getY(1)) / 2;
                float span = span(me);
                if (!inProgress) {
                    if (Math.abs(span - baseSpan) < touchSlop
                            && Math.abs(focusX - startFocusX) < touchSlop
                            && Math.abs(focusY - startFocusY) < touchSlop) {
                        return true;
                    }
                    inProgress = true;
                    callback.cancelRightClick();
                    callback.onGestureBegin(state, info);
                    baseScale = info.getScale();
                    baseSpan = span;
                    // the callback's position (onGestureBegin seeds it) moves with the fingers from
                    // here; the fingers' own focus made the first update jump from the last one
                    baseX = info.getFocusX() - focusX;
                    baseY = info.getFocusY() - focusY;
                }
                if (baseSpan > 0) {
                    info.set(baseX + focusX, baseY + focusY, baseScale * span / baseSpan);
                    if (callback.onGestureUpdate(state, info, target)) {
                        // the callback may have clamped the scale: continue from its value
                        baseScale = info.getScale();
                        baseSpan = span;
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                if (!tracking) {
                    return false;
                }
                if (me.getPointerCount() <= 2) {
                    finish();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                finish();
                tracking = false;
                cancelled = false;
                return true;

            default:
                return tracking;
        }
    }
}

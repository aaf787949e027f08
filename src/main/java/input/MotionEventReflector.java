/*
 * Exposes MotionEvent's multi-pointer and history methods through reflection, and wrap returns
 * null when the running platform lacks them. wrap triggers a one-time lookup of thirteen Method
 * handles into static fields. available is set only if every lookup succeeds, while methodsLoaded
 * is set either way, so the lookup is not repeated. Each instance holds one event: indexed and
 * historical accessors go through invoke with boxed arguments and unbox the result, while
 * getAction, getEventTime, getPressure, getX and getY call the event directly.
 */
package input;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MotionEventReflector {

    /**
     * Set after the first lookup attempt, whether it succeeded or not, so later calls to wrap skip
     * loadMethods.
     */
    static boolean methodsLoaded;
    /**
     * True only when all thirteen lookups in loadMethods succeeded.
     */
    static boolean available;
    
    static Method getXMethod;
    static Method getYMethod;
    static Method getPointerCountMethod;
    static Method findPointerIndexMethod;
    static Method getPressureAtMethod;
    static Method getHistorySizeMethod;
    static Method getHistoricalXMethod;
    static Method getHistoricalYMethod;
    static Method getHistoricalXAtMethod;
    static Method getHistoricalYAtMethod;
    static Method getHistoricalPressureMethod;
    static Method getHistoricalPressureAtMethod;
    static Method getHistoricalEventTimeMethod;

    /**
     * The wrapped event; instances are created only through wrap.
     */
    private MotionEvent event;

    private MotionEventReflector(MotionEvent aEvent) {
        event = aEvent;
    }

    /**
     * Any reflective failure, including an exception thrown by the target method, is printed and
     * turned into a null return. The public wrappers cast and unbox that null, so a failure
     * reaches the caller as a NullPointerException.
     */
    private Object invoke(Method method, Object[] args) {
        try {
            return method.invoke(event, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wrap a given MotionEvent in order to be able to call methods
     * through reflection.
     * @param aEvent the event to wrap
     * @return the wrapped MotionEvent if the running system
     * may invoke the wrapped methods. Null if the running system does
     * not support these methods.
     */
    public static MotionEventReflector wrap(MotionEvent aEvent) {
        if (!methodsLoaded) {
            loadMethods();
        }        
        if (!available) {
            return null;
        }
        else {
            return new MotionEventReflector(aEvent);
        }
    }

    private static void loadMethods() {
        try {

            // getMethod throws on the first missing signature, so the fields after it keep their
            // earlier values and available stays false.
            getXMethod = MotionEvent.class.getMethod("getX", new Class[] {int.class});
            getYMethod = MotionEvent.class.getMethod("getY", new Class[] {int.class});
            getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
            findPointerIndexMethod = MotionEvent.class.getMethod("findPointerIndex", new Class[] {int.class});
            getPressureAtMethod = MotionEvent.class.getMethod("getPressure", new Class[] {int.class});
            getHistorySizeMethod = MotionEvent.class.getMethod("getHistorySize");
            getHistoricalXMethod = MotionEvent.class.getMethod("getHistoricalX", new Class[] {int.class});
            getHistoricalYMethod = MotionEvent.class.getMethod("getHistoricalY", new Class[] {int.class});
            // The one- and two-argument overloads are separate handles; the int,int forms take a
            // history position and a pointer index.
            getHistoricalXAtMethod = MotionEvent.class.getMethod("getHistoricalX", new Class[] {int.class, int.class});
            getHistoricalYAtMethod = MotionEvent.class.getMethod("getHistoricalY", new Class[] {int.class, int.class});
            getHistoricalPressureMethod = MotionEvent.class.getMethod("getHistoricalPressure", new Class[] {int.class});
            getHistoricalPressureAtMethod = MotionEvent.class.getMethod("getHistoricalPressure", new Class[] {int.class, int.class});
            getHistoricalEventTimeMethod = MotionEvent.class.getMethod("getHistoricalEventTime", new Class[] {int.class});
            available = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on both success and failure, so a failed lookup is never retried.
        methodsLoaded = true;
    } 

    /**
     * @see android.view.MotionEvent#findPointerIndex(int)
     */
    public int findPointerIndex(int pointerId) {
        // pointerId is autoboxed into the argument array, and the Integer result is unboxed on
        // return.
        return (Integer)invoke(findPointerIndexMethod, new Object[] {pointerId});
    }

    /**
     * @see android.view.MotionEvent#getAction()
     */
    public int getAction() {
        return event.getAction();
    }

    /**
     * @see android.view.MotionEvent#getEventTime()
     */
    public long getEventTime() {
        return event.getEventTime();
    }

    /**
     * @see android.view.MotionEvent#getHistoricalEventTime(int)
     */
    public long getHistoricalEventTime(int pos) {
        return (Long) invoke(getHistoricalEventTimeMethod, new Object[] {pos});
    }

    /**
     * @see android.view.MotionEvent#getHistoricalPressure(int)
     */
    public float getHistoricalPressure(int pos) {
        return (Float)invoke(getHistoricalPressureMethod, new Object[] {pos});
    }

    /**
     * @see android.view.MotionEvent#getHistoricalPressure(int, int)
     */
    public float getHistoricalPressureAt(int pos, int pointerIndex) {
        return (Float)invoke(getHistoricalPressureAtMethod, new Object[] {pos, pointerIndex});
    }


    /**
     * @see android.view.MotionEvent#getHistoricalX(int)
     */
    public float getHistoricalX(int pos) {
        return (Float)invoke(getHistoricalXMethod, new Object[] {pos});
    }

    /**
     * @see android.view.MotionEvent#getHistoricalX(int, int)
     */
    public float getHistoricalXAt(int pos, int pointerIndex) {
        return (Float)invoke(getHistoricalXAtMethod, new Object[] {pos, pointerIndex});
    }

    /**
     * @see android.view.MotionEvent#getHistoricalY(int)
     */
    public float getHistoricalY(int pos) {
        return (Float)invoke(getHistoricalYMethod, new Object[] {pos});
    }

    /**
     * @see android.view.MotionEvent#getHistoricalY(int, int)
     */
    public float getHistoricalYAt(int pos, int pointerIndex) {
        return (Float)invoke(getHistoricalYAtMethod, new Object[] {pos, pointerIndex});
    }

    /**
     * @see android.view.MotionEvent#getHistorySize()
     */
    public int getHistorySize() {
        // Method.invoke accepts a null argument array for a method that takes no parameters.
        return (Integer)invoke(getHistorySizeMethod, null);
    }

    /**
     * @see android.view.MotionEvent#getPointerCount()
     */
    public int getPointerCount() {
        return (Integer)invoke(getPointerCountMethod, null);
    }

    /**
     * @see android.view.MotionEvent#getPressure()
     */
    public float getPressure() {
        return event.getPressure();
    }

    /**
     * @see android.view.MotionEvent#getPressure(int)
     */
    public float getPressureAt(int pointerIndex) {
        return (Float)invoke(getPressureAtMethod, new Object[] {pointerIndex});
    }

    /**
     * @see android.view.MotionEvent#getX()
     */
    public float getX() {
        // The single-pointer accessors need no reflection, so this calls the event directly.
        return event.getX();
    }

    /**
     * @see android.view.MotionEvent#getX(int)
     */
    public float getXAt(int pointerIndex) {
        return (Float)invoke(getXMethod, new Object[] {pointerIndex});
    }

    /**
     * @see android.view.MotionEvent#getY()
     */
    public float getY() {
        return event.getY();
    }

    /**
     * @see android.view.MotionEvent#getY(int)
     */
    public float getYAt(int pointerIndex) {
        return (Float)invoke(getYMethod, new Object[] {pointerIndex});
    }
}

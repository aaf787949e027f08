/*
 * Holds the cursor position on the remote screen and hands mouse traffic to a background
 * MouseThread that sends it through Sender. onMove updates and clamps the position and raises
 * moveFlag. The thread sends only the latest position, so rapid moves coalesce, and it drains
 * queued button events one at a time, at least 70 ms apart. start sets the screen bounds and
 * creates the thread, and stop ends it. A two-slot history of position and time samples feeds
 * applyFlick's velocity estimate, which predictOffset then decays exponentially.
 */
package app.cursor;

import app.flow.ComponentProvider;
import app.receiver.Sender;
import app.receiver.TransportLimits;
import worker.PausableThread;

import com.mivilin.ignition.android.rc.ui.ScreenView;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MouseController {

    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("MouseController");

    /**
     * True while a position change awaits sending; start and the thread clear it. Its own monitor
     * guards it so wakeThread's check and the thread's getAndSet do not interleave.
     */
    private final AtomicBoolean moveFlag = new AtomicBoolean(true);
    ScreenView stateListener = null;
    private final ComponentProvider provider;

    /**
     * Slot, 0 or 1, of history holding the newest sample; the other slot holds the one before it.
     */
    private int sampleIndex = 0;
    private ConcurrentLinkedQueue<MouseEvent> eventQueue = new ConcurrentLinkedQueue<MouseEvent>();
    private int mouseX, mouseY, screenWidth = 0, screenHeight = 0;
    /**
     * Time of the last position send; onMove wakes the thread only when this is over 40 ms old.
     */
    private volatile long lastMoveTime = 0;
    /**
     * Time of the last queued-event send, used for the 70 ms spacing.
     */
    private volatile long lastSendTime = 0;
    private boolean ready = false;
    private volatile boolean stopped = false;
    private volatile boolean running = false;
    private PausableThread thread;
    /**
     * Set by start so that the next onMove seeds both history slots and zeroes velocity.
     */
    private boolean resetVelocity = false;
    /**
     * leftButton is used for press/release events and by useLeftButton; rightButton is the button
     * the *Current click methods use.
     */
    private int leftButton = 1;
    private int rightButton = 1;
    ;
    /**
     * Set by onRemoteSize or setResolution and only read back through the getters here.
     */
    private int remoteWidth, remoteHeight;
    private boolean flickEnabled = true;

    public MouseController(ComponentProvider cFactory) {
        provider = cFactory;
        stateListener = cFactory.getController();
        // Rows hold x, y and time, each with two slots; velocity holds x and y in pixels per
        // millisecond.
        history = new long[3][];
        for (int i = 0; i < history.length; i++) {
            history[i] = new long[2];
        }
    }


    /**
     * Modulo of 2, always has the same sign as the second operand:
     * 0 % 2 = 0
     * 1 % 2 = 1
     * 2 % 2 = 0
     * 3 % 2 = 1
     * -1 % 2 = -1 + 2 = 1
     * -2 % 2 = -2 + 2 = 0
     */
    private int wrapIndex(int index) {
        // Only called with sampleIndex + 1, which is 1 or 2, giving 1 or 0: the slot other than
        // sampleIndex.
        if (index >= 2) { // Exception case: Nearest value less than index
            return index % 2;
        } else if (index < 0) { // Nearest value greater than index
            return (index % 2) + 2;
        } else { // Found it already!
            return index;
        }
    }

    private void stopThread() {
        stopped = true;
        if (thread != null) thread.wake();
    }

    /**
     * Velocity from the older to the newer sample: x 100 at 1000 ms, then 130 at 1020 ms, gives
     * 30/20 = 1.5 px/ms. Equal timestamps, as after a reset seeds both slots with the same time,
     * give 0.
     */
    private void computeVelocity(int component) {
        int previous = wrapIndex(sampleIndex + 1);
        long delay = history[2][sampleIndex] - history[2][previous];
        if (delay <= 0) {
            velocity[component] = 0;
            return;
        }
        long diff = history[component][sampleIndex] - history[component][previous];
        velocity[component] = (float) diff / delay;
    }

    /**
     * ln(0.995): velocity loses 0.5% per millisecond since the last sample.
     */
    private static final float flickDecayLog = (float) Math.log(0.995f);

    /**
     * Multiplies the stored velocity in place by 0.995^diff, so each call decays it further from
     * its current value, then returns velocity·diff; below 0.005 px/ms it snaps to zero. With diff
     * 10 ms and velocity 1.5 the factor is about 0.951 and the offset about 14.3 px.
     */
    private float predictOffset(int component, long time) {
        if (Math.abs(velocity[component]) < 0.005f) {
            velocity[component] = 0;
            return 0;
        }
        long diff = time - history[2][sampleIndex];
        // Under 100 ms the argument stays above about -0.5, where the cubic series is close to
        // exp: at -0.5 it gives 0.604 against 0.607.
        if (diff < 100) {
            velocity[component] *= expApprox(flickDecayLog * diff);
        } else {
            velocity[component] *= Math.exp(flickDecayLog * diff);
        }
        return (float) velocity[component] * diff;
    }

    /**
     * Third-order Taylor series of e^arg.
     */
    private float expApprox(float arg) {
        float arg2 = arg * arg;
        return 1 + arg + arg2 / 2 + arg2 * arg / 6;
    }

    private long[][] history;
    private float[] velocity = new float[2];

    private void recordSample(int index, long x, long y, long time) {
        history[0][index] = x;
        history[1][index] = y;
        history[2][index] = time;
    }

    /**
     * Width and height are read as ints at offsets 8 and 12 of the limits message; isReady then
     * reports true until clearReady.
     */
    public void onRemoteSize(TransportLimits limits) {
        this.remoteWidth = limits.readInt(8);
        this.remoteHeight = limits.readInt(12);
        this.ready = true;
        // The surface is looked up now: at construction (a field initialiser of the controller)
        // none was registered yet, so the render request never happened.
        stateListener = provider.getController();
        if (stateListener != null) {
            stateListener.showMessage("mouse move");
        }
    }

    /**
     * Uses the same 0.005 px/ms threshold below which predictOffset zeroes a component.
     */
    public boolean isFlicking() {
        return this.flickEnabled && ((Math.abs(velocity[0]) >= 0.005f) || (Math.abs(velocity[1]) >= 0.005f));
    }


    public boolean isReady() {
        return this.ready;
    }

    /**
     * The position is clamped to the screen size given to start.
     */
    public void onMove(int x, int y) {
        long now = System.currentTimeMillis();

        // After start, both slots are filled with the current position and time so the first
        // computed velocity is zero.
        if (resetVelocity) {
            for (int i = 0; i < 2; i++) {
                // zero velocity, freeze first and last samples at current position
                recordSample(i, x, y, now);
            }
        }
        mouseX = x;
        mouseY = y;
        clampPosition();
        moveFlag.set(true);

        // Send movement messages no more than 25 times a second
        if (lastMoveTime + 40 < System.currentTimeMillis()) {
            if (thread != null) thread.wake();
        }

        // The slot advances only when the time differs from the newest sample, so moves within one
        // millisecond overwrite it rather than creating a zero-length interval.
        if (history[2][sampleIndex] != now &&
                ++sampleIndex >= 2) {
            sampleIndex = 0;
        }
        recordSample(sampleIndex, x, y, now);
        if (resetVelocity) {
            velocity[0] = velocity[1] = 0;
            resetVelocity = false;
        }
    }

    public int getLeftButton() {
        return leftButton;
    }

    public int getX() {
        return mouseX;
    }

    public int getY() {
        return mouseY;
    }

    public int getRemoteWidth() {
        return remoteWidth;
    }

    public int getRemoteHeight() {
        return remoteHeight;
    }

    public float predictOffsetX(long time) {
        return predictOffset(0, time);
    }

    public float predictOffsetY(long time) {
        return predictOffset(1, time);
    }

    /**
     * Creates the MouseThread, so clicks queued before it are only sent once it runs. A zero width
     * or height turns off upper clamping on that axis. Clearing moveFlag under its lock drops any
     * move from before the start. A new thread is made only while running is false; the thread
     * itself sets and clears running.
     */
    public void start(int width, int height) {
        stopped = false;
        screenWidth = width;
        screenHeight = height;

        lastMoveTime = System.currentTimeMillis();
        lastSendTime = System.currentTimeMillis();
        resetVelocity = true;

        this.clampPosition();
        this.setLeftButton(1);
        this.useLeftButton();

        synchronized (moveFlag) {
            moveFlag.set(false);
        }

        if (!running) {
            thread = new MouseThread();
            thread.start();
        }
    }

    public void useLeftButton() {
        setRightButton(leftButton);
    }

    public void singleClickCurrent() {
        singleClick(rightButton);
    }


    /**
     * The two arguments fill the event's action and button fields; the position is the current
     * cursor, not x and y.
     */
    public void enqueue(int x, int y) {
        eventQueue.add(new MouseEvent(mouseX, mouseY, x, y));
    }

    /**
     * True queues a press (action 1), false a release (action 2), both with leftButton at the
     * current position.
     */
    public void sendButtonEvent(boolean b) {
        wakeThread();
        if (b) {
            eventQueue.add(new MouseEvent(mouseX, mouseY, 1, leftButton));
        } else {
            eventQueue.add(new MouseEvent(mouseX, mouseY, 2, leftButton));
        }
        if (thread != null) {
            thread.wake();
        } else {
            if (FileLogger.consoleEnabled) {
                LOG.error("Mouse controller thread is null!", FileLogger.ZONE_X);
            }
        }
    }

    /**
     * Wakes the thread only when a position change is pending; within each loop the position is
     * sent before any queued event.
     */
    public void wakeThread() {
        synchronized (moveFlag) {
            if (!moveFlag.get()) {
                return;
            }
            if (thread != null) {
                thread.wake();
            }
        }
    }

    /** The size of the remote screen. */
    public void setResolution(int width, int height) {
        this.remoteWidth = width;
        this.remoteHeight = height;
    }

    /** Puts the cursor at the given remote position, e.g. the centre of a new screen. */
    public void setViewCenter(int x, int y) {
        onMove(x, y);
    }

    /** Queues a button action (1 press, 2 release) for the given buttons and sends it. */
    public void sendButtonAction(int action, int buttons) {
        enqueue(action, buttons);
        if (thread != null) {
            thread.wake();
        }
    }

    /** The button that taps and clicks use: 1 left, 2 right. */
    public void setMouseButton(int button) {
        setLeftButton(button);
        useLeftButton();
    }

    public void setLeftButton(int button) {
        leftButton = button;

    }

    public void setRightButton(int button) {
        rightButton = button;
    }

    public void setFlickEnabled(boolean state) {
        this.flickEnabled = state;
    }

    public void clearVelocity() {
        this.velocity[0] = 0;
        this.velocity[1] = 0;
    }

    public void clearReady() {
        this.ready = false;
    }


    /**
     * On a 1920×1080 screen x 2000 becomes 1919 and y -5 becomes 0; with screenWidth 0 only
     * negative x is corrected.
     */
    public void clampPosition() {
        //Clamp Cursor in the screen area
        if (mouseX >= screenWidth && screenWidth > 0) {
            mouseX = screenWidth - 1;
        } else if (mouseX < 0) {
            mouseX = 0;
        }
        if (mouseY >= screenHeight && screenHeight > 0) {
            mouseY = screenHeight - 1;
        } else if (mouseY < 0) {
            mouseY = 0;
        }
    }

    /**
     * Queues a press then a release at the current position; the thread sends them at least 70 ms
     * apart.
     */
    public void singleClick(int button) {
        LOG.debug("Single mouse click x:" + mouseX + " y:" + mouseY, FileLogger.ZONE_X);
        wakeThread();
        eventQueue.add(new MouseEvent(mouseX, mouseY, 1, button));
        eventQueue.add(new MouseEvent(mouseX, mouseY, 2, button));

        if (thread != null) {
            thread.wake();
        } else {
            if (FileLogger.consoleEnabled) {
                LOG.error("Mouse controller thread is null!", FileLogger.ZONE_X);
            }
        }
    }

    public void doubleClickCurrent() {
        doubleClick(rightButton);
    }


    /**
     * Two press/release pairs; with the 70 ms spacing the four events span more than 210 ms.
     */
    public void doubleClick(int button) {
        LOG.debug("Double mouse click x:" + mouseX + " y:" + mouseY, FileLogger.ZONE_X);
        wakeThread();
        eventQueue.add(new MouseEvent(mouseX, mouseY, 1, button));
        eventQueue.add(new MouseEvent(mouseX, mouseY, 2, button));
        eventQueue.add(new MouseEvent(mouseX, mouseY, 1, button));
        eventQueue.add(new MouseEvent(mouseX, mouseY, 2, button));
        if (thread != null) {
            thread.wake();
        } else {
            if (FileLogger.consoleEnabled) {
                LOG.error("Mouse controller thread is null!", FileLogger.ZONE_X);
            }
        }
    }

    public void applyFlick(float scale) {
        if (true == flickEnabled) {
            computeVelocity(0);
            computeVelocity(1);

            // Drop flicks below the speed threshold
            if (velocity[0] * velocity[0] + velocity[1] * velocity[1] < 0.090f / scale / scale) {
                velocity[0] = 0;
                velocity[1] = 0;
            }
            LOG.debug("flick speed: " + (scale * Math.sqrt(velocity[0] * velocity[0] + velocity[1] * velocity[1]))
                    + " threshold: " + 0.3f, FileLogger.ZONE_X);
        }
    }

    /**
     * Stops the mouse thread.
     */
    public void stop() {
        stopThread();
    }

    private class MouseThread extends PausableThread {

        @Override
        public void run() {
            running = true;

            while (!stopped) {

                // Don't wake for movement for 40msec after you last sent it
                awaitSignalTimeout(40);
                if (stopped) break;

                boolean hasMoved;
                // getAndSet reads and clears the pending move in one step, so moves made while
                // sending raise it again for the next loop.
                synchronized (moveFlag) {
                    hasMoved = moveFlag.getAndSet(false);
                }
                if (hasMoved) {
                    Sender.sendMouseAction(mouseX, mouseY, 0, 0);
                    lastMoveTime = System.currentTimeMillis();
                }
                // Don't send the next event for 70 msec after sending last event
                if (!eventQueue.isEmpty() && System.currentTimeMillis() - lastSendTime > 70) {
                    MouseEvent ev = eventQueue.poll();
                    Sender.sendMouseAction(ev.x, ev.y, ev.action, ev.clicks);
                    lastSendTime = System.currentTimeMillis();
                }
            }
            // Clearing running lets a later start create a new thread.
            running = false;
            stopped = false;
        }
    }

    class MouseEvent {

        private int x, y, action, clicks;

        /**
         * Constructor
         *
         * @param x      Mouse X coordinate
         * @param y      Mouse Y coordinate
         * @param action Event type
         * @param clicks No. of clicks
         */
        public MouseEvent(int x, int y, int action, int clicks) {
            this.x = x;
            this.y = y;
            this.action = action;
            // Button values above 3 are sent as 2.
            this.clicks = clicks > 3 ? 2 : clicks;
        }
    }
}

/*
 * Runs one render-scheduling thread that asks RemoteController to render the surface whenever a
 * refresh was requested or the controller reports that rendering is needed. Between passes it
 * blocks in awaitSignal until wake is called, then sleeps until any time set with scheduleAfter.
 * requestRender marks a refresh and wakes the thread only when told to, and flushPending wakes it
 * for a refresh marked earlier. startInstance2 starts the shared instance; stopInstance sets the
 * stop flag, wakes the loop so it can exit and drops the instance.
 */
package worker;

import config.AppConfig;
import app.flow.RemoteController;
import app.crash.CrashReporter;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * A worker thread, to handle rendering requests.
 */
public class RenderingTimer extends PausableThread {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("RenderingTimer");
    private static volatile RenderingTimer instance = null;
    /**
     * Absolute time in ms before which the loop does not start its next pass; a time already past
     * means no delay.
     */
    private volatile long wakeTime = 0L;
    /**
     * used on stop() request
     */
    private volatile boolean stopRequested = false;
    /**
     * indicates, that there is a pending refresh, the refresh is needed, if true
     */
    private volatile boolean pendingRefresh = false;

    private RenderingTimer() {
    }


    /**
     * Stops the instance and removes it.
     */
    public synchronized static void stopInstance() {
        if (instance != null) {
            log.debug("Clearing instance. (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
            instance.stopWork2();
            // release worker instance
            instance = null;
        }
    }


    /**
     * Singleton creator
     *
     * @return the instance
     */
    public synchronized static RenderingTimer getInstance() {
        if (instance == null) {
            log.debug("Creating new instance. (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
            instance = new RenderingTimer();
            instance.setName("RenderingTimer");
        }

        return instance;
    }

    /**
     * Starts the instance.
     */
    public synchronized static void startInstance2() {
        log.trace("startInstance(). (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);

        RenderingTimer thread = RenderingTimer.getInstance();
        if (thread.isAlive() == false) {
            thread.start();
        } else {
            log.warning("Already started. (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
        }
    }


    /**
     * Stops the timer's work.
     */
    private void stopWork2() {
        log.trace("stopWork() (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
        stopRequested = true;
        // The wake is needed because the loop may be blocked in awaitSignal and would not see the
        // flag until woken.
        wake();
    }


    /**
     * A second request while one is pending changes nothing, even with override; without override
     * the render waits for the next wake, for example from flushPending.
     */
    public void requestRender(String sender, boolean override) {
        if (pendingRefresh == false) {
            pendingRefresh = true;
            if (override)
                wake();
        }

    }


    /**
     * Only delays the pass after the next wake; scheduleAfter(100) at 1000 ms and a wake at 1030
     * ms make the loop sleep 70 ms.
     */
    public void scheduleAfter(long ms) {
        wakeTime = System.currentTimeMillis() + ms;
    }


    public void flushPending() {
        if (pendingRefresh)
            wake();
    }



    /**
     * Method run on starting the thread.
     */
    @Override
    public void run() {
        super.run();

        Thread.currentThread().setPriority(AppConfig.RENDER_THREAD_PRIORITY);
        log.debug("Started. (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);

        try {
            while (stopRequested == false) {
                // Renders when a refresh is pending or rendering is needed; the non-short-circuit
                // & evaluates isRenderingNeeded on every pass. The flag is cleared before the
                // render, so a request made during it is kept for the next pass.
                if ((!(pendingRefresh == false & RemoteController.getOrCreate(false).isRenderingNeeded() == false))) {
                    pendingRefresh = false;
                    RemoteController.getOrCreate(false).requestSurfaceRender("RenderingTimer");
                }

                // make the execution of this thread 'pausable'
                awaitSignal();
                long remaining = wakeTime - System.currentTimeMillis();
                if (remaining > 0)
                    try {
                        Thread.sleep(remaining);
                    } catch (
                            InterruptedException e) {

                    }
            }
        } catch (Exception ex) {
            // Unexpected exceptions end the loop and are reported as crashes.
            CrashReporter.reportCrash(ex);
        }

        // zero the instance if this is the one..
        synchronized (RenderingTimer.class) {
            // Cleared only if this is still the current instance, so one created after
            // stopInstance is kept.
            if (instance == this)
                instance = null;
        }
        log.debug("Stopped. (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
    }
}

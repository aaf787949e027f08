package app.tasks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.controller.MainController;

import com.mivilin.ignition.android.util.FileLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <code>BaseAsyncTask</code> is a base class for asynchronous operations in the app.
 * It extends {@link LmiAsyncTask}. Its results are delivered to a listener
 * ({@link TaskCallback}), which is either set directly or looked up as the fragment
 * registered under the task's tag.
 */
public class BaseAsyncTask extends LmiAsyncTask<Long, Long, Long> {

    TaskCallback listener;

    String tag;

    protected long startTime;

    /**
     * Static, so one retry flag is shared by every task. Any task's constructor and any successful
     * lookup set it back to true.
     */
    private static boolean retryAllowed;

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("BaseAsyncTask");

    // singleton for all the BaseAsyncTasks
    private static ExecutorService executor = null;

    /**
     * Creates a task whose results go to the fragment with the given tag.
     *
     * @param tagName tag of the fragment that listens to this task
     */
    public BaseAsyncTask(String tagName) {
        super();
        tag = tagName;
        startTime = System.currentTimeMillis();
        // Creating a task re-arms the single retry in findListener for all tasks, because the flag
        // is static.
        retryAllowed = true;
        ensureExecutor();
    }

    /**
     * Capacity 1, so at most one response is held at a time. Callers clear it before a new request
     * so that an older response is not read as the answer.
     */
    protected ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);

    public BaseAsyncTask() {
        // this(null) has already created the executor, so the call below finds it set and does
        // nothing.
        this(null);
        ensureExecutor();
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    public Object awaitResponse(Object defaultValue) throws InterruptedException {
        MainController controller = MainController.getInstance();
        return controller.waitForResult(queue, defaultValue);
    }

    public void clearListener() {
        setListener(null);
    }

    public void clearQueue() {
        queue.clear();
    }


    @Override
    protected Long doInBackground(Long... params) {
        // do nothing here
        return null;
    }

    public void start() {
        execute(0L);
    }

    /**
     * Returns the listener of this task. If no listener has been set, it is looked up
     * among the fragments by the given tag.
     *
     * @param fragmentTag is fragment tag which is stored in this task instance
     * @return the listener, or null if there is none
     */
    public TaskCallback getListener(String fragmentTag) {
        // A listener set directly takes precedence. The fragment found by tag is returned but
        // never stored in listener.
        if (currentListener() != null) {
            return listener;
        }
        return findListener(fragmentTag);
    }

    public TaskCallback currentListener() {
        return listener;
    }

    public String getTag() {
        return tag;
    }

    public long getStartTime() {
        return startTime;
    }

    public void enqueue(final Object o) {
        MainController.getInstance().signalDialog(queue, o);
    }

    private static TaskCallback findListener(final String fragmentTag) {
        TaskCallback newListener = null;
        try {
            final FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
            Fragment f = null;
            if (fm != null) {
                f = fm.findFragmentByTag(fragmentTag);
            }
            if (f != null && f instanceof TaskCallback) {
                newListener = (TaskCallback) f;
            }
            else {
                newListener = null;
            }
            // A lookup that does not throw re-arms the retry, even when it finds no fragment.
            retryAllowed = true;
        } catch (Exception e) {
            log.error("Can't find " + fragmentTag + " in fragmentManager!!!", FileLogger.ZONE_Y);
            // After an exception the lookup runs once more, 200 ms later. That nested call sees
            // retryAllowed false, so a second exception returns null instead of recursing again.
            if (retryAllowed) {
                // retry once after a short pause
                retryAllowed = false;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    log.error("getItaskListener() parentFragmentTag" + fragmentTag + " " + ie.getMessage(), FileLogger.ZONE_Y);
                }
                newListener = findListener(fragmentTag);
            }
        }
        return newListener;
    }

    private void ensureExecutor() {
        if (executor == null) {
            // Keeps 10 core threads. Extra threads, up to 128, start only once the fair 10-slot
            // queue is full, and stop after 1 s idle. When all of them are busy, the submitting
            // thread runs the task itself.
            executor = new ThreadPoolExecutor(
                    10, // core_pool_size
                    128, // maximum_pool_size
                    1, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(10, true),
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }
    }
}

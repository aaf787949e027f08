/*
 * Handles a thread's uncaught throwables: an Exception goes to CrashReporter.reportCrash to become
 * a crash report, and any other Throwable is logged and then passed to the handler that was
 * installed before.
 */
package app.crash;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Helper class for replacing the default exception handler of the app.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("GuardianExceptionHandler");
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // On this path the previous handler is never called. If reportCrash returns early, because
        // there is no context or a report is already in progress, the exception goes no further.
        if (e instanceof Exception) {
            CrashReporter.reportCrash((Exception) e);
        } else {
            try {
                log.errorWithThrowable("Uncaught throwable: ", e, FileLogger.ZONE_T);
            } catch (Throwable tr) {
            }
            if (null != previousHandler) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }

}

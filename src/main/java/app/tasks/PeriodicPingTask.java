/*
 * Pings the native session from a background loop on every tenth pass, with a 5 s sleep after each
 * pass, so about once every 50 seconds. The loop ends on cancel, on the first nonzero ping code,
 * or when the controller, its connection controller or a login that matches ptr is missing.
 * onPostExecute only logs a nonzero final code.
 */
package app.tasks;

import com.mivilin.ignition.android.util.FileLogger;
import app.controller.MainController;
import app.controller.SiteConnectionController;

public class PeriodicPingTask extends BaseAsyncTask {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("PeriodicPingTask");

    private long ptr;

    /**
     * No parent fragment tag is given; the result reaches only the log.
     */
    public PeriodicPingTask(long ptr) {
        this.ptr = ptr;
    }

    @Override
    protected void onPostExecute(Long lngErrorCode) {
        if (lngErrorCode != 0) {
            log.error("Ping task finished with error code: " + Long.toHexString(lngErrorCode), FileLogger.DEBUG + FileLogger.ZONE_Y);
        }
    }

    @Override
    protected Long doInBackground(Long... params) {
        long errCode = 0;
        log.debug("PeriodicPingTask. Start. ", FileLogger.DEBUG + FileLogger.ZONE_Y);
        int pingCount = 0;
        while (!isCancelRequested()) {
            try {
                if (pingCount % 10 == 0) {
                    MainController controller = MainController.getInstance();
                    if (controller != null) {
                        SiteConnectionController connController = controller.getConnectionController(false);
                        if (connController != null) {
                            // Pings only while logged in and while the current native controller
                            // equals ptr, so a task left over from an earlier session stops at its
                            // next ping pass.
                            if (connController.isLoggedIn() && connController.getNativeController(false) == ptr) {
                                log.warning("Ping...", FileLogger.DEBUG + FileLogger.ZONE_Y);
                                errCode = MainController.getIgnitionLib().ping(ptr);
                            } else {
                                log.warning("Ping skipped... we are not connected.", FileLogger.DEBUG + FileLogger.ZONE_Y);
                                errCode = -1073741818L;
                            }
                        } else {
                            log.warning("Ping skipped... there is no connection controller.", FileLogger.DEBUG + FileLogger.ZONE_Y);
                            errCode = -1073741818L;
                        }
                    } else {
                        log.warning("Ping skipped... there is no controller.", FileLogger.DEBUG + FileLogger.ZONE_Y);
                        errCode = -1073741818L;
                    }
                    // Any nonzero code ends the loop before the counter is increased and before
                    // the sleep.
                    if (errCode != 0) {
                        break;
                    }
                }
                pingCount++;
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // This code does not break the loop. Only a ping pass ends it, and that pass
                // assigns errCode anew.
                errCode = -1073741820L;
            } catch (Exception e) {
                // Any other exception ends the loop at once with this code.
                errCode = -1073741818L;
                break;
            }
        }
        log.debug("PeriodicPingTask. Finish. ", FileLogger.DEBUG + FileLogger.ZONE_Y);
        return errCode;
    }
}

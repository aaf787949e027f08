/*
 * Loads the details of one host on a background thread by calling getHostDetails with the id and
 * the Host object, then hands that same Host to the listener on success. Errors go to onError
 * unless the task was cancelled.
 */
package app.tasks;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.util.FileLogger;
import app.controller.MainController;
import app.controller.MainFlows;

public class LoadHostDetailsTask extends BaseAsyncTask {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("LoadHostDetails");

    long hostId;

    Host host;

    public LoadHostDetailsTask(long hostId, Host host, String parentFragmentTag) {
        super(parentFragmentTag);
        this.hostId = hostId;
        this.host = host;
    }

    @Override
    protected void onPostExecute(Long lngErrorCode) {
        log.trace("LoadHostInfo. onPostExecute(" + (lngErrorCode != null ? Long.toHexString(lngErrorCode) : "null") + ")", FileLogger.DEBUG + FileLogger.ZONE_Y);
        try {
            if (tag != null) {
                TaskCallback callback = getListener(tag);
                if (callback != null) {
                    // A cancel suppresses both success and error callbacks, and an error passes
                    // the raw code, which may be null.
                    if (lngErrorCode != null && lngErrorCode == 0 && !isCancelRequested()) {
                        callback.onSuccess(getStartTime(), host);
                    } else {
                        if (!isCancelRequested()) {
                            callback.onError(getStartTime(), lngErrorCode);
                        }
                    }
                } else {
                    MainController.getInstance().removeFinishedTask(this);
                }
            }
        } finally {
            // Runs in finally, so taskFinished is signalled even when a callback throws or no
            // listener is registered.
            MainFlows.Companion.taskFinished(tag, startTime);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (tag != null) {
            TaskCallback callback = getListener(tag);
            if (callback != null) {
                callback.onProgress(getStartTime(), values[0].intValue());
            }
        }
    }

    @Override
    protected Long doInBackground(Long... params) {
        log.trace("LoadHostInfo. Start. Param: " + host, FileLogger.DEBUG + FileLogger.ZONE_Y);
        publishProgress(new Long[]{50L});
        // The int result from getHostDetails is widened to long.
        return (long) MainController.getIgnitionLib().getHostDetails(hostId, host);
    }
}

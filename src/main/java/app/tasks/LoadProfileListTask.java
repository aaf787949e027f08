/*
 * Fetches the profile list into a ProfileList on a background thread and hands it, with the
 * allowEmpty flag, to the listener registered under the parent fragment tag. Failures go to
 * onError unless the task was cancelled.
 */
package app.tasks;

import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.util.FileLogger;
import app.controller.MainController;

public class LoadProfileListTask extends BaseAsyncTask {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("LoadProfileList");

    /**
     * Not checked in this class; it is only forwarded to onSuccess for the listener to act on.
     */
    private boolean allowEmpty = false;
    long ptr;

    ProfileList profiles;

    public LoadProfileListTask(long ptr, String parentFragmentTag, boolean allowEmpty) {
        super(parentFragmentTag);
        this.ptr = ptr;
        profiles = new ProfileList();
        this.allowEmpty = allowEmpty;
    }

    @Override
    protected void onPostExecute(Long result) {
        log.info("LoadProfileList. onPostExecute(" + (result != null ? Long.toHexString(result) : "null") + ")", FileLogger.DEBUG + FileLogger.ZONE_Y);
        if (tag != null) {
            TaskCallback callback = getListener(tag);
            if (callback != null) {
                if (result != null && result == 0 && !isCancelRequested()) {
                    callback.onSuccess(getStartTime(), profiles, allowEmpty);
                } else {
                    if (!isCancelRequested()) {
                        callback.onError(getStartTime(), result);
                    }
                }
            } else {
                // Without a listener for the tag, the controller is asked to drop this finished
                // task.
                MainController.getInstance().removeFinishedTask(this);
            }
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
        log.debug("LoadProfileList. Start.", FileLogger.DEBUG + FileLogger.ZONE_Y);
        publishProgress(new Long[]{50L});
        // The int code from getProfileList becomes the Long result that onPostExecute receives.
        Long error = Integer.valueOf(MainController.getIgnitionLib().getProfileList(ptr, profiles)).longValue();
        return error;
    }

}

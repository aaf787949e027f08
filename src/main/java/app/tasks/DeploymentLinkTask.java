package app.tasks;

import com.mivilin.ignition.android.nativeif.ComplexJNIObject;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;

import app.controller.MainController;
import app.controller.MainFlows;

/**
 * {@code DeploymentLinkTask} represents an async task which generates a deployment link.
 */
public class DeploymentLinkTask extends BaseAsyncTask {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("GenerateDeploymentLink");

    /**
     * Null until doInBackground runs, and stays null if the library returned no result.
     */
    private ComplexJNIObject result;
    private long requestId;

    /**
     * Initiates the Creation process.
     */
    @Override
    protected Long doInBackground(final Long... params) {
        long errorCode;
        // Update the progress
        publishProgress(50L);
        MainController.getInstance();
        // Generate the deployment link
        result = MainController.getIgnitionLib().generateDeploymentLink(requestId);
        if (result != null) {
            errorCode = result.getErrorCode();
        } else {
            log.error("GenerateDeploymentLink: doInBackground() no jniResult", FileLogger.ZONE_Y);
            // -1 marks a missing result, so a code of 0 always comes with a non-null result.
            errorCode = -1;
        }

        return errorCode;
    }

    /**
     * Forwards the progress to the listener.
     */
    @Override
    protected void onProgressUpdate(final Long... value) {
        if (tag != null) {
            final TaskCallback listener = getListener(tag);

            if (listener != null) {
                listener.onProgress(getStartTime(), (int) value[0].longValue());
            }
        }
    }

    /**
     * Sends the result to the listener.
     */
    @Override
    protected void onPostExecute(final Long errorCode) {
        log.trace("GenerateDeploymentLink. onPostExecute("
                + (errorCode != null ? Long.toHexString(errorCode) : "null") + ")", FileLogger.ZONE_Y);

        if (tag != null) {
            final TaskCallback callback = getListener(tag);

            if (callback != null) {
                if (errorCode != null && errorCode == 0 && !isCancelRequested() && result != null) {
                    callback.onSuccess(getStartTime(), result.getAnswer());

                    // Create SUS LMI track property
                    LMITrackHelper.getSingleClientUseSummaryProperties(false)
                            .putBoolean(LMITrackHelper.PROP_CSUS_CREATE_DEPLOY_LINK, true);

                } else if (!isCancelRequested()) {
                    // A cancelled task calls neither onSuccess nor onError.
                    callback.onError(getStartTime(), errorCode);
                }
            } else {
                // With no listener found, the task is removed from the controller's tasks.
                MainController.getInstance().removeFinishedTask(this);
            }
        }
        // Runs in every case, including cancellation, a missing listener and a null tag.
        MainFlows.Companion.closeProgressBar(tag, startTime);
    }

    public DeploymentLinkTask(final long requestId, final String tag) {
        super(tag);
        this.requestId = requestId;
    }
}

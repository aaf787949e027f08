/*
 * Registers a files client for the given client id on a background thread and reports the result
 * to the TaskCallback looked up by tag. doInBackground clears the response queue and calls
 * registerNewFilesClient. That call fills a string map, which becomes the FMFilesParams read
 * through getFilesParams; progress 20 and 40 is published on the way. onPostExecute passes the
 * task itself to onSuccess or onError, with a fixed code when cancelled, and then sends a command
 * to the controller. handleError maps library error codes to message ids reported through the
 * settings, or reports the error's own text when it carries one.
 */
package app.tasks;

import app.controller.MainController;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.HashMap;

@SuppressWarnings({"WeakerAccess"})
public class FilesLoginTask extends BaseAsyncTask implements LoginErrorHandler {

    // Passed to registerNewFilesClient in doInBackground.
    private long clientId;
    // Read by handleError for codes -2147483642 and 69 when they carry no text: while false, the
    // generic message id is kept.
    private boolean retryPending = false;
    // Null until doInBackground builds it, even when registration fails.
    private FMFilesParams filesParams = null;
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("Async - FilesLoginTask");

    public FilesLoginTask(final long clientId, final String tag) {
        super(tag);
        this.clientId = clientId;
    }

    public FMFilesParams getFilesParams() {
        return filesParams;
    }

    /**
     * Sends the feedback about login status.
     */
    @Override
    protected void onPostExecute(final Long errorCode) {
        log.trace("OnPostExecute. ErrorCode: " + (errorCode != null ? Long.toHexString(errorCode) : "null"),
                FileLogger.ZONE_Y + FileLogger.ZONE_K + FileLogger.WARNING + FileLogger.ZONE_P);
        // Locks on the task, the same monitor onProgressUpdate uses, so the two callbacks never
        // run their listener calls at the same time.
        synchronized (this) {
            if (tag != null) {
                final TaskCallback callback = getListener(tag);

                if (callback != null) {
                    if (errorCode != null && errorCode == 0 && !isCancelRequested()) {
                        // Passes the task itself so the listener can read getFilesParams.
                        callback.onSuccess(getStartTime(), this);
                    } else if (!isCancelRequested()) {
                        callback.onError(getStartTime(), errorCode, this);
                    } else {
                        // cancelled
                        callback.onError(getStartTime(), -1073741821, this);
                    }
                } else {
                    // Without a listener the task is dropped from the controller's tasks.
                    MainController.getInstance().removeFinishedTask(this);
                }
            }
        }
        // Sent in every case, including a null tag and a missing listener.
        MainController.getInstance().sendCommand("FilesLoginTask executed.");
    }

    /**
     * Updates Progressbar while connecting.
     */
    @Override
    protected void onProgressUpdate(final Long... value) {
        log.trace("OnProgressUpdate. Value: " + value[0],
                FileLogger.ZONE_Y + FileLogger.ZONE_W + FileLogger.ZONE_K + FileLogger.WARNING + FileLogger.ZONE_P);
        synchronized (this) {
            if (tag != null) {
                final TaskCallback listener = getListener(tag);

                if (listener != null) {
                    listener.onProgress(getStartTime(), value[0].intValue());
                }
            }
        }
    }

    // Returns true once an error is reported or skipped, that is, a non-zero code or a value while
    // no cancel is requested; false otherwise.
    @Override
    public boolean handleError(final int errorCode, final String value, final String answer) {
        boolean ok = false;

        if (errorCode != 0 || value != null) {
            if (!isCancelRequested()) {
                String msg = "";
                // Codes the switch does not list keep this generic id.
                int id = 438;

                // Example: code 11 sets id 355, which is reported with the answer ticket.
                switch (errorCode) {
                    case -2147483647:
                        id = 389;
                        break;
                    case -2147483642:
                    // With text, the text itself is reported instead of an id.
                    case 69: {
                        // if this error comes and there is meaningful information in it,
                        // we should show it also!!!
                        if (value != null && value.length() > 0) {
                            msg = value;
                            id = -1;
                        } else if (retryPending == false) {
                            // without a text, the generic message is shown unless a retry is pending
                            retryPending = false;
                        } else {
                            id = -1;
                        }
                        break;
                    }
                    case -1073741819:
                        id = 49;
                        break;
                    case 11:
                        id = 355;
                        break;
                    case 66:
                    case 68:
                        id = 322;
                        break;
                    case 500:
                        // Code 500 sets -1 and leaves msg empty, so nothing is reported, yet true
                        // is returned.
                        id = -1;
                        break;
                    case -2147483631:
                    case -2147483627:
                        id = 94;
                        break;
                    case -2147483630:
                        id = 59;
                        break;
                    case -2147483629:
                        id = 188;
                        break;
                    case -2147483628:
                        id = 551;
                        break;
                    default: {
                        break;
                    }
                }
                ok = true;
                if (id != -1) {
                    // Reached for every id other than -1, including the default 438.
                    MainController.getSettings().reportErrorCode(id, answer);
                } else if (msg.length() > 0) {
                    MainController.getSettings().reportMessageWithTicket(msg, answer);
                }
            }
        }
        return ok;
    }

    /**
     * Initiates the Connection process.
     */
    @Override
    protected Long doInBackground(final Long... params) {
        // Clears the queue so a response left from an earlier prompt is not read later.
        clearQueue();

        publishProgress(20L);
        HashMap<String, String> paramMap = new HashMap<>();
        // The library fills paramMap; it is turned into filesParams whatever the code.
        final long errorCode = MainController.getIgnitionLib().registerNewFilesClient(clientId, paramMap);
        filesParams = new FMFilesParams(paramMap);
        // Progress 40 is not published after a cancel request.
        if (!isCancelRequested()) {
            publishProgress(40L);
        }

        return errorCode;
    }
}

/*
 * Runs a host login on a background thread and reports the result to the TaskCallback registered
 * under the parent fragment tag. The constructor either adopts the supplied
 * HostLoginNativeCallbacks and copies their domain and login type, or builds new callbacks around
 * the Host. doInBackground passes the id, flags and credential choice to doHostLogin, then
 * onPostExecute routes the code to onSuccess or onError and detaches the task from the callbacks.
 * handleError maps library error codes to message ids, reports them through the settings object
 * and may clear stored login preferences.
 */
package app.tasks;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.nativeif.HostLoginNativeCallbacks;
import com.mivilin.ignition.android.util.FileLogger;
import app.controller.MainController;
import app.errors.AppInfo;

/**
 * Performs async login against to a computer
 */
public class HostLoginTask extends BaseAsyncTask implements LoginErrorHandler {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("Async - HostLoginTask");

    private HostLoginNativeCallbacks callbacks;
    private long hostId;
    private int flags = 0;
    private boolean useStoredCredentials = false;
    /**
     * Fallback domain and login type, returned by the getters only while callbacks is null; the
     * constructor overwrites them from supplied callbacks.
     */
    private String hostDomain = "";
    private int loginType = 9;

    /**
     * Set by code -1073741819; a later 69 or -2147483642 without HTML text then gets message id -1
     * with an empty message, so nothing is reported.
     */
    private boolean authFailed = false;


    /**
     * Passes null callbacks, so new callbacks are built only for a non-null host; with a null
     * host, callbacks stays null.
     */
    public HostLoginTask(long hostId, Host host, int flags, boolean useStoredCredentials, String parentFragmentTag) {
        this(hostId, host, null, flags, useStoredCredentials, parentFragmentTag);
    }

    public HostLoginTask(long hostId, Host host, HostLoginNativeCallbacks callbacks, int flags, boolean useStoredCredentials, String parentFragmentTag) {
        super(parentFragmentTag);
        // Supplied callbacks take precedence, and host is ignored in this branch.
        if (callbacks != null) {
            setCallbacks(callbacks);
            hostDomain = callbacks.getHostDomain();
            loginType = callbacks.getHostLoginType();
        } else {
            if (host != null) {
                setCallbacks(new HostLoginNativeCallbacks(host, this));
            }
        }
        this.hostId = hostId;
        this.useStoredCredentials = useStoredCredentials;
        this.flags = flags;
    }

    /**
     * Needs callbacks to be set, because the host is read from the callbacks and is not kept in
     * this task.
     */
    public Host getHost() {
        return callbacks.getHost();
    }

    public String getHostDomain() {
        if (callbacks != null) {
            return callbacks.getHostDomain();
        } else {
            return hostDomain;
        }
    }

    public HostLoginNativeCallbacks getCallbacks() {
        return callbacks;
    }

    public int getHostLoginType() {
        if (callbacks != null) {
            return callbacks.getHostLoginType();
        } else {
            return loginType;
        }
    }

    public int getFlags() {
        return flags;
    }

    /**
     * True only when stored credentials were requested and the callbacks hold a non-empty
     * encrypted credential string.
     */
    public boolean hasStoredCredential() {
        return (isUseStoredCredentials() && callbacks != null && callbacks.getHostCryptedCredential() != null && callbacks.getHostCryptedCredential().length() > 0);
    }

    public boolean isUseStoredCredentials() {
        return useStoredCredentials;
    }

    @Override
    protected void onPostExecute(Long lngErrorCode) {
        log.trace("OnPostExecute. ErrorCode: " + (lngErrorCode != null ? Long.toHexString(lngErrorCode) : "null"), FileLogger.ZONE_Y + FileLogger.ERROR + FileLogger.WARNING + FileLogger.ZONE_K);
        // The task's monitor is held while the listener is looked up and called, as in
        // onProgressUpdate.
        synchronized (this) {
            if (tag != null) {
                TaskCallback callback = getListener(tag);
                if (callback != null) {
                    // Success needs a non-null zero code and no pending cancel; a zero code after
                    // a cancel goes to the error branch and is reported as -1073741821.
                    if (lngErrorCode != null && lngErrorCode == 0 && !isCancelRequested()) {
                        callback.onSuccess(getStartTime(), this);
                        if (lngErrorCode == 0) {
                            MainController.dispatchMessage("HostLoginTask - Finished successfully.");
                        }
                    } else {
                        if (isCancelRequested()) {
                            // A cancel replaces the real code with this fixed value, and no
                            // message is dispatched.
                            callback.onError(getStartTime(), -1073741821, this);
                        } else {
                            callback.onError(getStartTime(), lngErrorCode, this);
                            MainController.dispatchMessage("HostLoginTask - Error: " + lngErrorCode);
                        }
                    }
                } else {
                    // With no listener registered for the tag, the controller is asked to drop
                    // this finished task.
                    MainController.getInstance().removeFinishedTask(this);
                }
            }
        }
        // Clears the callbacks' reference to this task on every outcome, even when tag is null.
        callbacks.setHostLoginTask(null);
        return;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        log.trace("OnProgressUpdate. Value: " + values[0], FileLogger.ZONE_Y + FileLogger.ZONE_W + FileLogger.ERROR + FileLogger.WARNING + FileLogger.ZONE_K);
        synchronized (this) {
            if (tag != null) {
                TaskCallback callback = getListener(tag);
                if (callback != null) {
                    // Only the first value is forwarded, truncated to int, as the percent.
                    callback.onProgress(getStartTime(), values[0].intValue());
                }
            }
        }
    }

    public void setCallbacks(HostLoginNativeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * @param errorCode
     * @param errorHtml // localized message for error
     * @param errorMessage // localized message for error
     */
    @Override
    public boolean handleError(int errorCode, String errorHtml, String errorMessage) {
        // Returns false when errorCode is 0 and errorHtml is null, or when a cancel is pending;
        // every other call returns true, so the errorHandled set in the switch only decides
        // whether stored login preferences are removed.
        boolean errorHandled = false;
        if (errorCode != 0 || errorHtml != null) {
            if (isCancelRequested()) {
                // do nothing!
            } else {
                // -1 means: no message id, show the given text instead (if any)
                int messageType = 438;
                String message = "";

                // Example: code 11 reports id 355 and clears stored credentials, while an unlisted
                // code keeps 438 and is reported without clearing them.
                switch (errorCode) {
                    case -2147483647: {
                        messageType = 389;
                        errorHandled = true;
                    } break;
                    // Non-empty errorHtml is shown as text; without it, an earlier -1073741819
                    // suppresses the report, and otherwise the default id 438 is reported. Stored
                    // credentials are cleared in all three cases.
                    case -2147483642:
                    case 69: {
                        if (errorHtml != null && errorHtml.length() > 0) {
                            message = errorHtml;
                            messageType = -1;
                        } else {
                            if (authFailed == true) {
                                messageType = -1;
                            } else {
                                authFailed = false;
                            }
                        }
                        errorHandled = true;
                    } break;
                    // Reports id 49 and marks authFailed, but keeps the stored credentials because
                    // errorHandled stays false.
                    case -1073741819: {
                        messageType = 49;
                        authFailed = true;
                    } break;
                    case 11: {
                        messageType = 355;
                        errorHandled = true;
                    } break;
                    case 66: {
                        messageType = 322;
                        errorHandled = true;
                    } break;
                    // The empty message with id -1 means nothing is reported for 500.
                    case 500: {
                        messageType = -1;
                    } break;
                    case 68: {
                        messageType = 322;
                        errorHandled = true;
                    } break;
                    case -2147483631:
                    case -2147483627: {
                        messageType = 94;
                    } break;
                    case -2147483630: {
                        messageType = 59;
                    } break;
                    case -2147483629: {
                        messageType = 188;
                    } break;
                    case -2147483628: {
                        messageType = 551;
                    } break;
                    default: {
                    }
                }
                if (messageType != -1) {
                    MainController.getSettings().reportErrorCode(messageType, errorMessage);
                } else {
                    // Text is reported only when a message was set, which happens only with
                    // non-empty errorHtml.
                    if (message.length() > 0) {
                        MainController.getSettings().reportMessageWithTicket(message, errorMessage);
                    }
                }
                if (errorHandled) {
                    // remove the stored login data
                    MainController.getInstance().removePreference("hostlogincryptedcred");
                    MainController.getInstance().removePreference("hostloginpassword");
                }
                errorHandled = true;
            }
        }
        return errorHandled;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Resets the callbacks' personal password counter and puts FALSE on the task queue before
        // the base cancel runs.
        callbacks.resetPersonalPasswordCounter();
        enqueue(Boolean.FALSE);
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected Long doInBackground(Long... params) {
        // The login starts from an empty queue, so values queued earlier are dropped.
        clearQueue();
        publishProgress(new Long[]{20L});
        // Blocks until doHostLogin returns and passes the callbacks together with the host read
        // from them.
        long errorCode = MainController.getIgnitionLib().doHostLogin(hostId, getHost(), callbacks, flags, useStoredCredentials);
        if (errorCode == 0) {
            // The host version is refreshed only after a successful login and only outside offline
            // mode.
            if (!AppInfo.isOfflineMode()) {
                getHost().updateHostVersionIfRequired();
            }
        }
        // Progress 40 is skipped after a cancel, but the code is still returned and onPostExecute
        // handles the cancel.
        if (!isCancelRequested()) {
            publishProgress(new Long[]{40L});
        }
        return errorCode;
    }

}

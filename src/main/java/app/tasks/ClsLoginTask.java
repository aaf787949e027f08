/*
 * Runs the site login on a background thread and reports the outcome to the TaskCallback found
 * through the task's tag. doInBackground waits out the rest of a 5000 ms window after the last
 * pause and fetches the pre-login config. It then logs in through the native controller, loads the
 * profile list, saves credentials when the login is remembered, picks and activates a profile,
 * requests its interrupt page and loads the computer list, publishing stepwise progress from 25 to
 * 100. The fields loginStage, profileId, computers and autoLogin are written there and read by
 * onPostExecute. onPostExecute calls onSuccess or onError, or removes the task from the controller
 * when no listener is found.
 */
package app.tasks;

import android.text.TextUtils;

import app.config.LoginConfig;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.device.DeviceProperties;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Extends SecureAsyncTask, so this task also has its email and printed prompts and its handleError
 * for codes 56, 57 and 61.
 */
public class ClsLoginTask extends SecureAsyncTask {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("CLSTask");

    /**
     * Read only in onPostExecute, where it decides whether the new-registration tracking event is
     * sent after a successful login.
     */
    private boolean newRegistration = false;
    /**
     * Stays 1 unless doSiteLogin returns 0, then becomes 3; it is passed to onError together with
     * the error code.
     */
    private int loginStage = 1;
    /**
     * -1 means no profile is known; doInBackground skips the interrupt page and the computer list
     * while it stays -1.
     */
    private Long profileId = -1L;
    /**
     * Filled by getComputerList in doInBackground and handed to onSuccess as it stands.
     */
    private ComputerList computers = new ComputerList();

    /**
     * True when a site password ticket was already stored before the login call; selects the auto
     * or manual login-type tracking value.
     */
    private boolean autoLogin = false;

    public ClsLoginTask(final String tag) {
        super(tag);
    }

    /**
     * Reports the result of the site login to the listener.
     *
     * @param errorCode Result code
     */
    @Override
    protected void onPostExecute(final Long errorCode) {
        // A null code is logged as "x" so the hex conversion is never given null.
        log.trace("onPostExecute(" + (errorCode != null ? Long.toHexString(errorCode) : "x") + ")", FileLogger.ZONE_Y);
        if (tag != null) {
            final MainController controller = MainController.getInstance();

            // Uses the listener set on the task if there is one, otherwise the fragment registered
            // under this tag, if it implements TaskCallback.
            final TaskCallback callback = getListener(tag);

            if (callback != null) {
                // Codes 0 and 6 both count as success; a null code falls through to the error
                // branch.
                if (errorCode != null && (errorCode == 0 || errorCode == 6)) {
                    // A cancel request suppresses both the success callback and the tracking
                    // below.
                    if (!isCancelRequested()) {
                        callback.onSuccess(getStartTime(), profileId.longValue(), computers);

                        // Track the new client registration event if needed.
                        if (newRegistration) {
                            LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_CLIENT_NEW_REGISTRATION).send();
                        }

                        // Record whether the login was automatic or manual
                        LMITrackHelper.getSingleClientUseSummaryProperties(true)
                                .putString(LMITrackHelper.PROP_CSUS_LOGIN_TYPE, autoLogin ? LMITrackHelper.VALUE_CSUS_LOGIN_TYPE_AUTO : LMITrackHelper.VALUE_CSUS_LOGIN_TYPE_MANUAL);
                        MainController.dispatchMessage("CLSTask - Finished successfully.");
                    }
                } else if (!isCancelRequested()) {
                    // When this returns null, the listener gets no onError call; only the error
                    // message below is dispatched.
                    SiteConnectionController connectionController = controller.getConnectionController(false);
                    if (connectionController != null) {
                        String derror = null;
                        long nativeController = connectionController.getNativeController(false);
                        // The error ticket is fetched only for a non-zero native handle; otherwise
                        // onError receives a null ticket.
                        if (nativeController != 0) {
                            derror = MainController.getIgnitionLib().getErrorTicket(nativeController);
                        }
                        callback.onError(getStartTime(), errorCode, loginStage, derror);

                        // The failure event stores the code and the ticket, with an empty string
                        // in place of a null ticket.
                        LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_ACCOUNT_LOGIN_FAILED)
                                .setString(LMITrackHelper.PROP_LOGIN_FAILED_REASON, "error code: " + errorCode + "; derror: " + (derror == null ? "" : derror))
                                .send();
                    }

                    MainController.dispatchMessage("CLSTask - Error: " + errorCode);
                }
            } else {
                // With no listener found, the task is removed from the controller's tasks.
                controller.removeFinishedTask(this);
            }
        }
    }

    /**
     * To track progress
     */
    @Override
    protected void onProgressUpdate(final Long... value) {
        // Only the first progress value is used; every publishProgress call here passes one value.
        log.trace("onProgressUpdate(" + value[0] + ")", FileLogger.ZONE_Y);

        if (tag != null) {
            final TaskCallback listener = getListener(tag);

            if (listener != null) {
                listener.onProgress(getStartTime(), value[0].intValue());
            }
        }
    }

    /**
     * Takes effect as long as it is set before onPostExecute runs, since it is not read earlier.
     */
    public void setNewRegistration(final boolean newRegistration) {
        this.newRegistration = newRegistration;
    }

    /**
     * Initiates the login process.
     * If the connection controller is not valid or the login to site goes wrong, then the
     * processing exits and the ErrorCode will be reported.
     */
    @Override
    protected Long doInBackground(final Long... params) {
        // Returned as is when the native controller handle is 0.
        long errorCode = 99;
        long oaCode;

        // check whether the pause time has been less than 5000 ms
        // if yes, wait only the remainder of 5000ms
        long sleepTime = MainActivityImpl.lastPauseTime - (System.currentTimeMillis() - 5000);

        // Example: a pause 2000 ms ago gives sleepTime = 3000, so the task sleeps 3000 ms; a pause
        // more than 5000 ms ago gives a negative value and no sleep.
        if (sleepTime > 0) {
            try {
                // An interrupted sleep is ignored and the login goes on.
                Thread.sleep(sleepTime);
            } catch (Exception ignore) {
            }
        }

        PreLoginConfigTask.fetchPreLoginConfig();

        publishProgress(25L);

        final MainController controller = MainController.getInstance();
        // The result is used below without a null check.
        final SiteConnectionController connectionController = controller.getConnectionController(true);
        long nativeController = connectionController.getNativeController(false);
        if (nativeController != 0) {
            // Checked before doSiteLogin, so it shows whether a stored ticket existed before this
            // login.
            autoLogin = !TextUtils.isEmpty(connectionController.getCallbacks().getSitePasswordTicket());
            LMITrackHelper.initTrackingAndSetMandatoryValues();
            errorCode = MainController.getIgnitionLib().doSiteLogin(nativeController);
            publishProgress(40L);
            if (errorCode == 0) {
                loginStage = 3;
            }

            // Returns before any profile work; a cancel after a successful login returns 0, which
            // onPostExecute then ignores because of the cancel request.
            if (errorCode != 0 || isCancelRequested()) {
                return errorCode;
            }

            // Retrieve the default profile
            profileId = MainController.getIgnitionLib().getDefaultProfileID(nativeController);

            // With a null tag, profile and computer steps are skipped and the login result is
            // returned.
            if (tag != null) {
                publishProgress(50L);
                ProfileList profiles = new ProfileList();
                errorCode = MainController.getIgnitionLib().getProfileList(nativeController, profiles);

                if (errorCode != 0 || tag == null) {
                    return errorCode;
                }

                publishProgress(60L);

                // A session without a ticket gets a new password ticket that is saved with the
                // user name; otherwise the stored name and ticket are saved if saving is allowed
                // and a user name exists.
                if (connectionController.isRememberLogin()) {
                    if (!connectionController.getCallbacks().getSiteSessionId().equals("") && connectionController.getCallbacks().getSitePasswordTicket().equals("")) {
                        String[] arg = new String[1];
                        arg[0] = "";
                        // The library writes the new ticket into arg[0]; a non-zero result does
                        // not end the task at once, and the value stays in errorCode until a later
                        // call assigns it.
                        errorCode = MainController.getIgnitionLib().createPasswordTicket(nativeController, arg);
                        if (errorCode == 0) {
                            String siteTicket = arg[0];
                            connectionController.saveCredentials(connectionController.getCallbacks().getSiteUserName(), siteTicket);
                        }
                    } else {
                        if (LoginConfig.canSaveCredentials() && connectionController.getCallbacks().getSiteUserName().length() > 0) {
                            connectionController.saveCredentials(connectionController.getCallbacks().getSiteUserName(), connectionController.getCallbacks().getSitePasswordTicket());
                        }
                    }
                }

                publishProgress(65L);

                // Picks the entry whose id equals the default profile id, else the main account
                // holder, else the first entry; for example, with default id 7 and no entry 7, the
                // main account holder is used.
                if (profiles.getProfiles().size() > 0) {
                    ProfileList.ProfileEntry profile = null;
                    boolean found = false;

                    for (ProfileList.ProfileEntry p : profiles.getProfiles()) {
                        if (profileId.longValue() == p.getId()) {
                            profile = p;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        profile = profiles.getMainAccountHolder();
                        if (profile == null) {
                            profile = profiles.getProfiles().get(0);
                        }
                    }
                    // profileId now holds the chosen entry's id, which is what onSuccess later
                    // receives.
                    profileId = profile.getId();

                    // Type 6 requests profile access; other positive types send device data only
                    // when the device state changed; in both cases the state hash is saved on a 0
                    // result, and errorCode is untouched.
                    if (profile.getType() == 6) {
                        oaCode = MainController.getIgnitionLib().requestProfileAccess(nativeController, profileId);
                        if (oaCode == 0) {
                            DeviceProperties.getInstance().saveStateHash();
                        }
                    } else if (profile.getType() > 0) {
                        if (DeviceProperties.getInstance().isStateChanged()) {
                            oaCode = MainController.getIgnitionLib().updateDeviceData(nativeController);
                            if (oaCode == 0) {
                                DeviceProperties.getInstance().saveStateHash();
                            }
                        }
                    }

                    // Failure to activate the profile ends the task with that code.
                    errorCode = MainController.getIgnitionLib().setActualProfile(nativeController, profileId);
                    if (errorCode != 0 || tag == null) {
                        return errorCode;
                    }
                }

                publishProgress(75L);

                // Reached also with an empty profile list, as long as a default profile id other
                // than -1 was returned.
                if (profileId != -1L) {
                    // request the interrupt page of the profile
                    if (errorCode == 0 && !isCancelRequested()) {
                        // the forced interruption page number comes from the preferences
                        Object obj = MainController.getInstance().getPreferenceOr("ForceInterruptionPageNumber", null);

                        // A missing or empty preference leaves 0; any other value is parsed as an
                        // integer.
                        int interruptType = 0; //if string is not valid, shall be 0

                        if(obj != null && obj.toString() != null && obj.toString().length() != 0){
                            interruptType = Integer.parseInt(obj.toString());
                        }

                        // reset the interrupt page URL
                        connectionController.getCallbacks().setInterruptPageURL(null);

                        // errors of the interrupt page request do not stop the login
                        if (MainController.getIgnitionLib().doInterruptPage(nativeController, "didLoginToProfile", interruptType) == 0 && !isCancelRequested()) {
                            // The URL was cleared just before, so a non-null value here was set
                            // during doInterruptPage.
                            String interruptpage = connectionController.getCallbacks().getInterruptPageURL();
                            if (interruptpage != null) {
                                log.debug("INTERRUPTPAGE = " + interruptpage, FileLogger.ZONE_Y + FileLogger.DEBUG);
                                MainFlows.Companion.sendEmptyMessage();
                            }
                        }
                    }
                    // Get computer List
                    errorCode = MainController.getIgnitionLib().getComputerList(nativeController, computers);

                    // Wake-on-LAN hosts are queried only when the computer list was loaded and no
                    // cancel was requested.
                    if (errorCode == 0 && !isCancelRequested()) {
                        publishProgress(85L);

                        // query the hosts that can be woken up
                        oaCode = MainController.getIgnitionLib().updateWOLReadyHosts(nativeController, computers.getWOLableHostIDs(), computers);

                        if (oaCode != 0) {
                            // A Wake-on-LAN query failure is only logged; errorCode keeps the
                            // computer list result.
                            log.warning("Get WOL ready host list failed. ErrorCode: " + oaCode, 0);
                        }
                    }

                    // Progress 100 is published only when the computer list call failed.
                    if (errorCode != 0 || tag == null) {
                        publishProgress(100L);
                    }
                }
            }
        } else {
            errorCode = 99;
        }

        return errorCode;
    }
}

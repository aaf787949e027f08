/*
 * Loads the computer list for one profile in the background. It fetches the profiles, resolves
 * which profile to use, makes it the actual profile, fills the computers list and marks the hosts
 * that are Wake-on-LAN ready. Progress steps from 20 to 100 are published, and onProgressUpdate
 * drops them when silent is set. onPostExecute passes the list, the final profile id and both
 * flags to onSuccess, or passes the code and silent to onError.
 */
package app.tasks;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.util.FileLogger;
import app.controller.MainController;
import app.controller.MainFlows;

public class LoadHostListTask extends SecureAsyncTask {

    long ptr;
    long profileId;
    ComputerList computers;
    /**
     * silent hides progress and skips taskFinished; refresh is only forwarded to onSuccess.
     */
    boolean silent;
    boolean refresh;

    public LoadHostListTask(long ptr, String parentFragmentTag, long profileId, boolean silent, boolean refresh) {
        super(parentFragmentTag);
        log.trace("LoadHostList - ptr: " + ptr + ", parentFragmentTag: " + parentFragmentTag + ", profileID: " + profileId, FileLogger.DEBUG);
        this.ptr = ptr;
        this.profileId = profileId;
        this.silent = silent;
        this.refresh = refresh;
        computers = new ComputerList();
    }

    @Override
    protected void onPostExecute(Long result) {
        log.info("onPostExecute() error: " + result, FileLogger.DEBUG + FileLogger.ZONE_Y);
        if (tag != null) {
            TaskCallback callback = getListener(tag);
            if (callback != null) {
                if (result != null && result == 0 && !isCancelRequested()) {
                    callback.onSuccess(getStartTime(), computers, profileId, silent,  refresh);
                } else {
                    if (!isCancelRequested()) {
                        callback.onError(getStartTime(), result, silent);
                    }
                }
            } else {
                // taskFinished is signalled only on this no-listener path, and only when the task
                // is not silent.
                if (!silent) {
                    MainFlows.Companion.taskFinished(tag, startTime);
                }
                MainController.getInstance().removeFinishedTask(this);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (tag != null) {
            TaskCallback callback = getListener(tag);
            if (callback != null) {
                if (!silent) {
                    callback.onProgress(getStartTime(), values[0].intValue());
                }
            }
        }
    }

    @Override
    protected Long doInBackground(Long... params) {
        log.debug("LoadHostList. Start. ", FileLogger.DEBUG + FileLogger.ZONE_Y);
        publishProgress(new Long[]{20L});
        long errorCode = 0;
        ProfileList profiles = new ProfileList();
        errorCode = MainController.getIgnitionLib().getProfileList(ptr, profiles);
        if (errorCode == 0) {
            // A null tag skips all profile and computer work and returns the profile-list code.
            if (tag != null) {
                // The value -1 means the profile is taken from getActualProfileID.
                if (profileId == -1) {
                    // use the actual profile
                    publishProgress(new Long[]{30L});
                    profileId = MainController.getInstance().getIgnitionLib().getActualProfileID(ptr);
                }
                boolean profileSet = false;
                publishProgress(new Long[]{40L});
                if (profiles.getProfiles().size() > 0) {
                    profileSet = true;
                }
                // The chosen profile is the entry with the matching id, else the main account
                // holder, else the first entry. Example: profileId 7 with entries 3 and 5 and no
                // main holder selects 3.
                if (profileSet && !isCancelRequested()) {
                    // found a profile
                    ProfileList.ProfileEntry profile = null;
                    boolean found = false;
                    for (ProfileList.ProfileEntry entry : profiles.getProfiles()) {
                        if (profileId == entry.getId()) {
                            profile = entry;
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
                    // From here profileId names an existing entry, replacing -1 or an unknown id.
                    profileId = profile.getId();
                    publishProgress(new Long[]{50L});
                    // Type 6 profiles get requestProfileAccess before being set, and its result is
                    // not checked.
                    if (profile.getType() == 6) {
                        MainController.getIgnitionLib().requestProfileAccess(ptr, profileId);
                    }
                    errorCode = MainController.getIgnitionLib().setActualProfile(ptr, profileId);
                    if (errorCode != 0 || tag == null) {
                        return errorCode;
                    }
                }

                // Load the computer list for the selected profile

                publishProgress(new Long[]{66L});
                // With no profiles, the computer list is not fetched and errorCode stays 0, so
                // onSuccess receives the freshly created list.
                if (profileSet && profileId != -1 && tag != null && !isCancelRequested()) {
                    errorCode = MainController.getIgnitionLib().getComputerList(ptr, computers);
                }

                publishProgress(new Long[]{83L});
                // check which hosts are Wake-on-LAN ready
                if (profileSet && errorCode == 0 && !isCancelRequested()) {
                    // A failure here is only logged and leaves the returned code unchanged.
                    long wolErrorCode = MainController.getIgnitionLib().updateWOLReadyHosts(ptr, computers.getWOLableHostIDs(), computers);
                    if (wolErrorCode != 0) {
                        log.warning("Get WOL ready host list failed. ErrorCode: " + wolErrorCode, 0);
                    }
                }
                publishProgress(new Long[]{100L});
            }
        }
        return errorCode;
    }

}

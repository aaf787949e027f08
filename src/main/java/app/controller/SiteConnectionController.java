/*
 * Wraps one native connection controller, held as a long handle where 0 means none, and runs site
 * operations against it through the native library from MainController.getIgnitionLib(). Most
 * request methods fetch the handle through getNativeController, build an async task and register
 * it in taskMap under its start time. The start variants then track and start the task, and return
 * that start time as the task id, or -1 when no handle exists. findTask and hasRunningTask scan
 * the same map to keep one task per fragment tag and class. The state field, guarded by this
 * object's lock, tells isLoggedIn and logout whether a site session is open, and logout hands the
 * native handle to a background LogoutTask.
 */
package app.controller;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.nativeif.INativeErrorCallbacks;
import com.mivilin.ignition.android.nativeif.SiteAndDeviceNativeCallbacks;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

import app.bga.FeedbackUtil;
import app.device.DeviceProperties;
import app.errors.AppInfo;
import app.errors.DeviceInfo;
import app.events.NotificationQueue;
import app.hosts.AlertActionListener;
import app.prefs.AppSettings;
import app.tasks.AcknowledgeAlertTask;
import app.tasks.AlertDetailTask;
import app.tasks.AlertListTask;
import app.tasks.BaseAsyncTask;
import app.tasks.ComputerNoteTask;
import app.tasks.DeploymentLinkTask;
import app.tasks.FilesLoginTask;
import app.tasks.HostLoginTask;
import app.tasks.LmiAsyncTask;
import app.tasks.LoadHostDetailsTask;
import app.tasks.LoadHostListTask;
import app.tasks.LoadProfileListTask;
import app.tasks.PeriodicPingTask;
import app.tasks.RemoteControlTask;
import app.tasks.SetComputerNoteTask;
import app.tasks.TaskCallback;
import app.tasks.WolStatusChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Also receives native error reports through INativeErrorCallbacks and forwards each one to the
 * settings error reporter.
 */
public class SiteConnectionController implements INativeErrorCallbacks {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("ConnectionController");
    /**
     * Handle of the native controller, where 0 means none exists. It is volatile because logout
     * can zero it while other threads read it, and getNativeController(true) creates a new one on
     * demand.
     */
    private volatile long nativeControllerId = 0;
    /**
     * Remote control task set by startSubmitTask; every read and write of it happens under this
     * object's lock.
     */
    private RemoteControlTask currentTask;
    /**
     * startPeriodicPing2 stops the previous ping task before creating a new one, so this
     * controller holds at most one.
     */
    private PeriodicPingTask periodicPingTask;
    /**
     * Shared status checker, reused by checkWolStatus until it reaches FINISHED; stopWolTask
     * clears and nulls it so that the next call creates a fresh one.
     */
    private WolStatusChecker wolStatusTask;

    private SiteAndDeviceNativeCallbacks callbacks;
    /**
     * saveCredentials reads this flag when it stores the remember preference, so setRememberLogin
     * has to run before saveCredentials to take effect.
     */
    private volatile boolean rememberLogin = false;
    /**
     * Set only through setProfileList and null until then; while it is null the profile checks
     * below answer false.
     */
    ProfileList profileList = null;
    /**
     * Session state, read and written under this object's lock: 3 means logged in, logout sets 2,
     * and logout polls for 1 when asked to wait.
     */
    private int state;
    /**
     * Tasks keyed by their start time, which is also the id returned to callers; registerTask
     * keeps the first task under a key and removeTask drops it.
     */
    Map<Long, BaseAsyncTask> taskMap;

    public SiteConnectionController(){
        // Starts with a fresh callbacks object, which the other constructor hands to the native
        // controller it creates.
        this(new SiteAndDeviceNativeCallbacks());
    }

    public SiteConnectionController(SiteAndDeviceNativeCallbacks callbacks){
        // Callbacks must be set before initNativeController, because
        // createNativeConnectionController receives them.
        setCallbacks(callbacks);
        taskMap = Collections.synchronizedMap(new HashMap<Long,BaseAsyncTask>());
        initNativeController();
    }

    /**
     * Creates the native controller and stores its handle, makes sure a server connection exists
     * for index -1, and then sends the device properties for the new handle.
     */
    private void initNativeController() {
        log.debug("Create a new native connection controller.", FileLogger.ZONE_T + FileLogger.ZONE_B);
        nativeControllerId = MainController.getIgnitionLib().createNativeConnectionController(callbacks);
        MainController.getIgnitionLib().createNewServerConnectionIfDoesNotExist(nativeControllerId, -1);
        DeviceProperties.sendDeviceProperties(nativeControllerId);
    }

    /**
     * Waits about 700 ms, ignoring any interruption, and then deletes the given native controller.
     * logout runs it on a separate thread with the handle it captured before zeroing the field.
     */
    private static void deleteControllerDelayed(final long controllerId){
        try{ Thread.sleep(700); }catch(Exception e){}
        MainController.getIgnitionLib().deleteNativeConnectionController(controllerId);
    }

    /**
     * Removes the task registered under startTime; a key that is not present leaves the map
     * unchanged.
     */
    private void removeTask(long startTime) {
        if (taskMap != null) {
            getTask(startTime);
            taskMap.remove(startTime);
        }
    }

    /**
     * Removes only the stored password ticket and clears the shortcuts; the login name and any
     * saved password preference stay.
     */
    public static void clearAutologin(){
        log.trace("clearAutologin. Delete site password ticket.", FileLogger.INFO);
        MainController.getInstance().removePreference("loginpassticket");
        MainController.getInstance().clearShortcuts();
    }

    /**
     * Removes the saved password, then everything clearAutologin removes; the loginname preference
     * is not touched.
     */
    public static void clearSiteLoginPasswordAndAutologin() {
        log.trace("clearSiteLoginPasswordAndAutologinButKeepLoginName", FileLogger.INFO);
        MainController.getInstance().removePreference("loginpassword");
        clearAutologin();
    }

    /**
     * Reads state under the same lock setState uses, so a value written on another thread is seen
     * here.
     */
    private int getState() {
        synchronized (this) {
            return state;
        }
    }


    /**
     * Logs the user out of the current site connection and clears the login cookies; the
     * controller and its native handle are kept.
     */
    public static void logout() {
        // Nothing happens when no controller exists. The call does not wait for the server
        // connection to close.
        SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
        if (controller != null) {
            controller.logout(false, true, false);
        }
    }

    /**
     * Drops every native server connection, so the next connection uses the current server URLs.
     */
    public static void resetAll() {
        log.debug("Reset all server connections.", FileLogger.ZONE_T + FileLogger.ZONE_B);
        MainController.getIgnitionLib().clearServerConnections();
    }

    /**
     * This controller must not be used any more: it logs out and deletes its native controller.
     */
    public void invalidate() {
        // Neither waits for the server connection to close nor clears cookies. The handle is
        // zeroed only if one exists.
        logout(false, false, true);
    }

    /**
     * Offline (demo) mode works without the account service. This build always connects to it.
     */
    public static boolean isOffline() {
        return false;
    }

    public SiteAndDeviceNativeCallbacks getCallbacks() {
        return callbacks;
    }

    public boolean hasProfileList() {
        return getProfileList() != null;
    }

    /**
     * findTask(false, ...) matches any registered task of that class and tag that has no cancel
     * request, whatever its status, so a task still counts until removeFinishedTask drops it from
     * the map.
     */
    public boolean hasRunningTask(String parentFragmentTag, String taskName) {
        return findTask(false, parentFragmentTag, taskName) != null ;
    }

    /**
     * Creates and registers a deployment link task without starting it. getNativeController(true)
     * recreates a deleted native controller here, which the other new...Task methods do not do.
     */
    public long newDeploymentLinkTask(String parentFragmentTag, boolean tracked) {
        log.trace("initGenerateDeploymentLink()", FileLogger.DEBUG);
        long nativeControllerId = getNativeController(true);
        if (nativeControllerId != 0) {
            DeploymentLinkTask deploymentLinkTask = new DeploymentLinkTask(nativeControllerId, parentFragmentTag);
            long startTime = deploymentLinkTask.getStartTime();
            registerTask(deploymentLinkTask);
            return startTime;
        }
        return -1;
    }

    /**
     * Creates and registers the task but does not start it; startHostDetailsTask does that. host
     * must be non-null because its id is logged first.
     */
    public long newHostDetailsTask(Host host, String parentFragmentTag) {
        log.trace("initLoadHostDetails(host: " + host.getHostId() + ")", FileLogger.DEBUG);
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            LoadHostDetailsTask loadHostDetailsTask = new LoadHostDetailsTask(nativeControllerId, host, parentFragmentTag);
            registerTask(loadHostDetailsTask);
            return loadHostDetailsTask.getStartTime();
        }
        return -1;
    }

    /**
     * Builds and registers a host list task for profileID without starting it, and returns its
     * start time, or -1 when there is no native controller.
     */
    public long newHostListTask(long profileID, String parentFragmentTag, boolean silent, boolean loadAlerts) {
        log.trace("initLoadHostList(ProfileID: " + profileID + ", parentFragmentTag: " + parentFragmentTag + ")", FileLogger.DEBUG);
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            LoadHostListTask loadHostListTask = new LoadHostListTask(nativeControllerId, parentFragmentTag, profileID, silent, loadAlerts);
            long startTime = loadHostListTask.getStartTime();
            registerTask(loadHostListTask);
            return startTime;
        }
        return -1;
    }

    /**
     * tracked is handed on to the task constructor. The task is registered here and started by
     * startProfileListTask.
     */
    public long newProfileListTask(String parentFragmentTag, boolean tracked) {
        log.trace("initLoadProfileList()", FileLogger.DEBUG);
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            LoadProfileListTask loadProfileListTask = new LoadProfileListTask(nativeControllerId, parentFragmentTag, tracked);
            long startTime = loadProfileListTask.getStartTime();
            registerTask(loadProfileListTask);
            return startTime;
        }
        return -1;
    }

    /**
     * Uses the profile id the native controller reports, which is -1 when there is no controller.
     */
    public boolean isCurrentProfileAvailable() {
        return isProfileAvailable(getActualProfileId());
    }

    /**
     * True only when the profile list holds an entry for profileId whose timestamp field equals 1.
     * A missing list or entry gives false.
     */
    public boolean isProfileEnabled(long profileId) {
        ProfileList.ProfileEntry profile = null;

        if (this.profileList != null) {
            profile = this.profileList.getProfile(profileId);
        }
        return (profile != null) ? (profile.timestamp == 1) : false;
    }


    /**
     * State 3 is the only logged-in value, so state 2, set by logout, already counts as logged
     * out.
     */
    public boolean isLoggedIn() {
        return getState() == 3;
    }

    /**
     * False when no checker exists; otherwise the answer comes from the checker's watch list.
     */
    public boolean isHostWakeable(Host host) {
        if (wolStatusTask != null) {
            return wolStatusTask.isWatched(host);
        }
        return false;
    }

    /**
     * Answers with the entry's mainAccount flag; a missing list or entry gives false.
     */
    public boolean isProfileAvailable(long profileId) {
        ProfileList.ProfileEntry profile = null;

        if (this.profileList != null) {
            profile = this.profileList.getProfile(profileId);
        }
        return (profile != null) ? profile.mainAccount : false;
    }

    public boolean isServerUrlInited() {
        return isServerUrlInitedAt(0);
    }

    /**
     * False when no native controller exists; otherwise the native library reports whether the URL
     * of the given connection index is set.
     */
    public boolean isServerUrlInitedAt(int controllerIndex) {
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            return MainController.getIgnitionLib().isServerURLInited(nativeControllerId, controllerIndex);
        }
        return false;
    }

    /**
     * Clears the watch list, cancels the checker with interruption and drops the reference, so the
     * next checkWolStatus builds a new checker.
     */
    public void stopWolTask(){
        if(wolStatusTask != null){
            wolStatusTask.clear();
            wolStatusTask.cancel(true);
            wolStatusTask = null;
        }
    }

    /**
     * The steps run in a fixed order: the usage summary is flushed, the connection is marked not
     * ready, the status checker is stopped and, with logoutExpress, the cookies are cleared. The
     * session is then ended or the controller deleted.
     */
    public void logout(boolean waitForServerConnectionClose, boolean logoutExpress, boolean deleteCurrentConnectionController) {
        log.logBanner("LOGGING OUT (CLOSING SITE CONNECTION ITSELF)");
        LMITrackHelper.flushSingleClientUseSummary(LMITrackHelper.VALUE_CSUS_EVENT_TRIGGER_LOGOUT);
        // Deleting needs an existing handle; with 0 the flag turns false and the field stays as it
        // is.
        deleteCurrentConnectionController = (deleteCurrentConnectionController && nativeControllerId != 0);
        MainController.getInstance().setConnectionReady(false);
        stopWolTask();
        if(logoutExpress){
            WebView4CLS.clearCookies(true);
        }
        // The handle is copied before the field may be zeroed, so the logout or delete below still
        // reaches the right native controller.
        final long nativeID = nativeControllerId;
        if (deleteCurrentConnectionController) {
            log.debug ("Delete Java reference to the native connection controller.", FileLogger.INFO+FileLogger.ZONE_T+FileLogger.ZONE_B);
            // After this, getNativeController(false) sees no controller at once, and
            // clearServerConnections drops every native server connection.
            nativeControllerId = 0;
            MainController.getIgnitionLib().clearServerConnections();
        }
        // Only state 3 starts the native logout.
        if(isLoggedIn()) {
            log.debug ("Active site connection found. Logging out...", FileLogger.INFO);
            // State 2 is set before LogoutTask runs, so a repeated logout in the meantime takes
            // the else branch instead of starting a second LogoutTask.
            setState(2);
            (new LogoutTask(deleteCurrentConnectionController)).execute(nativeID);

            // Polls every 100 ms, at most 20 times, which is about 2 seconds, until state becomes
            // 1, and stops as soon as it is 1.
            if(waitForServerConnectionClose){
                for(int i = 0;i < 20;i++) {
                    if(getState() != 1){
                        try{Thread.sleep(100);}catch(Exception e){}
                    }else{
                        break;
                    }
                }
            }
        }else{
            log.debug ("NO active site connection found. No need for logging out.", FileLogger.INFO+FileLogger.ZONE_T+FileLogger.ZONE_B);
            // The delete runs on a new thread after the pause in deleteControllerDelayed, so this
            // call returns without blocking.
            if(deleteCurrentConnectionController){
                log.debug ("Just delete native connection controller.", FileLogger.INFO+FileLogger.ZONE_T+FileLogger.ZONE_B);
                new Thread(() -> deleteControllerDelayed(nativeID)).start();
            }
            MainController.dispatchMessage("ConnectionController.logout() - No active site connections, no need to execute LogoutTask!");
        }
    }

    /**
     * Returns null without a native controller; otherwise the native result is cast to String[].
     */
    public String[] parseLoginParameters(int controllerIndex, String hostName) {

        long nativeControllerId = getNativeController(false);
        if (nativeControllerId == 0) {
            return null;
        }
        return (String[])MainController.getIgnitionLib().parseCLSLoginParameters(nativeControllerId, controllerIndex, hostName);
    }

    public String[] getLoginParameters(String hostName) {
        return parseLoginParameters(0, hostName);
    }

    public void connectToWsServer() {
        connectToWsServerAt(0);
    }

    /**
     * Takes the URL from getCLSWSServerURL and passes an empty site session id and session id 0.
     */
    public void connectToWsServerAt(int controllerIndex) {
        String fullServerUrl = MainController.getIgnitionLib().getCLSWSServerURL();
        connectToServer(controllerIndex, fullServerUrl, "", 0);
    }

    /**
     * Reconnects only when fullServerUrl is null, or when the main site host is known and the URL
     * does not start with it, compared ignoring case. For example, host abc and URL ABC/x match,
     * so nothing happens. URL xyz/x does not match, so the session is logged out, waiting up to
     * about 2 seconds, and a new server connection is requested with the given ids. A null host
     * with a non-null URL changes nothing.
     */
    public void connectToServer(int controllerIndex, String fullServerUrl, String siteSessionId, long sessionID) {
        // getNativeController(true) recreates a deleted native controller before its host is read.
        String mainSiteHost = MainController.getIgnitionLib().getMainSiteHost(getNativeController(true), controllerIndex);
        if (fullServerUrl == null || mainSiteHost != null && fullServerUrl.toLowerCase().startsWith(mainSiteHost.toLowerCase()) == false) {
            logout(true, true, false);
            // Uses the field, which logout(true, true, false) leaves set because it does not
            // delete the controller.
            MainController.getIgnitionLib().createNewServerConnectionIfDoesNotExist(nativeControllerId, controllerIndex, fullServerUrl, siteSessionId, sessionID);
        }
    }

    /**
     * Points connection index 0 at the URL from getCLSAPIServerURL through the same reconnect
     * rule.
     */
    public void connectToApiServer() {
        String fullServerUrl = MainController.getIgnitionLib().getCLSAPIServerURL();
        connectToServer(0, fullServerUrl, "", 0);
    }

    /**
     * Same call as connectToWsServer: both go through connectToServer for index 0, so nothing
     * happens while the URL already starts with the main site host.
     */
    public void reconnectToWsServer() {
        String fullServerUrl = MainController.getIgnitionLib().getCLSWSServerURL();
        connectToServer(0, fullServerUrl, "", 0);
    }

    /**
     * Reuses a running ComputerNoteTask whose computer id equals sessionId; if several match, the last
     * one found is kept. A given listener replaces the reused task's listener. Returns null when
     * there is no native controller.
     */
    public ComputerNoteTask startSessionTask(String parentFragmentTag, TaskCallback listener, long sessionId) {
        ComputerNoteTask task = null;
        Iterator taskIDIterartor = taskMap.keySet().iterator();
        while (taskIDIterartor.hasNext()) {
            BaseAsyncTask asyncTask = (BaseAsyncTask) taskMap.get((Long) taskIDIterartor.next());
            if ((asyncTask != null) && 
               (asyncTask instanceof ComputerNoteTask) && 
               (asyncTask.getStatus() == LmiAsyncTask.Status.RUNNING)) {
                ComputerNoteTask sessionTask = (ComputerNoteTask)asyncTask;
                if (sessionTask.getComputerId() == sessionId) {
                    task = sessionTask;
                }
            }
        }
        // A new task gets the listener before it is registered and started; unlike the new...Task
        // methods, this method also starts the task itself.
        if (task == null) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                // The host id goes in the computer id slot and the profile id last, as
                // getComputerNotes(controller, computerID, ticket, profileID) takes them.
                task = new ComputerNoteTask(nativeControllerId, parentFragmentTag, sessionId, callbacks.getSiteSessionId(), getActualProfileId());
                if (listener != null) {
                    task.setListener(listener);
                }
                registerTask(task);
                task.start();
            }
        } else if (listener != null) {
            task.setListener(listener);
        }
        return task;
    }

    /**
     * The checker is replaced only when none exists or the old one has FINISHED.
     */
    public void checkWolStatus(Host host, AlertActionListener alertListener) {
        if (wolStatusTask == null || wolStatusTask.getStatus() == LmiAsyncTask.Status.FINISHED) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                wolStatusTask = new WolStatusChecker(nativeControllerId, alertListener);
            }
        }
        // The checker starts only when addToWatchList returns true and it is not already RUNNING.
        // When no checker existed and no native controller is available, wolStatusTask stays null
        // and nothing happens.
        if (wolStatusTask != null && wolStatusTask.addToWatchList(host) && wolStatusTask.getStatus() != LmiAsyncTask.Status.RUNNING) {
            log.debug ("execute WOLSatatusChecker", FileLogger.DEBUG);
            wolStatusTask.start();
        }
    }

    /**
     * A null task is ignored; otherwise its start time is the key removed from the map.
     */
    public void removeFinishedTask(BaseAsyncTask task) {
        if (task != null) {
            removeTask(task.getStartTime());
        }
    }

    /**
     * cancel(false) requests cancellation without interrupting the task, and currentTask keeps its
     * reference until clearCurrentTask.
     */
    public void stopCurrentTask() {
        synchronized (this) {
            if (currentTask != null) {
                    currentTask.cancel(false);
            }
        }
    }

    /**
     * Removes host from the checker's watch list; nothing happens when no checker exists.
     */
    public void setWolHost(Host host) {
        if (wolStatusTask != null) {
            wolStatusTask.removeHost(host);
        }
    }


    /**
     * Falls back to -1 when no LastValidProfile setting exists, writes the chosen id to
     * SelectedProfile and returns it. A stored value must be a Long for the cast to work.
     */
    public long restoreLastValidProfile2() {
        long profileId;
        log.trace("restoreLastValidProfile()", FileLogger.ZONE_T);
        Long lastValidProfile = (Long) AppSettings.getInstance().getValue("LastValidProfile");
        if (lastValidProfile != null) {
            profileId = lastValidProfile.longValue();
        } else {
            profileId = -1;
        }
        AppSettings.getInstance().putLong("SelectedProfile", profileId);
        return profileId;
    }

    /**
     * Reuses a RUNNING AcknowledgeAlertTask with the same alertId, with the last match winning,
     * and only replaces its listener. A new task is registered, tracked only when b is false,
     * given the listener and then started. Returns null when there is neither a running task nor a
     * native controller.
     */
    public AcknowledgeAlertTask startAcknowledgeAlertTask(String parentFragment, TaskCallback taskCallback, long alertId, boolean b) {
        log.trace(String.format("sendAcknowladgeAlert(parentFragmentTag: %s)", new Object[]{parentFragment}), FileLogger.DEBUG);
        AcknowledgeAlertTask task = null;
        Iterator taskIDIterartor = this.taskMap.keySet().iterator();
        while (taskIDIterartor.hasNext()) {
            BaseAsyncTask asyncTask = (BaseAsyncTask) this.taskMap.get((Long) taskIDIterartor.next());
            if ((asyncTask != null) && 
               (asyncTask instanceof AcknowledgeAlertTask) && 
               (asyncTask.getStatus() == LmiAsyncTask.Status.RUNNING)) {
                AcknowledgeAlertTask acknowledgeAlertTask = (AcknowledgeAlertTask)asyncTask;
                if (acknowledgeAlertTask.getAlertId() == alertId) {
                    task = acknowledgeAlertTask;
                }
            }
        }
        if (task == null) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                task = new AcknowledgeAlertTask(nativeControllerId, parentFragment, alertId);
                long taskId = task.getStartTime();
                registerTask(task);
                if (!b) {
                    MainFlows.Companion.trackTask(false, Integer.valueOf(8), parentFragment, taskId, 300L);
                }
                if (taskCallback != null) {
                    task.setListener(taskCallback);
                }
                task.start();
            }
        } else {
            log.debug ("New SendAcknowledgeAlertTask task isn't started because the parent fragment already has a running one!", FileLogger.DEBUG);
            if (taskCallback != null) {
                task.setListener(taskCallback);
            }
        }
        return task;
    }

    /**
     * findTask(true, ...) finds the newest FilesLoginTask for this tag that has no cancel request.
     * If one exists, nothing starts and -1 is returned; with a null tag any such task blocks.
     */
    public Long startFilesLogin(int entryPoint, String parentFragmentTag) {
        log.logBanner("STARTING LMI FILES LOGIN");
        log.trace("connectToFiles() trackingTypeIndex: " + entryPoint + "; parentFragmentTag: " + parentFragmentTag, FileLogger.ZONE_N);
        long taskId = -1;
        FilesLoginTask task = (FilesLoginTask)findTask(true, parentFragmentTag, FilesLoginTask.class.getName());
        if (task == null) {
            long nativeContrId = getNativeController(false);
            if (nativeContrId != 0) {
                task = new FilesLoginTask(nativeContrId, parentFragmentTag);
                // Tracking is recorded before registration, keyed by the start time that this
                // method later returns.
                MainFlows.Companion.trackTaskStart(false, Integer.valueOf(13), parentFragmentTag, task.getStartTime());
            }
        } else {
            log.warning("A Files login task seems to be already started.", FileLogger.ZONE_K);
            // Clearing task keeps the existing one from being registered and started again below.
            task = null;
        }
        if (task != null) {
            registerTask(task);
            task.start();
            taskId = task.getStartTime();
        }
        return Long.valueOf(taskId);
    }

    /**
     * A running SetComputerNoteTask of the same host is reused. A new one is created,
     * registered, tracked and started only when none is running.
     */
    public SetComputerNoteTask startDeviceSessionTask(String parentFragmentTag, TaskCallback listener, long sessionId, String note) {
        SetComputerNoteTask task = null;
        Iterator taskIDIterartor = this.taskMap.keySet().iterator();
        while (taskIDIterartor.hasNext()) {
            BaseAsyncTask asyncTask = (BaseAsyncTask) this.taskMap.get((Long) taskIDIterartor.next());
            if ((asyncTask != null) && 
               (asyncTask instanceof SetComputerNoteTask)) {
                SetComputerNoteTask sessionTask = (SetComputerNoteTask)asyncTask;
                // Only a running save of the same host is reused; another host's note is sent by
                // its own task.
                if (asyncTask.getStatus() == LmiAsyncTask.Status.RUNNING && sessionTask.getComputerId() == sessionId) {
                    task = sessionTask;
                }
            }
        }
        if (task == null) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                task = new SetComputerNoteTask(nativeControllerId, parentFragmentTag, sessionId, callbacks.getSiteSessionId(), getActualProfileId(), note);
                // The new task is registered and tracked before its listener is set and it is
                // started.
                registerTask(task);
                MainFlows.Companion.trackTask(false, Integer.valueOf(8), parentFragmentTag, task.getStartTime(), 150L);
                if (listener != null) {
                    task.setListener(listener);
                }
                task.start();
            }
        } else if (listener != null) {
            task.setListener(listener);
        }
        return task;
    }

    /**
     * The host comes from a fresh list built by getComputerList2. hostId must be in that list,
     * because a null host reaches connectToHost2, whose first log line dereferences it.
     */
    public Long connectToHostById(long hostId, int entryPoint, boolean useDecryptedPassword, String parentFragmentTag) {
        Host host = getComputerList2().getHostByID(hostId);
        return connectToHost2(host, entryPoint, useDecryptedPassword,parentFragmentTag);
    }

    /**
     * Guarded by this object's lock, like getState.
     */
    public void setState(int state) {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * The host is saved to settings even when no task starts. A null parentFragmentTag, an
     * existing HostLoginTask for the tag or a missing native controller each give -1. Otherwise
     * the login task is tracked, registered and started, and its start time is returned.
     */
    public Long connectToHost2(Host host, int entryPoint, boolean useStoredPassword, String parentFragmentTag) {
        log.logBanner("STARTING HOST LOGIN");
        log.trace("connectToHost() HostId: " + host.getHostId() + "; trackingTypeIndex: " + entryPoint + "; autologin: " + useStoredPassword + "; parentFragmentTag: " + parentFragmentTag, FileLogger.ZONE_K);
        long taskId = -1;
        AppSettings.getInstance().saveHost(host);
        BaseAsyncTask task = null;
        if (parentFragmentTag != null) {
            HostLoginTask loginTask = (HostLoginTask)findTask(true, parentFragmentTag, HostLoginTask.class.getName());
            if (loginTask == null) {
                long nativeContrId = getNativeController(false);
                if (nativeContrId != 0) {
                    task = new HostLoginTask(nativeContrId, host, entryPoint, useStoredPassword, parentFragmentTag);
                    MainFlows.Companion.trackTaskStart(false, Integer.valueOf(4), parentFragmentTag, task.getStartTime());
                }
            } else {
                log.warning("A host login task to the same list seems to be already started.", FileLogger.ZONE_K);
            }
        }
        if (task != null) {
            registerTask(task);
            task.start();
            taskId = task.getStartTime();
        }
        return Long.valueOf(taskId);
    }

    /**
     * Not synchronized; it stores the reference as given, and later profile checks read it
     * directly.
     */
    public void setProfileList(ProfileList profileList) {
        this.profileList = profileList;
    }

    /**
     * With tagOnly false the loop stops at the first match the map yields. With tagOnly true it
     * scans every task and keeps the one with the greatest start time. Tasks with a cancel request
     * are skipped, and a null parentFragmentTag matches every tag. A class name that Class.forName
     * cannot load matches nothing, because the exception is swallowed. Example: tasks started at
     * 100 and 250 for one tag and class give whichever comes first with false, and 250 with true.
     */
    public BaseAsyncTask findTask(boolean tagOnly, String parentFragmentTag, String classCanonicalName) {
        BaseAsyncTask result = null;
        if (this.taskMap != null) {
            Iterator iter = this.taskMap.values().iterator();
            // Starts below any start time, so the first matching task always qualifies.
            long remainedTaskLifeTime = Long.MIN_VALUE;
            while ((result == null || tagOnly) && iter.hasNext()) {
                BaseAsyncTask task = (BaseAsyncTask)iter.next();
                if (!task.isCancelRequested()) {
                    String taskTag = task.getTag();
                    if (parentFragmentTag == null || parentFragmentTag.equals(taskTag)) {
                        try {
                            if (Class.forName(classCanonicalName).isInstance(task) && task.getStartTime() > remainedTaskLifeTime) {
                                remainedTaskLifeTime = task.getStartTime();
                                result = task;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return result;
    }

    public synchronized void setRememberLogin(boolean rememberLogin) {
        this.rememberLogin = rememberLogin;
    }

    /**
     * Null when the map holds no task under startTime.
     */
    public BaseAsyncTask getTask(long startTime) {
        BaseAsyncTask task = null;
        if (taskMap != null) {
            task = taskMap.get(startTime);
        }
        return task;
    }

    public void setCallbacks(SiteAndDeviceNativeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Retrieve current ProfileID for Grid to operate on. Returns -1 if there is no native connection controller.
     */

    public synchronized long getActualProfileId() {
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            return MainController.getInstance().getIgnitionLib().getActualProfileID(nativeControllerId);
        }
        return -1;
    }

    /**
     * Stores the login name, the pass ticket and the current rememberLogin flag, then removes the
     * saved plain password so only the ticket remains. The log shows the ticket as *** when it is
     * non-null.
     */
    public void saveCredentials(String siteUserName, String siteLoginPassTicket) {
        log.trace("setSiteLoginCredentials: siteUserName:" + siteUserName + ", PassTicket:" + (siteLoginPassTicket != null ? "***" : "null"), FileLogger.INFO);
        BaseController bc = MainController.getInstance();
        bc.setPreference("loginname", siteUserName);
        bc.setPreference("loginpassticket", siteLoginPassTicket);
        bc.setPreference("loginremember", this.rememberLogin);
        bc = MainController.getInstance();
        bc.removePreference("loginpassword");
    }

    /**
     * On an emulator this returns a fixed string; on a device it returns an empty one.
     */
    public String getServerUrlOverride() {
        return DeviceInfo.isEmulator() ? "dWkuOEtuODI7NG53PG8zcmd3JDJ0NjQtal4vcyVNVTE5TkFzVCg0O1NiRWRlbyU2MHdoNG1zYEc3RCha" : "";
    }


    /**
     * @see #rememberLogin
     * @return whether the site login should be remembered
     */

    public synchronized boolean isRememberLogin() {
        return this.rememberLogin;
    }

    /**
     * Returns null without a native controller; otherwise all arguments go unchanged to the native
     * library.
     */
    public String getClsLoginUrl(int controllerIndex, String hostName, boolean createController, String machineName, boolean autoLogin, boolean autoConnect, boolean useAndroidDefaultPort) {
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            return MainController.getIgnitionLib().getCLSLoginURL(nativeControllerId, controllerIndex, hostName, createController, machineName, autoLogin, autoConnect, useAndroidDefaultPort);
        }
        return null;
    }

    /**
     * newDeploymentLinkTask may recreate the native controller. The task is tracked only when
     * tracked is true and is then started through the entry registered under the returned id.
     */
    public long startDeploymentLinkTask(String parentFragmentTag, boolean tracked) {
        log.trace("startGenerateDeploymentLink", FileLogger.DEBUG);
        long taskID = newDeploymentLinkTask(parentFragmentTag, tracked);
        if (taskID != -1) {
            if (tracked) {
                MainFlows.Companion.trackTask(false, Integer.valueOf(8), parentFragmentTag, taskID, 300L);
            }
            ((DeploymentLinkTask)getTask(taskID)).start();
        }
        return taskID;
    }

    public String getLoginUrl(String hostName, boolean createController, String machineName, boolean autoLogin, boolean autoConnect, boolean useAndroidDefaultPort) {
        return getClsLoginUrl(0, hostName, createController, machineName, autoLogin, autoConnect, useAndroidDefaultPort);
    }

    /**
     * Allows one AlertDetailTask per fragment tag, so a second call while one is registered logs
     * and returns -1. Tracking is skipped when alertDetail is true.
     */
    public long startAlertDetailTask(String parentFragmentTag, long alertID, boolean alertDetail) {
        log.trace("startLoadAlertDetail(parentFragmentTag: parentFragmentTag)", FileLogger.DEBUG);
        long taskId = -1;
        if (!hasRunningTask(parentFragmentTag, AlertDetailTask.class.getName())) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                AlertDetailTask task = new AlertDetailTask(nativeControllerId, alertID, parentFragmentTag);
                taskId = task.getStartTime();
                registerTask(task);
                if (!alertDetail) {
                    MainFlows.Companion.trackTask(false, Integer.valueOf(9), parentFragmentTag, taskId, 0L);
                }
                task.start();
            }
        } else {
            log.debug ("New ReceiveHostAlertDetail task isn't started because the parent fragment already has a running one!", FileLogger.DEBUG);
        }
        return taskId;
    }

    public String getRedirectUrl() {
        return getClsRedirectUrl(0);
    }

    /**
     * Follows the same one-per-tag rule as startAlertDetailTask, but always tracks: with
     * Long.MAX_VALUE when tracked is true and with 300 otherwise.
     */
    public long startAlertListTask(String parentFragmentTag, ArrayList<HostAlert> alertList, boolean tracked) {
        log.trace("startLoadAlertList(parentFragmentTag: " + parentFragmentTag + ")", FileLogger.DEBUG);
        long taskId = -1;
        if (!hasRunningTask(parentFragmentTag, AlertListTask.class.getName())) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                AlertListTask task = new AlertListTask(nativeControllerId, parentFragmentTag, alertList);
                taskId = task.getStartTime();
                registerTask(task);
                MainFlows.Companion.trackTask(false, Integer.valueOf(8), parentFragmentTag, taskId, tracked ? Long.MAX_VALUE : 300L);
                task.start();
            }
        } else {
            log.debug ("New ReceiveHostAlertList task isn't started because the parent fragment already has a running one!", FileLogger.DEBUG);
        }
        return taskId;
    }
    @Override
    public void onError(int errorCode, String errorType) {
        // Forwards with a null message to the three-argument form.
        onError(errorCode, errorType, null);
    }

    @Override
    public void onError(int errorCode, String errorType, String errorMsg) {
        // Every native error goes to the settings reporter at INFO level, with null as the last
        // argument.
        MainController.getSettings().reportError(errorCode, errorType, errorMsg, FileLogger.INFO, null);
    }

    /**
     * Null without a native controller.
     */
    public String getClsRedirectUrl(int controllerIndex) {
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            return MainController.getIgnitionLib().getCLSRedirectURL(nativeControllerId, controllerIndex);
        }
        return null;
    }

    /**
     * host is dereferenced for logging before anything else, so it must not be null. The task
     * created by newHostDetailsTask is tracked first when tracked is true, then started.
     */
    public long startHostDetailsTask(Host host, String parentFragmentTag, boolean tracked) {
        log.trace("startLoadHostDetails(host: " + host.getHostId() + ")", FileLogger.DEBUG);
        long taskId = newHostDetailsTask(host, parentFragmentTag);
        if (taskId != -1) {
            if (tracked) {
                MainFlows.Companion.trackTask(false, Integer.valueOf(6), parentFragmentTag, taskId, 150L);
            }
            ((LoadHostDetailsTask)getTask(taskId)).start();
        }
        return taskId;
    }

    /**
     * Always returns a new list object, which the native library fills only when a controller
     * exists; without one the caller gets the list as constructed.
     */
    public ComputerList getComputerList2(){
        ComputerList tmp = new ComputerList();
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            MainController.getIgnitionLib().getComputerList(nativeControllerId, tmp);
        }
        return tmp;
    }

    /**
     * When ensureNetworkConnected returns true, any open network error dialog is closed. An
     * existing LoadHostListTask for the tag blocks a new one unless stopCurrentTask is true.
     * Tracking happens only when silent is false, with fixedBusy choosing Long.MAX_VALUE over 0.
     */
    public long startHostListTask(long profileID, String parentFragmentTag, boolean stopCurrentTask, boolean silent, boolean fixedBusy, boolean loadAlerts) {
        log.trace("startLoadHostList(ProfileID: " + profileID + ", parentFragmentTag: parentFragmentTag)", FileLogger.DEBUG);
        long taskStartTime = -1;
        if (FeedbackUtil.ensureNetworkConnected(MainController.getInstance().getApplicationContext())) {
            BaseActivityImpl bai = MainController.getInstance().getCurrentScreenController();
            if (bai != null) {
                NotificationQueue listener = bai.getListener();
                if (listener != null) {
                    listener.closeNetworkErrorDialog();
                }
            }
        }
        // stopCurrentTask true does not cancel the registered task; a second one is simply created
        // next to it.
        if (hasRunningTask(parentFragmentTag, LoadHostListTask.class.getName()) && !stopCurrentTask) {
            log.warning ("New LoadHostList task isn't started because the parent fragment alrady has a running one!", FileLogger.DEBUG);
        } else {
            // The new task is tracked only when silent is false and then started; without a native
            // controller -1 is returned.
            taskStartTime = newHostListTask(profileID, parentFragmentTag, silent, loadAlerts);
            if (taskStartTime != -1) {
                if (!silent) {
                    MainFlows.Companion.trackTask(false, Integer.valueOf(1), parentFragmentTag, taskStartTime, fixedBusy ? Long.MAX_VALUE : 0L);
                }
                ((LoadHostListTask)getTask(taskStartTime)).start();
            }
        }
        return taskStartTime;
    }

    /**
     * Gives a config file name only on an emulator and null on a device.
     */
    public String getConfigFileName() {
        return DeviceInfo.isEmulator() ? "Config.php" : null;
    }

    /**
     * Returns the new task id, or -1 when a profile list task is registered for the tag or no
     * native controller exists; tracking happens only when tracked is true.
     */
    public long startProfileListTask(String parentFragmentTag, boolean tracked) {
        log.trace("startLoadProfileList()", FileLogger.DEBUG);
        long taskId = -1;
        // A running profile list task (not a host list task) blocks a second one.
        if (!hasRunningTask(parentFragmentTag, LoadProfileListTask.class.getName())) {
            taskId = newProfileListTask(parentFragmentTag, tracked);
            if (taskId != -1) {
                if (tracked) {
                    MainFlows.Companion.trackTask(false, Integer.valueOf(12), parentFragmentTag, taskId, 150L);
                }
                ((LoadProfileListTask)getTask(taskId)).start();
            }
        } else {
            log.warning ("Profile list loading isn't started, because it's already running !", FileLogger.INFO);
        }
        return taskId;
    }

    /**
     * Stops any earlier ping task first, so at most one exists. Without a native controller none
     * is started and periodicPingTask stays null.
     */
    public void startPeriodicPing2() {
        log.trace("startPeriodicPing()", FileLogger.DEBUG);
        stopPeriodicPing2();
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            periodicPingTask = new PeriodicPingTask(nativeControllerId);
            periodicPingTask.start();
        }
    }

    /**
     * Works like getComputerList2, but the native library fills the list through
     * getCurrentComputerList.
     */
    public ComputerList getCurrentComputerList2() {
        ComputerList tmp = new ComputerList();
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            MainController.getIgnitionLib().getCurrentComputerList(nativeControllerId, tmp);
        }
        return tmp;
    }

    /**
     * Runs under this object's lock so getCurrentTask and stopCurrentTask see the new assignment.
     * An earlier task is replaced without being cancelled, tracking uses the new task's request
     * id, and the result is always true.
     */
    public boolean startSubmitTask(HashMap<String, String> hostDetails, String parentFragmentTag, long startTime) {
        synchronized (this) {

            currentTask = new RemoteControlTask(hostDetails, parentFragmentTag, startTime);
            MainFlows.Companion.trackTaskStart(false, Integer.valueOf(5), parentFragmentTag, currentTask.getRequestId());
            currentTask.execute(new String[]{""});
        }
        return true;
    }

    /**
     * False in offline mode or without a native controller; otherwise the native library answers.
     */
    public boolean hasAlerts() {
        boolean hasAlert = false;
        if(!AppInfo.isOfflineMode()) {
            long nativeControllerId = getNativeController(false);
            if (nativeControllerId != 0) {
                hasAlert = MainController.getIgnitionLib().getHasAlerts(nativeControllerId);
            }
        }
        return hasAlert;
    }

    /**
     * cancel(true) may interrupt the running ping, and clearing the reference lets
     * startPeriodicPing2 build a new task. LogoutTask also calls this from its background thread.
     */
    public void stopPeriodicPing2() {
        log.trace("stopPeriodicPing()", FileLogger.DEBUG);
        if (periodicPingTask != null) {
            periodicPingTask.cancel(true);
            periodicPingTask = null;
        }
    }

    /**
     * On an emulator a fixed path is returned; otherwise the main site host for index 0, which is
     * null without a native controller.
     */
    public String getSiteUrl(){
        return DeviceInfo.isEmulator() ? "gateway.example/mobile/v1/" : getMainSiteHost2(0);
    }

    /**
     * Ignores null and any task whose start time is already a key, so the first task under a key
     * stays registered.
     */
    public void registerTask(BaseAsyncTask task) {
        if (taskMap != null) {
            if(task!= null && !taskMap.containsKey(task.getStartTime())){
                taskMap.put(task.getStartTime(), task);
            }
        }
    }

    /**
     * Null without a native controller; otherwise the native library gives the host for the given
     * index.
     */
    public String getMainSiteHost2(int controllerIndex) {
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            return MainController.getIgnitionLib().getMainSiteHost(nativeControllerId, controllerIndex);
        }
        return null;
    }

    /**
     * Uses the same lock as the other currentTask accessors; the task itself is not cancelled.
     */
    public void clearCurrentTask() {
        synchronized (this) {
            currentTask = null;
        }
    }

    /**
     * 0 means no controller. With recreate true a missing controller is created again through
     * initNativeController. With false a warning is logged and 0 is returned, which callers check
     * before every native call.
     */
    public long getNativeController(boolean recreate) {
        if (nativeControllerId == 0) {
            if (recreate) {
                log.warning ("Strange but mandatory access of a native connection controller. That was deleted and a new one hasn't been created yet.", FileLogger.ZONE_T + FileLogger.ZONE_B);
                initNativeController();
            } else {
                log.warning ("Native connection controller not found!", FileLogger.ZONE_T + FileLogger.ZONE_B);
            }
        }
        return nativeControllerId;
    }

    /**
     * Returns the native result, or 99 when no native controller exists.
     */
    public int wakeUpHost(long hostId) {
        long nativeControllerId = getNativeController(false);
        if (nativeControllerId != 0) {
            return MainController.getIgnitionLib().wolWakeUpHost(nativeControllerId, hostId);
        }
        return 99;
    }

    /**
     * @return the profileList
     */

    public ProfileList getProfileList() {
        return profileList;
    }

    /**
     * Reads the field under the lock and returns the reference, which may be null.
     */
    public RemoteControlTask getCurrentTask() {
        RemoteControlTask remoteControlTask;
        synchronized (this) {
            remoteControlTask = currentTask;
        }
        return remoteControlTask;
    }

    /**
     * Runs the native logout off the calling thread. It uses the id passed to execute, not the
     * field, because logout may already have set the field to 0.
     */
    private class LogoutTask extends LmiAsyncTask<Long, Void, Void>{

        /**
         * True only when logout zeroed the handle and cleared the server connections.
         */
        boolean deleteController;

        public LogoutTask(boolean deleteController){
            this.deleteController = deleteController;
        }

        /**
         * nativeControllerId[0] is the handle logout passed to execute. The ping is stopped and,
         * after a 700 ms pause with interruption ignored, the native logout runs. Deletion follows
         * only when deleteController is true.
         */
        @Override
        protected Void doInBackground(Long... nativeControllerId) {
            stopPeriodicPing2();
            try{Thread.sleep(700);}catch(Exception e){}
            MainController.getIgnitionLib().logout(nativeControllerId[0]);
            if(deleteController){
                MainController.getIgnitionLib().deleteNativeConnectionController(nativeControllerId[0]);
            }
            MainController.dispatchMessage("LogoutTask finished!");
            return null;
        }
    }
}

/*
 * Drives a connection to one host from an empty page and turns the outcome into an activity
 * result. onCreate starts a host-login task through the SiteConnectionController and sets itself
 * as the task's listener; onProgress, onSuccess and onError handle what the task reports.
 * onSuccess may store newly encrypted autologin credentials and fills resultIntent and resultCode
 * according to the task's flags. cancel3 is the common exit: it runs once per cancelled flag,
 * stops and removes the task, reports errorCode, and finishes the activity, except in cloud-root
 * mode, where it resets taskId so isValidRsaId can start a files login.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.errors.ErrorHandler;
import app.tasks.BaseAsyncTask;
import app.tasks.FilesLoginTask;
import app.tasks.HostLoginTask;
import app.tasks.LmiAsyncTask;
import app.tasks.TaskCallback;
import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import java.util.HashMap;

public class HostConnectFragment extends CustomFragment implements View.OnKeyListener, TaskCallback, ReferenceCallback, Cancellable
{
    private static FileLogger.TagLogger LOG7;
    /**
     * Page title: the host description or the cloud-root string resource, and empty until onCreate
     * sets it.
     */
    private String title;
    /**
     * Id of the current task in the controller's task table; -1 means none, and it stays 0 when
     * onCreate could not start anything.
     */
    private long taskId;
    /**
     * Set by cancel3 so its teardown runs once; onSuccess ignores results while it is set, and
     * isValidRsaId clears it before starting a new task.
     */
    private boolean cancelled;
    /**
     * Tracking type read from the arguments and passed to every task start.
     */
    int trackingTypeIndex;
    Host host;
    /**
     * True only when onCreate ran with a saved-state bundle, that is, the fragment was recreated;
     * onResume then requests a restart instead of resuming.
     */
    private boolean created;
    private boolean cloudRoot;
    /**
     * Last error from a task or from encrypting credentials; cancel3 reports it when it is
     * non-zero.
     */
    private int errorCode;
    /**
     * Result that cancel3 hands to the activity; resultCode stays 0 unless onSuccess sets -1
     * (Activity.RESULT_OK) for a handled flag.
     */
    Intent resultIntent;
    int resultCode;
    
    static {
        HostConnectFragment.LOG7 =  FileLogger.createTagLogger("FragmentEmptyPage");
    }
    
    public HostConnectFragment() {
        this.title = "";
        this.cancelled = false;
        this.created = false;
        this.cloudRoot = false;
        this.errorCode = 0;
        this.resultIntent = new Intent();
        this.resultCode = 0;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Bundle args = this.getArguments();
        boolean created = true;
        // Tasks are started only on a fresh creation; a restored fragment (non-null bundle) starts
        // nothing here.
        if (args != null && bundle == null) {
            this.trackingTypeIndex = args.getInt("trackingTypeIndex");
            final boolean rememberLogin = args.getBoolean("hostloginremember");
            this.host = (Host)args.getSerializable("selectedhost");
            // A host id of -2 marks the cloud root. That mode requires isInitialized() instead of
            // isReady() and skips device registration checks.
            this.cloudRoot = (this.host != null && this.host.getHostId() == -2L);
            final SiteConnectionController connectionController = MainController.getInstance().getConnectionController(false);
            // Everything is skipped when the controller is missing, is not ready for this mode, or
            // no host was given; taskId then keeps its default of 0.
            if (connectionController != null && (this.cloudRoot ? MainController.getInstance().isInitialized() : MainController.getInstance().isReady()) && this.host != null) {
                // Positive ids start a real host login; any other id, including the cloud root's
                // -2, starts no task and sets taskId to -1, so isValidRsaId starts a files login
                // later.
                if (this.host.getHostId() > 0L) {
                    this.taskId = connectionController.connectToHost2(this.host, this.trackingTypeIndex, rememberLogin, this.getParentTag());
                    ((HostLoginTask)connectionController.getTask(this.taskId)).setListener(this);
                    this.title = this.host.hostDescription;
                }
                else {
                    this.taskId = -1L;
                    this.title = this.getResources().getString(R.string.fm_root_cloud);
                }
            }
        }
        // created ends up true exactly when a saved-state bundle exists, whatever the branch above
        // did.
        if (bundle == null) {
            created = false;
        }
        this.created = created;
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_empty_page, viewGroup, false);
    }
    
    /**
     * Aborting before super.onDestroy makes sure the task and the activity are torn down first.
     */
    @Override
    public void onDestroy() {
        this.cancel3(false);
        super.onDestroy();
    }
    
    @Override
    public String getTitle() {
        return this.title;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Cloud-root mode only needs the controller initialized and never checks device
        // registration.
        final boolean notReady = !(this.cloudRoot ? MainController.getInstance().isInitialized() : MainController.getInstance().isReady());
        final boolean notRegistered = !this.cloudRoot && !MainController.getInstance().isDeviceRegistered();
        final long taskId = this.getTaskId();
        final boolean noTask = taskId == -1L;
        final LmiAsyncTask hostInfo = MainController.getInstance().getTask(taskId);
        // With no task (-1) or a live task, a first-time fragment in a ready, registered app
        // continues with runPendingResume, while a recreated fragment or an unready app requests a
        // restart. A task id whose task is missing or already being cancelled ends the page
        // through cancel3(false).
        if (noTask || (hostInfo != null && !hostInfo.isCancelRequested())) {
            if (!this.created && !notReady && !notRegistered) {
                this.runPendingResume();
                return;
            }
            AppRestartManager.requestRestart(this);
            return;
        }
        else {
            this.cancel3(false);
        }
    }
    
    @Override
    public String getSubtitle3() {
        return null;
    }
    
    @Override
    public void onReference(final long id) {
        final LmiAsyncTask hostInfo = MainController.getInstance().getTask(id);
        if (hostInfo != null) {
            hostInfo.cancel(true);
        }
        this.cancel3(false);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean isValidRsaId(final String text) {
        // Only when no task is running: clearing cancelled re-arms cancel3, which in cloud-root
        // mode had reset taskId to -1 instead of finishing the activity. Without a controller
        // taskId stays -1.
        if (this.getTaskId() == -1L) {
            this.cancelled = false;
            final SiteConnectionController connectionController = MainController.getInstance().getConnectionController(false);
            if (connectionController != null) {
                this.taskId = connectionController.startFilesLogin(this.trackingTypeIndex, this.getParentTag());
            }
        }
        return super.isValidRsaId(text);
    }
    
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        // 0 is KeyEvent.ACTION_DOWN and 4 is KEYCODE_BACK: key-down events are passed on, and only
        // the release of Back cancels the page and is consumed.
        if (keyEvent.getAction() == 0) {
            return false;
        }
        if (keyCode == 4) {
            this.cancel3(false);
            return true;
        }
        return false;
    }
    
    @Override
    public void onSuccess(final long id, final Object... results) {
        HostConnectFragment.LOG7.trace("onTaskSuccess(" + id + ", " + results + ")", FileLogger.ZONE_K);
        // Results arriving after cancel3 are dropped. Every other path, including a missing task
        // or results that are not exactly one element, still ends in cancel3(true), which sets the
        // activity result and finishes.
        if (!this.cancelled) {
            final MainController instance = MainController.getInstance();
            final BaseAsyncTask hostInfo = instance.getTask(id);
            if (hostInfo != null) {
                if (hostInfo instanceof HostLoginTask && results != null && results.length == 1) {
                    final HostLoginTask loginTask = (HostLoginTask)hostInfo;
                    // New encrypted credentials are made only when remembering is on, the task was
                    // not cancelled, an id, name and password exist, and either the stored
                    // encrypted credential or the login device id is missing.
                    if (loginTask.getCallbacks().isRememberHostLoginEnabled() && !loginTask.isCancelRequested()) {
                        final String hostCryptedCredential = loginTask.getCallbacks().getHostCryptedCredential();
                        final long hostId = loginTask.getCallbacks().getHost().getHostId();
                        final String hostUserName = loginTask.getCallbacks().getHostUserName();
                        final String hostPassword = loginTask.getCallbacks().getHostPassword();
                        final String hostDomain = loginTask.getCallbacks().getHostDomain();
                        final byte[] credentialKey = instance.getDeviceKeyLocal();
                        final String deviceId = (String)MainController.getInstance().getPreference("logindeviceid");
                        if (hostId != 0.0f && hostUserName.length() > 0 && hostPassword.length() > 0 && (hostCryptedCredential == null || hostCryptedCredential.length() == 0 || deviceId == null || deviceId.length() == 0)) {
                            HostConnectFragment.LOG7.debug("Create cryptedCredentials.", FileLogger.ZONE_K);
                            // One-element array that the native call fills with the encrypted
                            // credential.
                            final String[] cryptedCredential = { "" };
                            // 99 stays as the error when there is no connection controller or
                            // native handle, so cancel3 reports a failure; otherwise the native
                            // call's return value replaces it.
                            this.errorCode = 99;
                            final SiteConnectionController connectionController = instance.getConnectionController(false);
                            if (connectionController != null) {
                                final long nativeController = connectionController.getNativeController(false);
                                if (nativeController != 0L) {
                                    this.errorCode = MainController.getIgnitionLib().generateCryptedHostCredentialsForAutologin(nativeController, hostId, hostUserName, hostPassword, hostDomain, deviceId, credentialKey, cryptedCredential);
                                }
                            }
                            if (this.errorCode == 0) {
                                HostConnectFragment.LOG7.debug("Encryption was successful.", FileLogger.ZONE_K);
                                // selectedhost temporarily points at the login task's host while
                                // its credential keys change, then is restored. The encrypted
                                // value always replaces the stored password, and the name and
                                // domain are also dropped unless the user name equals the literal
                                // checked below.
                                final String previousHost = (String)instance.getPreference("selectedhost");
                                instance.setPreference("selectedhost", loginTask.getHost().hostId);
                                final String newCredential = cryptedCredential[0];
                                instance.setPreference("hostlogincryptedcred", newCredential);
                                if (!hostUserName.equals("MiviLinRemoteUser")) {
                                    instance.removePreference("hostloginname");
                                    instance.removePreference("hostlogindomain");
                                }
                                instance.removePreference("hostloginpassword");
                                instance.setPreference("selectedhost", previousHost);
                                HostConnectFragment.LOG7.debug("New CryptedCredential is stored.", FileLogger.ZONE_K);
                            }
                        }
                    }
                    // The task's flags pick the follow-up and are also copied out as
                    // trackingTypeIndex: 1 RC parameters, 3 power action, 2 FM parameters, 4 host
                    // id only. Any other value leaves resultCode at 0.
                    if (loginTask.getFlags() == 1) {
                        final HashMap<String, String> rcParams = loginTask.getCallbacks().getRCParams();
                        this.resultIntent.putExtra("trackingTypeIndex", loginTask.getFlags());
                        // Linux hosts get a connect URL and a description suffixed with localized
                        // message 537, or that message alone when there is no description; other
                        // hosts get the full RC parameter map.
                        if (loginTask.getHost().isLinux()) {
                            this.resultIntent.putExtra("ConnectURL", rcParams.get("ConnectURL"));
                            this.resultIntent.putExtra("HostDescription", (loginTask.getHost().hostDescription != null) ? (loginTask.getHost().hostDescription + " - " + MainController.getInstance().getRawMessage(537)) : MainController.getInstance().getRawMessage(537));
                            this.resultIntent.putExtra("selectedhost", loginTask.getHost().getHostId());
                        }
                        else {
                            rcParams.put("hostloginautologin", loginTask.hasStoredCredential() ? "true" : "false");
                            rcParams.put("hostlogindomain", loginTask.getHostDomain());
                            // Maps the login type: 0 Local, 1 Domain, 2 AccessCode, 9 Auto, any
                            // other value an empty string. Example: type 2 stores loginType
                            // AccessCode.
                            final int hostLoginType = loginTask.getHostLoginType();
                            String loginType;
                            if (hostLoginType != 0) {
                                if (hostLoginType != 1) {
                                    if (hostLoginType != 2) {
                                        if (hostLoginType == 9) {
                                            loginType = "Auto";
                                        }
                                        else {
                                            loginType = "";
                                        }
                                    }
                                    else {
                                        loginType = "AccessCode";
                                    }
                                }
                                else {
                                    loginType = "Domain";
                                }
                            }
                            else {
                                loginType = "Local";
                            }
                            rcParams.put("loginType", loginType);
                            rcParams.put("selectedhost", loginTask.getHost().hostId);
                            this.resultIntent.putExtra("rc_params_to_start_rc_asynctask", rcParams);
                            this.resultIntent.putExtra("referenceID", loginTask.getStartTime());
                            HostConnectFragment.LOG7.debug("Send message to MPA, to start an RC. hostID=" + loginTask.getCallbacks().getHost().hostId, FileLogger.ZONE_K);
                        }
                        // -1 is Activity.RESULT_OK, delivered when cancel3 finishes the activity.
                        this.resultCode = -1;
                    }
                    else if (loginTask.getFlags() == 3) {
                        final SiteConnectionController connectionController2 = instance.getConnectionController(false);
                        if (connectionController2 != null) {
                            final long nativeController2 = connectionController2.getNativeController(false);
                            final long hostId2 = loginTask.getCallbacks().getHost().getHostId();
                            // Needs a native handle and a non-zero host id; the pending action
                            // picks reboot or shutdown, any other action sends nothing, and
                            // resultCode becomes -1 either way.
                            if (nativeController2 != 0L && hostId2 != 0.0f) {
                                if (MainController.getInstance().getPendingAction() == MainController.PowerAction.Reboot) {
                                    MainController.getIgnitionLib().remoteReboot(nativeController2, hostId2);
                                    // The toast replaces %COMPUTER% with the host name of the host
                                    // from the arguments; duration 0 is Toast.LENGTH_SHORT.
                                    Toast.makeText(this.getContext(), MainController.getInstance().getLocalizationHandler().getMessage(487).replace("%COMPUTER%", "" + this.host.hostName), 0).show();
                                }
                                else if (MainController.getInstance().getPendingAction() == MainController.PowerAction.Shutdown) {
                                    MainController.getIgnitionLib().remoteShutdown(nativeController2, hostId2);
                                    Toast.makeText(this.getContext(), MainController.getInstance().getLocalizationHandler().getMessage(34).replace("%COMPUTER%", "" + this.host.hostName), 0).show();
                                }
                            }
                        }
                        this.resultCode = -1;
                    }
                    else if (loginTask.getFlags() == 2) {
                        // The FM parameters and the task's start time as referenceID go back
                        // through resultIntent.
                        final FMHostParams fmParams = loginTask.getCallbacks().getFMParams();
                        this.resultIntent.putExtra("selectedhost", loginTask.getHost().hostId);
                        this.resultIntent.putExtra("trackingTypeIndex", loginTask.getFlags());
                        this.resultIntent.putExtra("fm_params", fmParams);
                        this.resultIntent.putExtra("referenceID", loginTask.getStartTime());
                        HostConnectFragment.LOG7.debug("Send message to MPA, to start an FM. hostID=" + loginTask.getHost().getHostId(), FileLogger.ZONE_K);
                        this.resultCode = -1;
                    }
                    else if (loginTask.getFlags() == 4) {
                        this.resultIntent.putExtra("trackingTypeIndex", loginTask.getFlags());
                        this.resultIntent.putExtra("selectedhost", loginTask.getHost().getHostId());
                        this.resultCode = -1;
                    }
                }
                else if (hostInfo instanceof FilesLoginTask) {
                    final FilesLoginTask filesTask = (FilesLoginTask)hostInfo;
                    final FragmentActivity activity = this.getActivity();
                    // Files results are opened through MainFlows only when the activity is a
                    // MainActivityProxy; they do not use resultIntent, and resultCode stays 0.
                    if (activity != null && activity instanceof MainActivityProxy) {
                        final FMFilesParams filesParams = filesTask.getFilesParams();
                        HostConnectFragment.LOG7.debug("Send message to MPA, to start open Nimbus Files.", FileLogger.ZONE_K);
                        final Bundle bundle = new Bundle();
                        bundle.putParcelable("fm_params", filesParams);
                        bundle.putString("parentFragmentTag", this.getParentTag());
                        bundle.putLong("referenceID", filesTask.getStartTime());
                        final MainActivityImpl mainActivityImpl = (MainActivityImpl)((MainActivityProxy)this.getActivity()).getImpl();
                        MainFlows.Companion.openFiles(bundle);
                    }
                }
            }
            // completed=true leaves the connection controller's current task running.
            this.cancel3(true);
        }
    }
    
    @Override
    public void onProgress(final long id, final int progress) {
        // Progress is forwarded to MainFlows under getParentTag(), the same key cancel3 uses to
        // remove the task.
        MainFlows.Companion.reportProgress(this.getParentTag(), id, progress);
    }
    
    @Override
    public synchronized boolean cancel3(final boolean completed) {
        // Synchronized and guarded by cancelled, so repeated or concurrent calls run the teardown
        // once and later ones only log a warning; the method always returns false.
        if (!this.cancelled) {
            HostConnectFragment.LOG7.trace("cancel(" + completed + ")", FileLogger.ZONE_W);
            this.cancelled = true;
            final MainController instance = MainController.getInstance();
            final SiteConnectionController connectionController = instance.getConnectionController(false);
            final BaseAsyncTask hostInfo = instance.getTask(this.getTaskId());
            // clearListener undoes the setListener call from onCreate before the task is removed
            // from the table.
            if (hostInfo != null) {
                hostInfo.cancel(true);
                hostInfo.clearListener();
                instance.removeFinishedTask(hostInfo);
            }
            MainFlows.Companion.removeTask(this.getParentTag(), this.getTaskId());
            // Only calls with completed=false also stop the connection controller's current task.
            if (!completed && connectionController != null && connectionController.getCurrentTask() != null) {
                connectionController.stopCurrentTask();
            }
            // A non-session error from a completed login task is shown as an encryption error in
            // hex (99 shows as 0x63). Other non-zero errors go to handleError.
            if (completed && this.errorCode != 0 && hostInfo instanceof HostLoginTask && !ErrorHandler.isSessionError(this.errorCode)) {
                instance.getSettingsStore().reportMessageWithTicket(String.format("Error while encrypting credentials: 0x%X", this.errorCode), null);
            }
            else if (this.errorCode != 0) {
                MainController.getSettings().reportErrorWithHandler(this.errorCode, FileLogger.ZONE_K + FileLogger.WARNING + FileLogger.ZONE_P, hostInfo);
            }
            // Outside cloud-root mode the activity receives resultCode and resultIntent and is
            // finished; in cloud-root mode the page stays, and taskId -1 lets isValidRsaId start a
            // new task.
            if (!this.cloudRoot) {
                final Activity activity = this.getActivity();
                activity.setResult(this.resultCode, this.resultIntent);
                activity.finish();
            }
            else {
                this.taskId = -1L;
            }
        }
        else {
            HostConnectFragment.LOG7.warning("cancel(" + completed + ") but already cancelled!", FileLogger.ZONE_W);
        }
        return false;
    }
    
    /**
     * Uses the text of getTag() when it is non-empty. Otherwise it falls back to a non-zero
     * "fragment_layer_id" argument in decimal (42 gives "42"), and returns null when neither
     * exists.
     */
    public String getParentTag() {
        final String fragmentTag = this.getTag();
        String tag;
        if (fragmentTag == null) {
            tag = null;
        }
        else {
            tag = this.getTag().toString();
        }
        if (tag == null || tag.length() <= 0) {
            String layerTag = null;
            final Bundle args = this.getArguments();
            if (args != null) {
                final long layerId = args.getLong("fragment_layer_id", 0L);
                if (layerId != 0L) {
                    layerTag = "" + layerId;
                }
            }
            return layerTag;
        }
        return tag;
    }
    
    public long getTaskId() {
        return this.taskId;
    }
    
    @Override
    public void onError(final long id, final Object... results) {
        long code;
        // The first result is taken as the error code when it is a Long or an Integer; anything
        // else, or no results at all, gives 0.
        if (results != null && results.length > 0) {
            if (results[0] instanceof Long) {
                code = (Long)results[0];
            }
            else if (results[0] instanceof Integer) {
                code = ((Integer)results[0]).longValue();
            }
            else {
                code = 0L;
            }
        }
        else {
            code = 0L;
        }
        // Only the low 32 bits are kept; for example 0x100000028L becomes 40.
        this.errorCode = (int)(code & 0xFFFFFFFFL);
        HostConnectFragment.LOG7.trace(String.format("onTaskFailed(" + id + ", 0x%X)", code), FileLogger.ZONE_K);
        final BaseAsyncTask hostInfo = MainController.getInstance().getTask(id);
        boolean completed = false;
        if (hostInfo != null && hostInfo instanceof HostLoginTask) {
            // For a host-login task, code 40 is treated as a completed end with no error, so
            // cancel3(true) reports nothing; other non-zero codes go to cancel3(false) and are
            // reported there.
            if (this.errorCode == 40) {
                this.errorCode = 0;
                completed = true;
            }
        }
        this.cancel3(completed);
    }
    
    public boolean isCloudRoot() {
        return this.cloudRoot;
    }
}

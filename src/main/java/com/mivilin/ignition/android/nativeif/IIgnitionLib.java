/*
 * Declares the Java-side contract for the native library. It covers connection controllers, site
 * and host login, computer, profile and alert lists, wake-on-LAN, and file-manager panels and
 * transfers. Most calls take a long controller id first, while file-manager calls take panel or
 * transfer ids instead. Several methods fill a list, array or model object supplied by the caller
 * and return only an int or long. Callback objects such as HostLoginNativeCallbacks,
 * SiteAndDeviceNativeCallbacks and FMUserInterfaceCB are passed in through the create and login
 * methods.
 */
package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMPanelInfo;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.model.ProfileList;

import java.util.ArrayList;
import java.util.HashMap;

import app.device.FmContextParams;
import app.filetransfer.FileManager;

public interface IIgnitionLib {
	
    /**
     * Takes both a controller id and a connection id, with the call's parameters as a map; the
     * strings in pairs travel alongside them.
     */
    public long bgaCall(long controllerId, long connectionId, String methodName, HashMap<String, Object> params,
            int httpRequestType, ArrayList<String> pairs);

    public void clearServerConnections();

    /**
     * Shares its port and url arguments with getHostWithForwardUrl, which fills a Host instead of
     * connecting.
     */
    public int connectToHostWithForwardUrl(long controllerId, int port, String url,
                                           String computerName);

    public byte[] createDeviceKeyLocale();

    /**
     * The four String arguments are positional and of one type, so swapping two of them still
     * compiles.
     */
    public void createFMController(FMUserInterfaceCB callbacks, String accessControlId,
                                   String ServerUrlAndAppName,
                                   String LibParams, String screenSize);

    /**
     * Its long result has the same type as the controllerId taken by
     * deleteNativeConnectionController and most other calls.
     */
    public long createNativeConnectionController(SiteAndDeviceNativeCallbacks callbacks);

    /**
     * Three overloads: port only, then port with hosts, path and timeout, then a phase and ipaddr
     * form whose ports argument is an int.
     */
    public int createNewServerConnectionIfDoesNotExist(long controllerId, int port);

    public int createNewServerConnectionIfDoesNotExist(long controllerId, int port, String hosts, String path, long timeout);

    public int createNewServerConnectionIfDoesNotExist(long controllerId,
                                                String phase, String ipaddr, String hosts, int ports,
                                                long timeout);

    public int createPasswordTicket(long controllerId, String[] params);

    public void deleteNativeConnectionController(long controllerId);
    
    /**
     * Receives the HostLoginNativeCallbacks whose prompt methods wait on the same HostLoginTask
     * that the UI side answers.
     */
    public int doHostLogin(long controllerId, Host host, HostLoginNativeCallbacks callbacks, 
            int loginDataType, boolean isRebootAfterDelete);

    public int doInterruptPage(long controllerId, String url, int pageId);

    public int doSiteLogin(long controllerId);

    public void fmChangeDirectory(long fmcontrollererid, String path, String[] relatives);

    /**
     * Takes two long ids, each with its own path: srcPath with the simple file ids, and dstPath.
     */
    public long fmCreateCopyMoveTransfer(int operation, FmContextParams contextNfo, long id,
                                  String srcPath, String[] fileIdsSimple, long id2, String dstPath);

    public long fmCreateFilesFMPanel(Object controllerid, final FMFilesParams fmFilesParams);

    /**
     * Takes the FMHostParams that HostLoginNativeCallbacks builds and exposes through getFMParams,
     * plus host and profile ids passed separately as longs.
     */
    public long fmCreateHostFMPanel(Object controllerid, final FMHostParams fmParams, long convertedHostId, long convertedProfileId);

    public long fmCreateLocalFMPanel(Object controllerid, final FMLocalParams fmLocalParams);

    public long fmCreateOpenTransfer(long id, String urlPart,
                              String hostName, String transferId,
                              final FMLocalParams localStorageParams);

    public boolean fmDeleteFiles(long fmPanelId, LMIFile[] files);

    public void fmDestroyFMController();

    public void fmDestroyFMPanel(long fmPanelId);

    public void fmDestroyTransfer(long id);

    public LMIDrive[] fmGetDriveList(long panelId);

    /**
     * A second drive-list call with the same signature as fmGetDriveList, kept apart by name only.
     */
    public LMIDrive[] fmGetDriveListForced(long fmPanelId);

    public LMIFile fmGetFile(long panelId, long count);

    public long fmGetFileCount(long fmPanelId);

    public FMPanelInfo fmGetPanelInfo(long fmPanelId);

    public String fmGetPathOfPanel(long panelId);

    public String fmGetPathSeparatorOfPanel(long fmPanelId);

    public boolean fmGetShowAllFolders(long fmPanelId);

    public boolean fmGetShowHiddenFiles(long fmPanelId);

    public boolean fmGetShowSystemFiles(long fmPanelId);

    public FMTransferProgressInfo fmGetTransferProgressInfo(long transferId);

    public void fmInitSSL();

    public boolean fmMakeDirectory(long fmPanelId);

    public boolean fmRefresh(long fmPanelid);

    public boolean fmRefreshByTransfer(long transferId);

    public boolean fmRename(long fmPanelId, LMIFile selFile);

    public boolean fmShowAllFolders(long fmPanelId, boolean isShow);

    public boolean fmShowHiddenFiles(long fmPanelId, boolean isShow);

    public boolean fmShowSystemFiles(long fmPanelId, boolean isShow);

    /**
     * Takes domain, user and password as separate strings with a device key as bytes; string
     * results go into the caller's output array, and the int is the only return.
     */
    public int generateCryptedHostCredentialsForAutologin(long controllerId,
            long hostId, String domain,
            String user, String pass,
            String hostConnId, byte[] devKey,
            String[] output);

    public ComplexJNIObject generateDeploymentLink(long controllerId);

    /**
     * Get actual active profileid.
     * 
     * @param sessioncontrollerid
     *            Context of LMI_LIB.
     * @return Actual active profileid if any.
     */
    public long getActualProfileID(long sessioncontrollerid);

    public String getCLSAPIServerURL();

    /**
     * The boolean overloads of getCLSAPIServerURL and getCLSWSServerURL take a secured flag; the
     * no-argument forms take none.
     */
    public String getCLSAPIServerURL(boolean secured);

    /**
     * Five boolean flags follow the two strings and are told apart only by position.
     */
    public String getCLSLoginURL(long controllerId, int redirectOp, String operation,
                           boolean lastLoginOK, String callbackId, boolean rememberUser,
                           boolean isRsaAsked, boolean fromNativeApp);

    public String getCLSRedirectURL(long controllerId, int redirectOp);

    public String getCLSWSServerURL();

    public String getCLSWSServerURL(boolean secured);

    /**
     * Fills the caller's ComputerList; getCurrentComputerList below has the same shape.
     */
    public int getComputerList(long controllerId, ComputerList arrayListHostInfoNfo);

    /**
     * The order here is hostId, server connection id, profileId, while setComputerNotes puts notes
     * before profileId and the connection id last.
     */
    public ComplexJNIObject getComputerNotes(long controllerId,
                                long hostId, String serverConnectionId,
                                long profileId);

    public int getCurrentComputerList(long controllerId, ComputerList hostInfoNfoArrayList);

    /**
     * Get default profileid.
     * 
     * @param sessioncontrollerid
     *            Context of LMI_LIB.
     * @return Default profileid if any.
     */
    public long getDefaultProfileID(long sessioncontrollerid);

    public String getErrorDetails(long controllerId);

    public String getErrorTicket(long controllerId);

    public FileManager getFMController();

    public int getHTTPStatus(long completedRequest);

    public boolean getHasAlerts(long controllerId);

    public Object getHostAlertDetails(long controllerId, long alertId);

    /**
     * Fills the caller's list of HostAlert and returns a long; getHostAlertDetails takes one alert
     * id.
     */
    public long getHostAlertList(long controllerId,
                                 ArrayList<HostAlert> hostAlertArrayList);

    /**
     * Writes into the Host passed in and returns an int.
     */
    public int getHostDetails(long controllerId, Host hostNfo);

    public int getHostWithForwardUrl(long controllerId, int port, String url,
                              Host hostNfo);

    public String getMainSiteHost(long controllerId, int serverType);

    public int getPermissions(long controllerId);

    public int getProfileList(long controllerId, ProfileList arrayListProfileNfo);

    /**
     * Appends to the caller's string list and returns a long.
     */
    public long getSessionInfo(long controllerId, long requestId,
                                                 ArrayList<String> information);

    public long getTracking();

    public boolean hasLivingFMController();

    public int hostLogout(long controllerId, long apiServerId);
    
    public void initialize();

    public boolean isServerURLInited(long controllerId, int checkWebServerApiServer);

    public int logout(long controllerId);
    
    public Object[] parseCLSLoginParameters(long sessionControllerId, int serverType, String serverUrl);

    public int ping(long controllerId);

    /**
	 * Turns on writing the native logs to logcat.
	 */
	public void pipeStdoutToLogcat();

    public long registerNewFilesClient(long controllerId,
                                       HashMap<String, String> strings);

    /**
     * Deprecated, like remoteShutdown below; both take a controller id and an api server id.
     */
    @Deprecated
    public long remoteReboot(long controllerId, long apiServerId);

    @Deprecated
    public long remoteShutdown(long controllerId, long apiServerId);

    /**
     * Takes the same kind of string map as registerNewFilesClient.
     */
    public long removeFilesClient(long controllerId,
                                  HashMap<String, String> strings);

    public int requestProfileAccess(long controllerId, long profileId);

    public long sendAcknowledgeAlert(long controllerId, long alertId);

    public int setActualProfile(long controllerId, long profileId);

    /**
     * The notes text precedes profileId, and the connection id comes last, unlike the order in
     * getComputerNotes.
     */
    public long setComputerNotes(long controllerId,
                                 long hostId, String notes, long profileId,
                                 String psServerConnectionId);

    /**
     * Eighteen parameters, sixteen of them Strings, so the argument order must match exactly; a
     * swapped pair still compiles.
     */
    public void setDeviceProperties(long controllerId, String deviceId,
                                    int deviceType, String modelName,
                                    String manufacturerName,
                                    String osVersion, String org_options,
                                    String appVersion, String language,
                                    String timeZone, String screenSize,
                                    String deviceName, String logDir,
                                    String cacheDir, String dataDir,
                                    String userAgent, String buildNumber,
                                    String carrierName);

    public void setLocalizationLanguage(String language);

    public void setNativeLogging(boolean isEnabled);
    
    public void syncTrackingIDs();

    public int updateDeviceData(long controllerId);

    /**
     * Takes an array of host ids and fills the caller's ComputerList.
     */
    public int updateWOLReadyHosts(long controllerId, long[] hostId, ComputerList hostInfoNfoArrayList);

    /**
     * Takes an array of host ids and returns an array of longs.
     */
    public long[] wolAreHostOnline(long controllerId, long[] hostIds);

    public int wolWakeUpHost(long controllerId, long hostId);

}

package com.mivilin.ignition.android.nativeif;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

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
import com.mivilin.ignition.android.util.FileLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.device.FmContextParams;
import app.filetransfer.FileManager;

/**
 * Java-side facade over the native library: most methods log the crossing and forward to an
 * IgnitionAPIEntry, while file-manager calls go to the single FileManager held in fmController.
 */
public class IgnitionLib
    implements IIgnitionLib {

  private static final FileLogger.TagLogger logger = FileLogger.createTagLogger("IgnitionLib");
  /**
   * Shared by all instances and keyed by product ID concatenated with server URL. Access to it is
   * not synchronized.
   */
  private static HashMap<String, Integer>   serverConnections = new HashMap<String, Integer>();

  @Override
  public void clearServerConnections() {
    // Drops only the cached handles; nothing here closes the native connections, and the next
    // create call makes new ones.
    serverConnections.clear();
  }

  private IgnitionAPIEntry apiEntry;

  /**
   * Uses a new IgnitionAPIEntry; the protected constructor lets a different entry be supplied
   * instead.
   */
  public IgnitionLib () {
    this(new IgnitionAPIEntry());
  }

  /**
   * Constructor taking the native API entry to use.
   */
  protected IgnitionLib (IgnitionAPIEntry apiEntry) {
    this.apiEntry = apiEntry;
  }

  /**
   * Gets the host's alert details.
   * @param handle the connection handle
   * @param alertid the id of the alert
   */
  @Override
  public Object getHostAlertDetails (long handle, long alertid)
  {
    logger.trace("Crossing JNI at: getHostAlertDetails()", FileLogger.ZONE_B);
    return apiEntry.nGetHostAlertDetails(handle, 0, alertid);
  }
  /**
   * Gets the list of host alerts into the given container.
   * @param handle the connection handle
   * @param hostalerts {@link HostAlert} container
   */
  @Override
  public long getHostAlertList (long handle, ArrayList<HostAlert> hostalerts)
  {
    logger.trace("Crossing JNI at: getHostAlertList()", FileLogger.ZONE_B);
    return apiEntry.nGetHostAlertList(handle, 0, hostalerts);
  }

  /**
   * Sends an acknowledgement for an alert
   *
   * @param handle the connection handle
   * @param alertid the id of the alert
   */
  @Override
  public long sendAcknowledgeAlert (long handle, long alertid)
  {
    logger.trace("Crossing JNI at: sendAcknowledgeAlert()", FileLogger.ZONE_B);
    return apiEntry.nSendAcknowledgeAlert(handle, 0, alertid);
  }

  /**
   * Requests a remote shutdown of the host.
   */
  @Override
  @Deprecated
  public long remoteShutdown (long handle, long timeout)
  {
    logger.trace("Crossing JNI at: remoteShutdown()", FileLogger.ZONE_B);
    return apiEntry.nRemoteShutdown(handle, 0, timeout);
  }

  /**
   * Requests a remote reboot of the host.
   */
  @Override
  @Deprecated
  public long remoteReboot (long handle, long timeout)
  {
    logger.trace("Crossing JNI at: remoteReboot()", FileLogger.ZONE_B);
    return apiEntry.nRemoteReboot(handle, 0, timeout);
  }

  /**
   * Performs login on host level. The retry count passed to native code is capped at 3.
   */
  @Override
  public int doHostLogin (long handle, final Host c, final HostLoginNativeCallbacks callback, int maxRetries, boolean autologin)
  {
    logger.trace("Crossing JNI at: nDoHostLogin()", FileLogger.ZONE_B);
    // Passes the smaller of maxRetries and 3: 5 becomes 3 and 2 stays 2. Zero or negative values
    // go through unchanged.
    return apiEntry.nDoHostLogin(handle, 0, c, callback, 3 > maxRetries ? maxRetries : 3, autologin);
  }

  @Override
  public int doSiteLogin (long handle) {
    logger.trace("Crossing JNI at: doSiteLogin()", FileLogger.ZONE_B);
    return apiEntry.nDoSiteLogin(handle, 0);
  }

  @Override
  public String getErrorTicket (long handle) {
    logger.trace("Crossing JNI at: getErrorTicket()", FileLogger.ZONE_B);
    // A zero handle returns null without crossing into native code, though the trace line above is
    // still written.
    if (handle != 0)
      return apiEntry.nGetErrorTicket(handle, 0);
    else
      return null;
  }

  @Override
  public String getErrorDetails (long handle) {
    logger.trace("Crossing JNI at: getErrorDetails()", FileLogger.ZONE_B);
    // Same zero-handle rule as getErrorTicket: null is returned without a native call.
    if (handle != 0)
      return apiEntry.nGetErrorDetails(handle, 0);
    else
      return null;
  }

  @Override
  public boolean getHasAlerts (long handle) {
    logger.trace("Crossing JNI at: getHasAlerts()", FileLogger.ZONE_B);
    return apiEntry.nGetHasAlerts(handle, 0);
  }

  @Override
  public int getHTTPStatus (long handle) {
    logger.trace("Crossing JNI at: getHTTPStatus()", FileLogger.ZONE_B);
    return apiEntry.nGetHTTPStatus(handle, 0);
  }
  @Override
  public int getPermissions (long handle) {
    logger.trace("Crossing JNI at: getPermissions()", FileLogger.ZONE_B);
    return apiEntry.nGetPermissions(handle, 0);
  }

  /**
   * Creates the native connection controller from the app version and locale language.
   * 
   * @param cb - instance of {@link SiteAndDeviceNativeCallbacks} interface.
   * 
   * @return handle for the created controller, or 0 if the version is unknown
   */
  @Override
  public long createNativeConnectionController(SiteAndDeviceNativeCallbacks cb) {
    // Returns 0 before any native call when no version is known.
    String version = MainController.getInstance().getVersion();
    if (version == null)
      return 0;

    // The version needs at least three dot-separated integer parts: "4.2.17" gives 4, 2 and 17,
    // and any further parts are ignored. Fewer parts throw ArrayIndexOutOfBoundsException, and a
    // non-numeric part such as "17-beta" throws NumberFormatException.
    String[] parts = version.split("\\.");
    logger.trace("Crossing JNI at: createNativeConnectionController()", FileLogger.ZONE_B);
    return apiEntry.nCreateNativeConnectionController(cb, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), MainController.getInstance().getLocale().getLanguage());
  }

  @Override
  public void deleteNativeConnectionController(long handle) {
    logger.trace("Crossing JNI at: deleteNativeConnectionController()", FileLogger.ZONE_B);
    apiEntry.nDeleteNativeConnectionController(handle);
  }

  /**
   * Create native server connection using the CLSWS server URL.
   * 
   * @param clsConnectionHandle Native CLS connection handle
   * @param productId  String ID of the software product, e.g. <code>"mostmind1"</code>
   * @param validFlag  validity flag passed to the native call
   * @return handle for the native connection
   */
  public int createNewServerConnectionDoesNotExist(long clsConnectionHandle, String productId, int validFlag) {
    // Resolving the URL this way may show the custom-server Toast.
    String clswsServerURL  = getCLSWSServerURL();
    
    logger.debug("Site URL will be used for connection: " + clswsServerURL, FileLogger.INFO);
    
    // Empty client ID and no push server; the cache is consulted only if validFlag is -1.
    return createNewServerConnectionIfDoesNotExist(clsConnectionHandle, productId, clswsServerURL, "", validFlag, 0);
  }

  /**
   * Version of {@link #createNewServerConnectionIfDoesNotExist(long, String, String, String, int, long)}
   * with default Ignition product ID "mostmind1".
   */
  @Override
  public int createNewServerConnectionIfDoesNotExist(long clsConnectionHandle, int validFlag) {
    return createNewServerConnectionDoesNotExist(clsConnectionHandle, "mostmind1", validFlag);
  }

  /**
   * Version of {@link #createNewServerConnectionIfDoesNotExist(long, String, String, String, int, long)}
   * with default Ignition product ID "mostmind1".
   */
  @Override
  public int createNewServerConnectionIfDoesNotExist(long clsConnectionHandle, int width, String userName, String password, long pPushServer) {
    // Arguments change position here: userName becomes serverURL, password becomes clientID and
    // width becomes the valid flag, so a width of -1 turns on the cache lookup.
    return createNewServerConnectionIfDoesNotExist(clsConnectionHandle, "mostmind1", userName, password, width, pPushServer);
  }


  @Override
  public int createNewServerConnectionIfDoesNotExist(long clsConnectionHandle, String productId,String serverURL,
      String clientID,int valid,long pPushServer) {
    // The key is a plain concatenation with no separator: product "p1" and URL "srv" give "p1srv".
    String make = productId + serverURL;
    Integer hComConnection = null;

    // connections are cached per product ID and server URL; the cache is only consulted when valid is -1
    if (valid == -1) {
      hComConnection = serverConnections.get(make);
    }
    if (hComConnection == null) {
      logger.trace("Crossing JNI at: createNewServerConnectionIfDoesNotExist()", FileLogger.ZONE_B);
      // Whatever the native call returns is stored, replacing any earlier entry for the key even
      // when valid is not -1, and a later call with -1 gets this value back.
      hComConnection = apiEntry.nCreateNewServerConnection(clsConnectionHandle, serverURL, clientID, valid, pPushServer);
      serverConnections.put(make, hComConnection);
    }

    return hComConnection;
 }

  @Override
  public int connectToHostWithForwardUrl(long handle, int serviceType, String forwardUrl, String param) {
    logger.trace("Crossing JNI at: connectToHostWithForwardUrl()", FileLogger.ZONE_B);
    return apiEntry.nConnectToHostWithForwardUrl(handle, serviceType, forwardUrl, param);
  }

  @Override
  public int getHostWithForwardUrl(long handle, int serviceType, String forwardUrl, Host host) {
    logger.trace("Crossing JNI at: getHostWithForwardUrl()", FileLogger.ZONE_B);
    return apiEntry.nGetHostWithForwardUrl(handle, serviceType, forwardUrl, host);
  }


  /**
   * Returns the CLSAPI server URL.
   *
   * @return string representing a server
   */
  @Override
  public String getCLSAPIServerURL() {
    return getCLSAPIServerURL(true);
  }

  @Override
  public String getCLSAPIServerURL(boolean logAsCustom) {
    // The base URL is fetched with its own Toast turned off, so at most one Toast, for the API
    // override, appears.
    String clsApiServer = this.getCLSWSServerURL(false);
    
    // The cast requires the preference to be a String; any other type throws ClassCastException.
    String apiServerCustom = (String) MainController.getInstance().getPreference("DebugCLSApiURL");
    // The override is trimmed before use, and a whitespace-only value is ignored.
    if (apiServerCustom != null && apiServerCustom.trim().length() > 0) {
      clsApiServer = apiServerCustom.trim();
      // show the non-default URL on a Toast
      Context ctx = MainController.getInstance().getContext();
      if (logAsCustom && ctx != null) {
        Toast.makeText(ctx, "Custom API server:\n" + clsApiServer, Toast.LENGTH_SHORT).show();
      }
    }
    
    return clsApiServer;
  }
  
  /**
   * Returns the CLSWS server URL which will be used to connect to the native server.
   *
   * @return string representing a server
   */
  @Override
  public String getCLSWSServerURL() {
    return getCLSWSServerURL(true);
  }

  @Override
  public String getCLSWSServerURL(boolean logAsCustom) {
    // The URL list preference takes precedence over the single URL preference; both default to
    // empty.
    String clsWsServerURLCustom = (String)MainController.getInstance().getPreferenceOr("DebugCLSConnectionURLList", "");
    if (TextUtils.isEmpty(clsWsServerURLCustom)) {
      // fall back to the single debug URL
      clsWsServerURLCustom = (String)MainController.getInstance().getPreferenceOr("DebugCLSConnectionURL", "");
    }

    String clsWsServerURL;
    // The null check also covers getPreferenceOr returning null. Whitespace-only values fall
    // through to the built-in default.
    if (clsWsServerURLCustom != null && clsWsServerURLCustom.trim().length() > 0) {
      clsWsServerURL = clsWsServerURLCustom.trim();
      
      // show the non-default URL on a Toast
      Context ctx = MainController.getInstance().getContext();
      // Toast.makeText needs a thread with a Looper, so with logAsCustom true and an override set,
      // this must run on such a thread.
      if (logAsCustom && ctx != null) {
        Toast.makeText(ctx, "Custom CLS server:\n" + clsWsServerURL, Toast.LENGTH_SHORT).show();
      }
    } else {
      clsWsServerURL = "www.webservice.example";
    }

    return clsWsServerURL;
  }

  /**
   * Creates a password ticket in native code; the result is written into the given array.
   */
  @Override
  public int createPasswordTicket(long handle, String[] ticket) {
    logger.trace("Crossing JNI at: createPasswordTicket()", FileLogger.ZONE_B);
    return apiEntry.nCreatePasswordTicket(handle, 0, ticket);
  }
  
  /**
   * Generates an encrypted set of host credentials for autologin.
   * On success, the generated encrypted data is stored in the strCrypted[] parameter.
   */
  @Override
  public int generateCryptedHostCredentialsForAutologin(long handle, long handle2, String szUserContext, String szPassword, String szDomain, String szLoginType, byte[] szCookieID, String[] strCrypted) {
    logger.trace("Crossing JNI at: generateCryptedHostCredentialsForAutologin()", FileLogger.ZONE_B);
    return apiEntry.nGenerateCryptedHostCredentialsForAutologin(handle, 0, handle2, szUserContext, szPassword, szDomain, szLoginType, szCookieID, strCrypted);
  }

  @Override
  public ComplexJNIObject generateDeploymentLink(long handle) {
    logger.trace("Crossing JNI at: nGenerateDeploymentLink()", FileLogger.ZONE_B);
    return apiEntry.nGenerateDeploymentLink(handle, 0);
  }
  
  @Override
  public int getCurrentComputerList (long handle, ComputerList cp) {
    logger.trace("Crossing JNI at: getCurrentComputerList()", FileLogger.ZONE_B);
    return apiEntry.nGetCurrentComputerList(handle, 0, cp);
  }

  @Override
  public int getComputerList (long handle, ComputerList computerList) {
    logger.trace("Crossing JNI at: getComputerList()", FileLogger.ZONE_B);
    return apiEntry.nGetComputerList(handle, 0, computerList);
  }

  @Override
  public int getProfileList (long handle, ProfileList profileList) {
    logger.trace("Crossing JNI at: getProfileList()", FileLogger.ZONE_B);
    return apiEntry.nGetProfileList(handle, 0, profileList);
  }

  @Override
  public int getHostDetails(long handle, final Host host)
  {
   logger.trace("Crossing JNI at: getHostDetails()", FileLogger.ZONE_B);
   return apiEntry.nGetHostDetails(handle, 0, host);
  }

  @Override
  public int hostLogout(long handle, long hostHandle) {
    logger.trace("Crossing JNI at: hostLogout()", FileLogger.ZONE_B);
    return apiEntry.nHostLogout(handle, 0, hostHandle);
  }

  @Override
  public ComplexJNIObject getComputerNotes(long handle, long lngComputerID, String szTicket, long lngProfileID) {
    logger.trace("Crossing JNI at: getComputerNotes()", FileLogger.ZONE_B);
    return apiEntry.nGetComputerNotes(handle, 0, lngComputerID, szTicket, lngProfileID);
  }

  @Override
  public long setComputerNotes(long handle, long lngComputerID, String szTicket, long lngProfileID, String notes) {
    logger.trace("Crossing JNI at: setComputerNotes()", FileLogger.ZONE_B);
    return apiEntry.nSetComputerNotes(handle, 0, lngComputerID, szTicket, lngProfileID, notes);
  }

  @Override
  public long getTracking () {
    // Returns 0 without a native call when there is no connection controller or its native handle
    // is 0.
    SiteConnectionController connCtrl = MainController.getInstance().getConnectionController(false);
    
    long handle = 0;
    if (connCtrl != null) {
      handle = connCtrl.getNativeController(false);
    }
    
    if (handle != 0) {
	    logger.trace("Crossing JNI at: getTracking()", FileLogger.ZONE_B);
	
	    return apiEntry.nGetTracking(handle, 0);
    }
    return 0;
  }

  @Override
  public void syncTrackingIDs() {
    logger.trace("Crossing JNI at: syncTrackingIDs()", FileLogger.ZONE_B);
    apiEntry.nSyncTrackingConsts();
  }

  @Override
  public Object[] parseCLSLoginParameters (long handle, int lp_connect, String lp) {
    logger.trace("Crossing JNI at: parseCLSLoginParameters()", FileLogger.ZONE_B);
    return apiEntry.nParseCLSLoginParameters(handle, lp_connect, lp);
  }

  @Override
  public String getCLSLoginURL (long handle, int serviceType, String interrupt, boolean secfVerifyType,String extraParams, boolean useDefaultHandler, boolean slient, boolean forceInterrupt) {
    logger.trace("Crossing JNI at: getCLSLoginURL()", FileLogger.ZONE_B);
    return apiEntry.nGetCLSLoginURL(handle, serviceType, interrupt, secfVerifyType,extraParams, useDefaultHandler,  slient,  forceInterrupt);
  }

  @Override
  public String getCLSRedirectURL (long handle, int serviceType) {
    logger.trace("Crossing JNI at: getCLSRedirectURL()", FileLogger.ZONE_B);
    return apiEntry.nGetCLSRedirectURL(handle, serviceType);
  }

  @Override
  public boolean isServerURLInited (long handle, int serviceType) {
    logger.trace("Crossing JNI at: isServerURLInited()", FileLogger.ZONE_B);
    return apiEntry.nIsServerURLInited(handle, serviceType);
  }

  /**
   * Registers a new files client.
   */
  @Override
  public long registerNewFilesClient(long handle, HashMap<String, String> createPar) {
    logger.trace("Crossing JNI at: registerNewFilesClient()", FileLogger.ZONE_B);
    return apiEntry.nRegisterNewFilesClient(handle, 0, createPar);
  }

  /**
   * Removes a files client.
   */
  @Override
  public long removeFilesClient(long handle, HashMap<String, String> removePar) {
    logger.trace("Crossing JNI at: removeFilesClient()", FileLogger.ZONE_B);
    return apiEntry.nRemoveFilesClient(handle, 0, removePar);
  }

  /**
   * Builds the compman API path with URL-encoded query parameters and passes it to native code.
   */
  @Override
  public long bgaCall(long handle, long privateHandle, String method, HashMap<String,Object> callParams,int timeout, ArrayList<String> buf) {
    // Returned unchanged only if encoding fails. Every Java runtime must support UTF-8, so the
    // catch below does not run in practice.
    long retval = 69;
    try {
      String mName = method;
      StringBuilder prepare = new StringBuilder();
      String encodedKey, encodedVal;
      int count = 0;
      // A method without a leading slash is placed under /api/compman/, while one with a slash is
      // used as the path as given. In both cases .json is appended unless already present: "hosts"
      // gives "/api/compman/hosts.json", and "/x/y.json" stays as is.
      if (!mName.startsWith("/"))
        prepare.append("/api/compman/");
      prepare.append(mName);
      if (!mName.endsWith(".json"))
        prepare.append(".json");
      // Parameter order follows HashMap iteration, not insertion. The first parameter is preceded
      // by '?' and the rest by '&'; an empty map adds no query string.
      for (Map.Entry<String,Object> callEntry : callParams.entrySet()) {
        if (count++ == 0) {
          prepare.append("?");
        } else {
          prepare.append("&");
        }
        encodedKey = URLEncoder.encode(callEntry.getKey(), "UTF-8");
        // Values must be non-null because toString() is called on each. URLEncoder uses form
        // encoding, so the pair "q" = "a b&c" is appended as q=a+b%26c.
        encodedVal = URLEncoder.encode(callEntry.getValue().toString(), "UTF-8");
        prepare.append(encodedKey);
        prepare.append("=");
        prepare.append(encodedVal);
      }
      //all params appended
      String fullHeader = prepare.toString();
      logger.trace("Crossing JNI at: bgaCall()", FileLogger.ZONE_B);
      retval = apiEntry.nBGACall(handle, 0,
          privateHandle,
          fullHeader,
          timeout,
          buf);
    } catch (UnsupportedEncodingException ace) {}
    return retval;
  }
  
  @Override
  public long getSessionInfo(long handle, long privateHandle, ArrayList<String> buf) {
    logger.trace("Crossing JNI at: getSessionInfo()", FileLogger.ZONE_B);
    return apiEntry.nGetSessionInfo(handle, 0, privateHandle, buf);
  }
  
  /**
   * Creates the device key for the current locale in native code.
   */
  @Override
  public byte[] createDeviceKeyLocale(){
    logger.trace("Crossing JNI at: createDeviceKeyLocale()", FileLogger.ZONE_B);
    return apiEntry.nCreateDeviceKeyLocale();
  }
  
  @Override
  public void initialize() {
    // Static native call; an IgnitionAPIEntry given to the protected constructor does not take
    // part in it.
    IgnitionAPIEntry.nInitialize();
  }
  
  @Override
  public int requestProfileAccess (long handle, long pid) {
    logger.trace("Crossing JNI at: requestProfileAccess()", FileLogger.ZONE_B);
    return apiEntry.nRequestProfileAccess(handle, 0, pid);
  }

  @Override
  public void pipeStdoutToLogcat () {
    apiEntry.nPipeStdoutToLogcat();
  }

  @Override
  public long getDefaultProfileID (long handle) {
    logger.trace("Crossing JNI at: getDefaultProfileID()", FileLogger.ZONE_B);
    return apiEntry.nGetDefaultProfileID(handle, 0);
  }

  @Override
  public long getActualProfileID (long handle) {
    logger.trace("Crossing JNI at: getActualProfileID()", FileLogger.ZONE_B);
    return apiEntry.nGetActualProfileID(handle, 0);
  }

  @Override
  public int setActualProfile (long handle, long pid) {
    logger.trace("Crossing JNI at: setActualProfile()", FileLogger.ZONE_B);
    return apiEntry.nSetActualProfile(handle, 0, pid);
  }

  @Override
  public int doInterruptPage (long handle, String szPageURL, int type) {
    logger.trace("Crossing JNI at: doInterruptPage()", FileLogger.ZONE_B);
    return apiEntry.nDoInterruptPage(handle, 0, szPageURL, type);
  }

  @Override
  public int updateDeviceData (long handle) {
    logger.trace("Crossing JNI at: updateDeviceData()", FileLogger.ZONE_B);
     return apiEntry.nUpdateDeviceData(handle, 0);
  }
  
  @Override
  public void setDeviceProperties(long handle, String devname, int devtype, String devmanufacutrer, String devmodel, String devos, String osLocale, String osTimeZone, String textAppVersion, String PCHostName, String PCDomainName, String phonenumber, String IMEI, String project, String appID, String clientName, String clientVersion, String appLocale) {
    logger.trace("Crossing JNI at: setDeviceProperties()", FileLogger.ZONE_B);
    apiEntry.nSetDeviceProperties(handle, devname, devtype, devmanufacutrer, devmodel, devos, osLocale, osTimeZone, textAppVersion, PCHostName, PCDomainName, phonenumber, IMEI, project, appID, clientName, clientVersion, appLocale);
  }
  
  @Override
  public void setNativeLogging(boolean enabled) {
    logger.trace("setNativeLogging(" + enabled + ")" , FileLogger.ZONE_T);
    apiEntry.nSetNativeLogging(enabled);
  }
  
  /**
   * Most fm* methods and setLocalizationLanguage dereference this without a null check, so
   * createFMController must have run first. Only the destroy methods and hasLivingFMController
   * check it under the lock.
   */
  FileManager         fmController = null;

  /**
   * Construct a file manager object.
   * 
   * @param callback instance the callback object
   */
  @Override
  public void createFMController(FMUserInterfaceCB callback, String baseURL,
      String clientID, String clientName, String clientPassword) {
    // destroy any existing controller before creating a new one
    fmDestroyFMController();

    fmController = new FileManager(callback, baseURL, clientID, clientName);
  }

  @Override
  public FileManager getFMController() {
    return fmController;
  }

  /**
   * Close the file manager controller and release it
   */
  @Override
  public void fmDestroyFMController() {
    synchronized (this) {
      // hasLivingFMController locks this again; Java monitors are reentrant, so the nesting is
      // allowed. Holding the lock across closeAll means a second destroy on another thread sees
      // null and closes nothing twice.
      if (hasLivingFMController()) {
        fmController.closeAll();
        fmController = null;
      }
    }
  }

  @Override
  public void fmInitSSL(){}

  /**
   * Set localization language.
   * @param lang
   */
  @Override
  public void setLocalizationLanguage(String lang) {
    fmController.setLocale(lang);
  }
  
  

  /**
   * Returns the drives of the given panel
   * 
   * @param panelID panel id
   * @return drive list
   */
  @Override
  public LMIDrive[] fmGetDriveList(long panelID)
  {
    return fmController.getDrives(panelID);

  }

  @Override
  public LMIDrive[] fmGetDriveListForced(long panelID)
  {
    return new LMIDrive[0];

  }

  /**
   * Returns the file item structure of the fileIndex index for the panelID
   * 
   * @param panelID panel id
   * @return file item structure
   */
  @Override
  public LMIFile fmGetFile(long panelID,long fileIndex) {
    return fmController.getFile(panelID, fileIndex);
  }

  /**
   * Returns the number of files for the panel id
   * 
   * @param panelID panel id
   * @return number of files
   */
  @Override
  public long fmGetFileCount(long panelID) {

    return fmController.getSpace(panelID);

  }

  /**
   * Return the flags for the show all folders option
   * 
   * @param panelID source panel id
   * 
   * @return  True if all folders should be shown
   */
  @Override
  public boolean fmGetShowAllFolders(long panelID) {

    return fmController.isComplete(panelID);

  }

  /**
   * Return the flags for the show hidden file option
   * 
   * @param panelID source panel id
   * 
   * @return True if the hidden filed should be shown
   */
  @Override
  public boolean fmGetShowHiddenFiles(long panelID) {

    return fmController.isReady(panelID);

  }
  
  /**
   * Return the flags for the show system file option
   * 
   * @param panelID source panel id
   * 
   * @return True if the system filed should be shown
   */

  @Override
  public boolean fmGetShowSystemFiles(long panelID) {

    return fmController.isInactive(panelID);
  }
  
  
  /**
   * Get the current path of the panel
   * @param panelID
   * @return
   */
  @Override
  public String fmGetPathOfPanel (long panelID){
    return fmController.getPath(panelID);
  }
  
  
  /**
   * Returns whether a file manager controller exists
   */
  @Override
  public boolean hasLivingFMController() {

    synchronized (this) {
      return (null != fmController);

    }

  }

  @Override
  public boolean fmRefresh(long uTransferID) {
    return fmController.isRunning(uTransferID);
  }
  
  @Override
  public boolean fmRefreshByTransfer(long uTransferID) {
    return fmController.isRunning(uTransferID);
  }
  
  /**
   * Destroy a file manager panel
   * 
   * @param panelID - panelid
   */
  @Override
  public void fmDestroyFMPanel(long panelID) {
    synchronized (this) {

      // Does nothing when no controller exists.
      if (null != fmController) {

        fmController.closeFileOperation(panelID);

      }

    }

  }

  /**
   * Notify the FM controller class the user selection
   * 
   * @param panelID source panel id
   */
  @Override
  public void fmChangeDirectory(long panelID, String currentPath,String[] selectedItems) {
    fmController.setSelection(panelID, currentPath, selectedItems);
  }

  @Override
  public boolean fmDeleteFiles(long panelID, LMIFile[] selectedItems) {
    return fmController.addFiles(panelID, selectedItems);
  }

  @Override
  public boolean fmRename(long panelID, LMIFile selectedItems) {
    return fmController.removeFile(panelID, selectedItems);
  }


  /**
   * Set the show all folders option.
   * 
   * @param panelID source panelID id
   * @param bShowAllFolders
   *          New show all folders option flag.
   * 
   * @return True if the operation succeeded.
   */
  @Override
  public boolean fmShowAllFolders(long panelID, boolean bShowAllFolders) {

    return fmController.setSorted(panelID, bShowAllFolders);

  }

  /**
   * Set the show hidden files option.
   * 
   * @param panelID source panelID id
   * @param bShowHiddenFiles
   *          New show hidden file option flag.
   * 
   * @return True if the operation succeeded.
   */
  @Override
  public boolean fmShowHiddenFiles(long panelID, boolean bShowHiddenFiles) {

    return fmController.setRecursive(panelID, bShowHiddenFiles);

  }

  /**
   * Set the show system files option.
   * 
   * @param panelID source panelID id
   * @param bShowSystemFiles
   *          New show system file option flag.
   * 
   * @return True if the operation succeeded.
   */
  @Override
  public boolean fmShowSystemFiles(long panelID, boolean bShowSystemFiles) {

    return fmController.setShowHidden(panelID, bShowSystemFiles);

  }

  @Override
  public FMTransferProgressInfo fmGetTransferProgressInfo(long panelID)
  {
    return fmController.getTransferProgress(panelID);
  }

  @Override
  public long fmCreateFilesFMPanel(Object callback, FMFilesParams fmParams)
  {
    long lngPanelID = fmController.createFilesOperation(fmParams);

    return lngPanelID;
  }

  /**
   * Creates a directory in the given panel.
   * 
   * @param panelID source panel id
   * 
   * @return True if the operation succeeded.
   */
  @Override
  public boolean fmMakeDirectory(long panelID)
  {
    return fmController.hasPendingWork(panelID);
  }

  @Override
  public long fmCreateLocalFMPanel(Object objectController, FMLocalParams localSiteParams)
  {
    long panelID = fmController.createLocalOperation(localSiteParams);

    return panelID;
  }

  @Override
  public long fmCreateHostFMPanel(Object objectController,FMHostParams fmHostParams, long lngHostID, long lngProfileID) {

    // Writes the IDs into the caller's params object before the controller sees it, so the params
    // and the separate arguments carry the same values.
    fmHostParams.setComputerID(lngHostID);
    fmHostParams.setProfileID(lngProfileID);

    long lngPanelID = fmController.createHostOperation(fmHostParams,lngHostID,lngProfileID);

    return lngPanelID;
  }

  @Override
  public void fmDestroyTransfer(long transferID) {
    synchronized (this) {

      // Does nothing when no controller exists.
      if (null != fmController) {

        fmController.closeTransfer(transferID);

      }
    }
  }

  @Override
  public long fmCreateCopyMoveTransfer(int uOperation, FmContextParams fmContext,long uSourceFMPanelID, String szSourceDirectory, String[] uSourceFileIndexArray,long uDestinationFMPanelID, String szDestinationDirectory) {

    return fmController.startTransfer(uOperation,fmContext,uSourceFMPanelID,szSourceDirectory,uSourceFileIndexArray,uDestinationFMPanelID,szDestinationDirectory);

  }
  
  @Override
  public long fmCreateOpenTransfer(long panelID, String pathSeparator, String currentFolderName,String currentLocation,FMLocalParams localSiteParams) {

    return fmController.startCreateFolder(panelID, pathSeparator, currentFolderName, currentLocation, localSiteParams);

  }

  @Override
  public FMPanelInfo fmGetPanelInfo(long panelID)
  {
    return null;

  }
  
  @Override
  public String fmGetPathSeparatorOfPanel(long panelID) {

    return fmController.getCurrentPath(panelID);

  }

  @Override
  public int ping(long cclhandle) {
    logger.trace("Crossing JNI at: ping()", FileLogger.ZONE_B);
    // Static native call, so an injected IgnitionAPIEntry does not intercept it; the same holds
    // for logout.
    return IgnitionAPIEntry.nPing(cclhandle, 0);
  }
  
  @Override
  public int logout(long cclhandle) {
    logger.trace("Crossing JNI at: logout()", FileLogger.ZONE_B);
    int result = IgnitionAPIEntry.nLogout(cclhandle, 0);

    return result;
  }

  @Override
  public String getMainSiteHost(long hTransport, int kind) {
    logger.trace("Crossing JNI at: getMainSiteHost()", FileLogger.ZONE_B);
    return apiEntry.nGetMainSiteHost(hTransport, kind);
  }

  @Override
  public int updateWOLReadyHosts (long handle, long[] hosts, ComputerList CL) {
    logger.trace("updateWoLReadyHosts started", FileLogger.DEBUG);

    int ret = apiEntry.nUpdateWOLReadyHosts(handle, 0, hosts, CL);

    logger.trace("updateWoLReadyHosts finished", FileLogger.DEBUG);
    return ret;
  }

  /**
   * Wakes up a Wake-On-LAN ready host through the given handle
   * @param handle handle on cls connection
   * @param hwid host computerID
   */
  @Override
  public int wolWakeUpHost (long handle, long hwid) {
    logger.trace("Crossing JNI at: wolWakeUpHost()", FileLogger.ZONE_B);
    return apiEntry.nWOLWakeUpHost(handle, 0, hwid);
  }

  /**
   * Queries hosts for being online.
   * @param handle handle on cls connection
   * @param hwids host ids to query
   * @return array of longs returned by the native call
   */
  @Override
  public long[] wolAreHostOnline (long handle, long[] hwids) {
    logger.trace("wolAreHostOnline started", FileLogger.DEBUG);

    long[] ret = apiEntry.nWOLAreHostOnline(handle, 0, hwids);
    // A null native result is logged as length -1 and returned as null.
    logger.trace("wolAreHostOnline finished: " + ((ret != null) ? ret.length : -1), FileLogger.DEBUG);
    return ret;
  }
}

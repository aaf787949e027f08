/*
 * Connects a host login to the app's screens by pausing the caller until the user answers. Each
 * prompt method (credentials, personal password, password change, the RSA screens) follows the
 * same steps. It clears the HostLoginTask queue, opens a flow through MainFlows, then waits in
 * awaitResponse until a matching setter or cancel method enqueues an answer. Errors passed to
 * onError are held in fields, reported with the next prompt, then cleared. Saved credentials are
 * read from preferences into fields that the getters return, while file-manager and other string
 * parameters are gathered into an FMHostParams and a map.
 */
package com.mivilin.ignition.android.nativeif;

import app.controller.BaseController;
import app.controller.MainController;
import app.controller.MainFlows;
import app.errors.ErrorCodes;
import app.messages.LocalizationHelper;
import app.prefs.AppSettings;
import app.tasks.HostLoginTask;

import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.HashMap;

public class HostLoginNativeCallbacks implements INativeErrorCallbacks{

    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("HostLoginNativeCallbacks");

    /**
     * Queue shared by the prompt methods and the answer methods. When it is null or a cancel was
     * requested, each prompt method returns its default without opening any screen.
     */
    private HostLoginTask hostLoginTask;
    /**
     * Built once in the constructor and afterwards only filled or cleared; getFMParams hands out
     * this same object.
     */
    private final FMHostParams fmHostParams;
    
    /**
     * These start as empty strings so the equals("") checks in getHostLoginCredentials,
     * getHostLoginType and loadSavedHostLoginCredentials work before any preference has been
     * loaded.
     */
    private String hostUserName = "";
    private String hostPassword = "";
    private String hostDomain = "";
    private String hostCryptedCredential = "";

    /**
     * Password-change and RSA answers, written by the UI side and read back through the getters.
     */
    private String newPassword;
    private String newPasswordConfirm;
    private String oldPassword;
    private String rsaPasscode;
    private String rsaPIN;
    private String rsaTokenCode;
    private String rsaID;
    private String rsaPINConfirm;
    
    private Host host;
    /**
     * Pending error from onError: errorCode 0 with errorMessage null means none is pending, and
     * errorUserName remembers which user name was loaded when the error arrived.
     */
    private int errorCode = 0;
    private String errorMessage = null;
    private String errorDetails = null;
    private String errorUserName = null;
    
    /**
     * Counts getHostPersonalPassword rounds that got past the cancel check; only
     * resetPersonalPasswordCounter sets it back to zero.
     */
    private int personalPasswordCounter;
    private boolean rememberHostLoginEnabled;

    /**
     * getRCParams returns this map itself, so callers see its live contents and can change them.
     */
    private final HashMap<String, String> rcParams = new HashMap<>();

    /**
     * The host must be non-null, since its id seeds fmHostParams. The profile id is the
     * LastValidProfile setting cast to Long, so that setting must hold a Long or null.
     */
    public HostLoginNativeCallbacks(Host host, HostLoginTask hostLoginTask) {
        this.host = host;
        setHostLoginTask(hostLoginTask);
        Long guid = (Long) AppSettings.getInstance().getValue("LastValidProfile");
        fmHostParams = new FMHostParams(null, this.getHost().getHostId(), guid);
    }

    /**
     * A PORT of "0" is rewritten before it is stored. For example, addFMParam("PORT", "0") stores
     * "443", while "8080", or any other parameter id, passes through unchanged.
     */
    public void addFMParam(final String paramId, String paramValue) {
        if (paramId.equals("PORT") && paramValue.equals("0")) {
            paramValue = "443";
        }
        this.fmHostParams.addFMParam(paramId, paramValue);
    }

    public void  addRCParam(String paramId, String paramValue) {
        rcParams.put(paramId, paramValue);
    }
    
    /**
     * Answers a waiting changePassword with false; does nothing when the task is gone or
     * cancelled.
     */
    public void  cancelChangePassword() {
        if (hostLoginTask != null && !hostLoginTask.isCancelRequested()) {
            hostLoginTask.enqueue(false);
        }
    }
    
    /**
     * Opens the change-password flow, reports any error held from onError so it appears with that
     * flow, and clears it. The result is the Boolean queued by setNewPasswords (true) or
     * cancelChangePassword (false); an interrupt is logged and leaves false.
     */
    public boolean changePassword(){
        boolean result = false;

        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return result;
        }

        // Emptied before the flow opens, so an answer queued for an earlier prompt cannot end this
        // wait.
        hostLoginTask.clearQueue();
        
        MainFlows.Companion.showChangePassword(hostLoginTask.getTag(), hostLoginTask.getStartTime());

        // Called even when no error is pending, whereas getHostLoginCredentials checks for one
        // first.
        MainController.getSettings().reportError(errorCode,	errorMessage, errorDetails,
                                        FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X, hostLoginTask);
        // clear error messages
        errorCode = 0;
        errorMessage = null;
        errorDetails = null;

        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }

        return result;
    }

    public void clearFMParams() {
        this.fmHostParams.clear();
    }

    public void clearRCParams() {
        rcParams.clear();
    }
    
    public FMHostParams getFMParams() {
        return this.fmHostParams;
    }

    public Host         getHost(){
        return host;
    }
    
    public String       getHostCryptedCredential(){
        return hostCryptedCredential;
    }
    
    public String       getHostDomain(){
        return hostDomain;
    }
    
    /**
     * Records the login type and domains on the host, then reloads the saved credentials. It
     * either opens the login screen or, when the saved values are enough, queues true at once so
     * the wait below returns without user input. A pending error is reported before the wait.
     */
    public boolean getHostLoginCredentials(final long hostid, final int loginType, final String[] domains,
                                                final boolean saveDomain, final long settingsDomainIndex)
    {
        boolean result = false;

        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            logger.debug("User cancelled host login...", FileLogger.ZONE_B + FileLogger.ZONE_Y + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);
            return false;
        }
        logger.trace(String.format("getHostLoginCredentials() HostID: %d\n LoginType: %s CredentialSavingEnabled: ",
                                                hostid, ErrorCodes.loginTypeNames[loginType], saveDomain),
                                    FileLogger.ZONE_B + FileLogger.ZONE_Z);
        if (domains != null && domains.length > 0) {
            for (String domain : domains) {
                logger.debug("     Domain: " + domain,
                        FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);
            }
        }

        getHost().setLoginType(loginType);
        getHost().setLoginDomainInfo(domains);
        getHost().clearDomainInfos();

        if (domains != null && domains.length > 0) {
            // the list is Domain1;HumanReadabledomain1;Domain2;HumanReadabledomain2;...
            for (int i = 0; i < domains.length; i = i + 2) {
                // Entries come in pairs, so i steps by 2 and the default flag compares i with
                // twice the saved index. A settingsDomainIndex of 1 marks the pair at i = 2
                // (domains[2] and domains[3]), while an index of -1 marks none.
                getHost().addLoginDomain(domains[i], domains[i + 1], (i == 2 * settingsDomainIndex));
            }
        }

        // Must run before the enqueue(true) below, or that ready signal would be wiped out.
        hostLoginTask.clearQueue();

        BaseController baseController = MainController.getInstance();
		hostDomain = (String) baseController.getPreference("hostlogindomain");
		hostUserName = (String) baseController.getPreference("hostloginname");
        hostPassword = (String) baseController.getPreference("hostloginpassword");
        hostCryptedCredential  = (String) baseController.getPreference("hostlogincryptedcred");

        // The login screen is needed when the user name is empty, or when both password and
        // crypted credential are empty. For example, name "bob" with only a crypted credential
        // skips the screen and queues true.
        if (hostUserName.equals("") || (hostPassword.equals("") && (hostCryptedCredential.equals(""))))
        {
            MainFlows.Companion.showHostLogin(hostLoginTask.getTag(), hostLoginTask.getStartTime(), loginType, hostDomain, saveDomain);
        } else {
            hostLoginTask.enqueue(true);
        }

        // When an error is pending, it is reported after the screen has been opened or the answer
        // queued, and before waiting.
        if (errorCode != 0 || errorMessage != null) {
            // the failed login used the signed-in account: replace the error message
        	if (errorCode == 69 || errorCode == -2147483642) {
        		String loggedInEmail = (String) MainController.getInstance().getPreference("AccountEmail");
        		if (errorUserName != null && loggedInEmail != null && errorUserName.equals(loggedInEmail)) {
        			LocalizationHelper helper = MainController.getInstance().getLocalizationHandler();
        			errorMessage = helper.getMessage(65) + "\n\n" + helper.getMessage(18);
        		}
        	}

            MainController.getSettings().reportError(errorCode, errorMessage, errorDetails,
                    FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X, hostLoginTask);
            // clear error messages
            errorCode = 0;
            errorMessage = null;
            errorDetails = null;
            errorUserName = null;
        }

        try {
            // Returns the Boolean from the immediate enqueue(true) or from
            // setHostCredentialsReady; an interrupt is logged and leaves false.
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }

        return result;
    }

    // Login types: 9 = not sure, 0 = NT, 1 = NT4, 2 = LIC
    public synchronized int getHostLoginType() {
        // With a crypted credential present, the type is derived from the loaded names: user
        // "MiviLinRemoteUser" gives 2, otherwise a non-empty domain gives 1, else 0. For example,
        // user "ann" with domain "CORP" gives 1, and a host that held 0 is overwritten to 1.
        // Without a crypted credential, the host's stored type is returned, or 9 when there is no
        // host.
        int hostlogin = 9;
        Host h = getHost();
        if (h != null)
            hostlogin = h.getLoginType();
        if (!getHostCryptedCredential().equals("")) {
            // no other case for crypted credentials
            int alternateHostLogin = (getHostUserName().equals("MiviLinRemoteUser")) ? 2 :
                                        !getHostDomain().equals("") ? 1 : 0;
            int defaultHostLoginType = this.host.getLoginType();
            if (alternateHostLogin != defaultHostLoginType) {
                this.host.setLoginType(alternateHostLogin);
                hostlogin = alternateHostLogin;
            }
        }
        return hostlogin;
    }

    public String       getHostPassword(){
        return hostPassword;
    }
    
    /**
     * Stores the mask on the host before opening the personal-password flow, then reports and
     * clears any pending error. It then waits for the String queued by setHostPersonalPassword,
     * returning "" on cancel or on any exception during the wait.
     */
    public String getHostPersonalPassword(final String passcodeMask){
        logger.trace("getHostPersonalPassword() Mask: " + passcodeMask,
                FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return "";
        }

        hostLoginTask.clearQueue();

        getHost().setPasscodeMask(passcodeMask);

        MainFlows.Companion.showPersonalPassword(hostLoginTask.getTag(), hostLoginTask.getStartTime());

        MainController.getSettings().reportError(errorCode,	errorMessage, errorDetails,
                FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X, hostLoginTask);
        // clear error messages
        errorCode = 0;
        errorMessage = null;
        errorDetails = null;

        String result = "";
        try {
            result = (String) hostLoginTask.awaitResponse("");
        }
        catch (Exception e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }

        // Incremented even when the wait failed, but not when the cancel check returned early.
        personalPasswordCounter++;

        return result;
    }
    
    public String       getHostUserName(){
        return hostUserName;
    }

    public synchronized String getNewPassword() {
        return newPassword;
    }

    public synchronized String getNewPasswordConfirm() {
        return newPasswordConfirm;
    }

    public synchronized String getOldPassword() {
        return oldPassword;
    }

    public int getPersonalPasswordCounter() {
        return personalPasswordCounter;
    }

    public HashMap<String, String> getRCParams() {
        return rcParams;
    }

    public synchronized String getRsaID() {
        return rsaID;
    }

    public synchronized String getRsaPIN() {
        return rsaPIN;
    }

    public synchronized String getRsaPINConfirm() {
        return rsaPINConfirm;
    }

    public synchronized String getRsaPasscode() {
        return rsaPasscode;
    }

    public synchronized String getRsaTokenCode() {
        return rsaTokenCode;
    }

    public boolean isRememberHostLoginEnabled() {
        return rememberHostLoginEnabled;
    }
    
    /**
     * Reloads the four saved values and returns true when a password or crypted credential exists.
     * Unlike getHostLoginCredentials, the user name is not checked, so an empty name with a saved
     * password still returns true.
     */
    public boolean      loadSavedHostLoginCredentials(final long hostid, final int loginType, final String loginName){

        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        BaseController baseController = MainController.getInstance();
        String preStartedHostId = AppSettings.getInstance().getCurrentHost().hostId;
        // This host is made current in AppSettings before the preference reads below, so those
        // reads happen with it selected.
        if (this.host != null && !preStartedHostId.equals(this.host.hostId)) {
            AppSettings.getInstance().setCurrentHost(this.host);
        }
        hostDomain = (String) baseController.getPreference("hostlogindomain");
		hostUserName = (String) baseController.getPreference("hostloginname");
		hostPassword = (String) baseController.getPreference("hostloginpassword");
		hostCryptedCredential = (String)baseController.getPreference("hostlogincryptedcred");

        boolean hasProvidedCredential = !hostPassword.equals("") || !hostCryptedCredential.equals("");

        // secrets are masked in the log
        logger.trace(String.format("loadSavedHostLoginCredentials()\n HostID: %d\n LoginType: %d \nDomain: %s; \nUser: %s; \nCryptedCred: %s \nPass: %s",
                                                        hostid, loginType, hostDomain, hostUserName,
                                                        hostCryptedCredential.equals("") ? "" : "***",
                                                        hostPassword.equals("") ? "" : "***"),
                                        FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);

        return hasProvidedCredential;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Same as the three-argument form with null details.
        onError(errorCode, errorMessage, null);
    }
    
    @Override
    public void onError(int errorCode, String errorMessage, String errorDetails) {
        // Only records the error; nothing is shown until the next prompt method reports it. The
        // current user name is captured so getHostLoginCredentials can compare it with the account
        // email.
        this.errorCode = errorCode & 0xFFFFFFFF;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
        this.errorUserName = this.hostUserName;
    }

    public synchronized void onRSAError(String title) {
        logger.error("onRSAError title:" + title,
                FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);
    }

    public void resetPersonalPasswordCounter() {
        personalPasswordCounter = 0;
    }

    /**
     * Answer for getHostLoginCredentials and the start_RSA screens, queued as given.
     */
    public synchronized void setHostCredentialsReady(Boolean result) {
        hostLoginTask.enqueue(result);
    }
    
    public void  setHostCryptedCredential(String hostCryptedCredential){
        this.hostCryptedCredential = hostCryptedCredential;
    }
    
    public void  setHostDomain(String domain){
        this.hostDomain = domain;
    }

    public void setHostLoginTask(HostLoginTask hostLoginTask) {
        this.hostLoginTask = hostLoginTask;
    }

    public synchronized void  setHostLoginType(int hostLoginType){
        Host h = getHost();
        // Without a host the call does nothing.
        if (h != null)
            h.setLoginType(hostLoginType);
    }
    
    public void  setHostPassword(String pw){
        this.hostPassword = pw;
    }
    
    /**
     * Answer for getHostPersonalPassword; dropped when the task is gone or cancelled.
     */
    public void  setHostPersonalPassword(final String hostpersonalpassword){
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return;
        }

        hostLoginTask.enqueue(hostpersonalpassword);
    }

    public void  setHostUserName(String userName){
        this.hostUserName = userName;
    }

    public synchronized void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public synchronized void setNewPasswordConfirm(String newPasswordConfirm) {
        this.newPasswordConfirm = newPasswordConfirm;
    }

    /**
     * Stores the three passwords even when the task is gone or cancelled, and only then queues
     * true. Because the values are stored first, changePassword's caller can read them through the
     * getters once its wait ends.
     */
    public void setNewPasswords(String oldPass, String newPass, String confirmNewPAss) {
        this.oldPassword = oldPass;
        this.newPassword = newPass;
        this.newPasswordConfirm = confirmNewPAss;

        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return;
        }

        hostLoginTask.enqueue(true);
    }

    public synchronized void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setRSAID(String rsaID) {
        this.rsaID = rsaID;
    }

    public void setRSAPIN(String rsaPIN) {
        this.rsaPIN = rsaPIN;
    }

    public void setRSAPINConfirm(String rsaPINConfirm) {
        this.rsaPINConfirm = rsaPINConfirm;
    }

    public void setRSAPasscode(String rsaPasscode) {
        this.rsaPasscode = rsaPasscode;
    }

    public void setRSATokenCode(String rsaTokenCode) {
        this.rsaTokenCode = rsaTokenCode;
    }
    public void setRememberHostLoginEnabled(boolean rememberHostLoginEnabled) {
        this.rememberHostLoginEnabled = rememberHostLoginEnabled;
    }

    /**
     * Each start_RSA screen follows one pattern. It clears the queue, passes its own screen code
     * and one text to showRsaScreen, reports a non-empty extra text, then waits for
     * setHostCredentialsReady, returning false on cancel or interrupt. Here the code is 8, message
     * goes to the screen, comment is reported, and title reaches only the log.
     */
    public synchronized boolean start_RSAOkCancel_screen(String title, String message, String comment) {
        logger.trace("start_RSAOkCancel_screen title:" + title + " message:" + message + " comment:" + comment + " id: ",
                    FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        boolean result = false;
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        hostLoginTask.clearQueue();

        MainFlows.Companion.showRsaScreen(hostLoginTask.getTag(), hostLoginTask.getStartTime(), 8, message);

        if ((comment != null) && (comment.length() > 0)) {
            MainController.getInstance().getSettingsStore().reportMessageWithTicket(comment, null);
        }

        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }
        return result;
    }

    /**
     * Same pattern with screen code 9; unlike the other RSA screens, it checks for cancellation
     * before logging.
     */
    public synchronized boolean start_RSAOk_screen(String title, String message, String comment, int id) {
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        logger.trace("start_RSAOk_screen title:" + title + " message:" + message + " comment:" + comment + " id: ",
                FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        boolean result = false;
        hostLoginTask.clearQueue();

        MainFlows.Companion.showRsaScreen(hostLoginTask.getTag(), hostLoginTask.getStartTime(), 9, message);

        if ((comment != null) && (comment.length() > 0)) {
            MainController.getInstance().getSettingsStore().reportMessageWithTicket(comment, null);
        }

        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }

        return result;
    }


    /**
     * Same pattern with screen code 4; q1 goes to the screen and comment is reported.
     */
    public synchronized boolean start_RSAQ1_screen(String q1, String comment) {
        logger.trace("start_RSAQ1_screen message:" + q1 + " comment:" + comment,
                    FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        boolean result = false;
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        hostLoginTask.clearQueue();

        MainFlows.Companion.showRsaScreen(hostLoginTask.getTag(), hostLoginTask.getStartTime(), 4, q1);

        if ((comment != null) && (comment.length() > 0)) {
            MainController.getInstance().getSettingsStore().reportMessageWithTicket(comment, null);
        }

        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }
        return result;
    }


    /**
     * Same pattern with screen code 6. buttontext is what the screen receives and msg_userstartprt
     * is reported, while title and msg_userstartprtandtoken reach only the log.
     */
    public synchronized boolean start_RSAQ2B_screen(String title, String buttontext, String msg_userstartprt,
            String msg_userstartprtandtoken) {
        logger.trace("start_RSAQ2B_screen title:" + title + " message:" + buttontext + " comment:" + msg_userstartprt
                + " button:" + msg_userstartprtandtoken,
                FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        boolean result = false;
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        hostLoginTask.clearQueue();

        MainFlows.Companion.showRsaScreen(hostLoginTask.getTag(), hostLoginTask.getStartTime(), 6, buttontext);

        if ((msg_userstartprt != null) && (msg_userstartprt.length() > 0)) {
            MainController.getInstance().getSettingsStore().reportMessageWithTicket(msg_userstartprt, null);
        }

        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }

        return result;
    }

    /**
     * Same pattern with screen code 7; question goes to the screen and comment is reported, while
     * title reaches only the log.
     */
    public synchronized boolean start_RSAQ2P_screen(String title, String question, String comment) {
        logger.trace("start_RSAQ2P_screen title:" + title + " message:" + question + " comment:" + comment,
                    FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        boolean result = false;
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        hostLoginTask.clearQueue();

        MainFlows.Companion.showRsaScreen(hostLoginTask.getTag(), hostLoginTask.getStartTime(), 7, question);

        if ((comment != null) && (comment.length() > 0)) {
            MainController.getInstance().getSettingsStore().reportMessageWithTicket(comment, null);
        }

        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }
        return result;
    }

    /**
     * Same pattern with screen code 5. button is what the screen receives and selector is
     * reported, while the three rsaid values and message reach only the log.
     */
    public synchronized boolean start_RSAQ2_screen(String rsaid_name, String rsaid_value, String rsaid_default, String message, String button,	String selector) {
        logger.trace("start_RSAQ2_screen rsaid_name:" + rsaid_name + " rsaid_value: " + rsaid_value + " rsaid_default:"
                    + rsaid_default + " title:" + message + " message:" + button + " comment:" + selector,
                FileLogger.ZONE_B + FileLogger.ZONE_Z + FileLogger.WARNING + FileLogger.ZONE_X);

        boolean result = false;
        if (hostLoginTask == null || hostLoginTask.isCancelRequested()) {
            return false;
        }

        hostLoginTask.clearQueue();

        MainFlows.Companion.showRsaScreen(hostLoginTask.getTag(), hostLoginTask.getStartTime(), 5, button);

        if ((selector != null) && (selector.length() > 0)) {
            MainController.getInstance().getSettingsStore().reportMessageWithTicket(selector, null);
        }
        try {
            result = (Boolean) hostLoginTask.awaitResponse(false);
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), FileLogger.ZONE_B + FileLogger.WARNING + FileLogger.ZONE_X);
        }

        return result;
    }
}

package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.util.FileLogger;

import app.controller.MainController;

import app.tasks.SecureAsyncTask;

/**
 * Ignition callback methods
 *
 */
public class SiteAndDeviceNativeCallbacks {

	/**
	 * Callbacks for the native library. Shared values are volatile and most accessors are
	 * synchronized, because calls can come from native threads.
	 */
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("SiteAndDeviceNativeCallbacks");
	
	private volatile String siteUserName;
	private volatile String siteSessionId;
	private volatile String sitePasswordTicket;
	private volatile String interruptPageURL = null;
	private volatile String loginParams;
	private volatile String intercomUserID;
	private volatile String intercomUserHash;
	
	// constructor
	public SiteAndDeviceNativeCallbacks()
	{
		// The ticket and interrupt URL start as null. The other values start empty.
		siteUserName = "";
		siteSessionId = "";
		loginParams = "";
		intercomUserID = "";
		intercomUserHash = "";
	}
	
	/**
	 * @return device id
	 */
	public synchronized String getDeviceID()
	{
		// Reads the credentials stored by setDeviceCredentials.
		return (String) MainController.getInstance().getPreference("logindeviceid");
	}

	/**
	 * @return devicekey
	 */
	public synchronized byte[] getDeviceKeyLocal()
	{
		return MainController.getInstance().getDeviceKeyLocal();
	}

	/**
	 * @return devicekey length
	 */
	public synchronized int getDeviceKeyLocalSize()
	{
		// Throws if the controller has no device key.
		return MainController.getInstance().getDeviceKeyLocal().length;
	}
	
    /**
	 * @return device password 
	 */
	public synchronized String getDevicePassword()
	{
		return (String) MainController.getInstance().getPreference("logindevicepassword");
	}

	/**
	 * @return site user name
	 */
	public synchronized String getSiteUserName()
	{
		// Setters accept null, but the getters hand back an empty string instead.
		if(siteUserName == null)
			return "";
		return siteUserName;
	}

    /**
	 * @return site user password
	 */
	public synchronized String getSiteUserPassword()
	{
		// Always empty. No site password is kept here.
		return "";
	}

	/**
	 * @return site session ID (access code)
	 */
	public synchronized String getSiteSessionId()
	{
		if(siteSessionId == null)
			return "";
		return siteSessionId;
	}

    /**
	 * @return password ticket
	 */
	public synchronized String getSitePasswordTicket()
	{
		if(sitePasswordTicket == null)
			return "";
		return sitePasswordTicket;
	}

	public boolean Phase(int i)
	{
		log.trace("Phase", FileLogger.INFO);
		// Always false, whatever the phase.
		return false;
	}

	/**
     * Ignition callback, that informs the app, if an error occurs
	 */
	public void onError(int error, String errorMsg)
	{
		onError(error, errorMsg, null);
	}
	
	public void onError(int error, String errorMsg, String nativeInfoText)
	{
		// The native info text may be null.
		MainController.getSettings().reportError(error, errorMsg, nativeInfoText,FileLogger.INFO, null);
	}
	
    /**
     * 
     * Ignition callback, that informs the app, if new device credentials were created
     */
	public void setDeviceCredentials(String deviceID, String devicePassword)
	{
		log.trace("setDeviceCredentials: deviceID:" + deviceID, FileLogger.INFO);
    	// Stored as preferences so getDeviceID and getDevicePassword return them later.
    	MainController.getInstance().setPreference("logindeviceid", deviceID);
    	MainController.getInstance().setPreference("logindevicepassword", devicePassword);
	}
	
	/**
	 * Ignition callback, that informs the app, if any new device settings were created 
	 */
	public void updateDeviceSettings(long pNativeDeviceSettings)
	{
		log.trace("updateDeviceSettings: " + pNativeDeviceSettings, FileLogger.INFO);
	}

	/**
	 * Ignition callback, that informs the app, if any credential was deleted 
	 */
	public void deleteCredential(long pNativeCredential)
	{
		log.trace("deleteCredential: " + pNativeCredential, FileLogger.INFO);
	}
	
	public void deleteTicket()
	{
		log.trace("deleteTicket", FileLogger.INFO);
	}

    /**
     * @return the printed code of the running secure task, or an empty string if there is none
     */
	public String getPrintedCode()
	{
		log.trace("getPrintedCode", FileLogger.INFO);
		// Looks up a running secure task. With none running, the result is empty.
		SecureAsyncTask saTask = (SecureAsyncTask) MainController.getInstance().getConnectionController(false).findTask(true, null, SecureAsyncTask.class.getName());
		return saTask != null ? saTask.sendPrinted() : "";
	}

    /**
     * @return the e-mail code of the running secure task, or an empty string if there is none
     */
	public String getEmailCode()
	{
		log.trace("getEmailCode", FileLogger.INFO);
		SecureAsyncTask saTask = (SecureAsyncTask) MainController.getInstance().getConnectionController(false).findTask(true, null, SecureAsyncTask.class.getName());
		return saTask != null ? saTask.sendEmail() : "";
	}

	public synchronized void setSiteUserName(String siteUserName)
	{
		this.siteUserName = siteUserName;
	}

    /*
    * Stores the login parameters for this instance of the library.
    * @param ssParams the new login parameters
    */
	public synchronized void setLoginParams(String ssParams) {
		loginParams = ssParams;
	}

	public synchronized void setSiteSessionId(String siteSessionId)
	{
		this.siteSessionId = siteSessionId;
	}

	public synchronized void setSitePasswordTicket(String sPasswordTicket)
	{
		sitePasswordTicket = sPasswordTicket;
	}

	public synchronized String getLoginParams()
	{
		return loginParams;
	}
	
	public void setIntercomCredentials(String userId, String userHash)
	{
		intercomUserID = userId;
		intercomUserHash = userHash;
	}
	public void setInterruptPageURL(String pageURL)
	{
		log.trace("setInterruptPageURL: " + interruptPageURL, FileLogger.INFO);
		interruptPageURL = pageURL;
	}
	
	/// prefixes a relative URL with the base URL of the API server
	public String getInterruptPageURL()
	{
		log.trace("getInterruptPageURL: " + interruptPageURL, FileLogger.INFO);

		// Returns null when no URL was set.
		String currentInterruptPageURL = interruptPageURL;
		if(currentInterruptPageURL != null)
		{
			// The check ignores case and also matches "https". For example, "/page" becomes the
			// API server URL followed by "/page".
			if(!currentInterruptPageURL.toLowerCase().startsWith("http"))	//if not starts with http, then add baseurl
			{
				currentInterruptPageURL = MainController.getIgnitionLib().getCLSAPIServerURL(false) + currentInterruptPageURL;
			}
			
			if(!currentInterruptPageURL.toLowerCase().startsWith("http"))
				currentInterruptPageURL = "https://" + currentInterruptPageURL;
			
			return currentInterruptPageURL;
		}
		return null;
	}
	
	public String getIntercomUserID()
	{
		return intercomUserID;
	}
	
	public String getIntercomUserHash()
	{
		return intercomUserHash;		
	}
}

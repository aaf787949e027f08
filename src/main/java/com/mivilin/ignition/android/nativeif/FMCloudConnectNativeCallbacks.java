package com.mivilin.ignition.android.nativeif;

import android.os.Bundle;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.files.cloud.CloudBankTask;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.android.fm.FMAccount;

/**
 * Callbacks invoked by the Native layer while connecting to a cloud account.
 * Results of the verification and of the file list update are handed over
 * to the cloud bank task.
 */
public class FMCloudConnectNativeCallbacks
{
	/**
	 * Logger for this class.
	 */
	private static Logger log = LogFactory.getLogger("FMCloudConnectNativeCallbacks");
	/**
	 * Cloud bank task.
	 */
	private CloudBankTask cloudBankTask = null;
	/**
	 * The account typed in by the user.
	 */
	private FMAccount userTypedAccount = null;
	
	/**
	 * Default constructor.
	 * @param accountId The identifier for the cloud account.
	 * @param cloudBankTask The cloud bank task reference.
	 */
	public FMCloudConnectNativeCallbacks(int accountId, CloudBankTask cloudBankTask)
	{
		// The typed account starts as the account stored under accountId. Only the dialog path
		// below clears it.
		setUserTypedFMAccount(AppContext.getNativeInterface().fmGetAccountByID(accountId));
		this.setCloudBankTask(cloudBankTask);
	}

	/**
	 * Requests authentication for the given panel and account and blocks until
	 * the cloud bank task delivers a result.
	 * @param nativePanelPtr The pointer of the native panel
	 * @param accountID The identifier of the cloud account
	 * @param show_authenticate Whether the login dialog should be shown
	 * @return true if the result was 0 and a user typed account is present, false otherwise
	 */
	public boolean authenticateInDialog(long nativePanelPtr, int accountID, boolean show_authenticate)
	{
		boolean isBankResultSuccessful = false;
		log.debug(String.format("CloudBank AuthenticateInDialog;  PANELptr: 0x%X; CloudAccID: %d", 
								Long.valueOf(nativePanelPtr), Integer.valueOf(accountID)), LogFactory.CATEGORY_CLOUD);

		if (cloudBankTask != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("fmCloudAccountID", accountID);
			bundle.putLong("fmPanelPtr", nativePanelPtr);
			// The reference id travels with the request so the receiver can relate it to this
			// task.
			bundle.putLong("referenceID", cloudBankTask.getReferenceId());
			
			// Any earlier result is cleared before the request is sent, so a result from a
			// previous round is not returned and a quick answer to this one is kept.
			cloudBankTask.reset();

			// Send the authentication request for this panel and account
			AppContext.getInstance().sendMessage(270, bundle);

			// When the dialog is shown, the typed account is cleared first. The call can succeed
			// only if setUserTypedFMAccount supplies an account again before the result arrives.
			if (show_authenticate)
			{
				// do auth dialog
				userTypedAccount = null;
				AppContext.getActionHandler().handleAction(69, 
									LogFactory.CATEGORY_CLOUD + LogFactory.CATEGORY_DIALOG, cloudBankTask);
			}
			
			try
			{
				// Only a result of 0 counts as success. If the wait is interrupted, the return
				// value stays false.
				isBankResultSuccessful = (((Long)cloudBankTask.waitForResult(-1L)).longValue() == 0L);
			}
			catch (InterruptedException ie)
			{
				log.error(ie.getMessage(), LogFactory.CATEGORY_CLOUD);
			}

			// Even a 0 result fails when no typed account is present.
			if (userTypedAccount == null)
			{
				isBankResultSuccessful = false;
			}
		}
		return isBankResultSuccessful;
	}

	/**
	 * @return the account typed in by the user, or null
	 */
	public FMAccount getUserTypedFMAccount()
	{
		return userTypedAccount;
	}

	/**
	 * This method is to be called when the connection to the cloud account has been established.
	 */
	public void onConnectionEstablished()
	{
	}

	/**
	 * This callback method is called by the native layer when the file list on the cloud has been updated.
	 */
	public void onFileListUpdated()
	{
		log.verbose("onFileListUpdated()", LogFactory.CATEGORY_CLOUD);
		// Only the first result after reset is kept. Later callbacks are ignored once the task is
		// done. An updated file list counts as success (0).
		if ((cloudBankTask != null) && (!cloudBankTask.isDone()))
		{
			cloudBankTask.setResult(0L);
		}
	}

	/**
	 * This method is to be called when verification against the remote server has been finished.
	 * @param result The result of the verification
	 */
	public void onVerifyFinished(long result)
	{
		log.verbose("onVerifyFinished()", LogFactory.CATEGORY_CLOUD);
		// A verification result is ignored if a result was already delivered.
		if ((cloudBankTask != null) && (!cloudBankTask.isDone()))
		{
			cloudBankTask.setResult(result);
		}
	}
	
	/**
	 * Set the cloud bank task reference.
	 * @param cloudBankTask The cloud bank task reference.
	 */
	public void setCloudBankTask(CloudBankTask cloudBankTask)
	{
		this.cloudBankTask = cloudBankTask;
	}
	
	/**
	 * Set the account typed in by the user.
	 * @param account The account.
	 */
	public void setUserTypedFMAccount(FMAccount account)
	{
		userTypedAccount = account;
	}
}

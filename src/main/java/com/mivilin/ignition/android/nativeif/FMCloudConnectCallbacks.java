package com.mivilin.ignition.android.nativeif;

import android.os.Bundle;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.logging.Logging;
import com.mivilin.ignition.android.model.FMAccount;
import com.mivilin.ignition.android.net.cloudbank.CloudBankTask;

public class FMCloudConnectCallbacks {
	
    private static final Logging.Logger log = Logging.getLogger("FMCloudConnectNativeCallbacks");

	private CloudBankTask cloudBankTask;
	
	private FMAccount userTypedAccount;
	
	public FMCloudConnectCallbacks(int accountId, CloudBankTask cloudBankTask) {
		setUserTypedFMAccount(AppContext.getIgnitionLib().fmGetAccountByID(accountId));
		setCloudBankTask(cloudBankTask);
	}

	public void setCloudBankTask(final CloudBankTask cloudBankTask)
	{
		this.cloudBankTask = cloudBankTask;
	}
	
	/**
	 * Called when a new connection is established
	 */
	public void onConnectionEstablished() {
		// Unsupported
	}
	
	/**
	 * Called when the file list is updated.
	 * 
	 * If a {@link CloudBankTask} is set as the current cloud bank task (see
	 * {@link #setCloudBankTask(CloudBankTask)}), then the task will be finished with the result code 0.
	 */
	public void onFileListUpdated() {
        log.debug("onFileListUpdated()", Logging.FILE_MANAGER);
		// The task is finished at most once. Further callbacks are ignored until the task is
		// reset.
		if ((cloudBankTask != null) && (!cloudBankTask.isFinished())) {
			cloudBankTask.finish(0L);
		}
	}
	
	/**
	 * Called when a verify operation is finished.
	 * 
	 * If a {@link CloudBankTask} is set as the current cloud bank task (see
	 * {@link #setCloudBankTask(CloudBankTask)}), then the task will be finished with the result code from the argument.
	 * 
	 * @param errorCode the result code of the verify operation
	 */
	public void onVerifyFinished(long errorCode) {
        log.debug("onVerifyFinished()", Logging.FILE_MANAGER);
		if ((cloudBankTask != null) && (!cloudBankTask.isFinished())) {
			cloudBankTask.finish(errorCode);
		}
	}
	
	public void setUserTypedFMAccount(FMAccount account) {
		userTypedAccount = account;
	}
	
	public FMAccount getUserTypedFMAccount() {
		return userTypedAccount;
	}
	
	/**
	 * Blocks the calling thread until the task delivers a result. Returns true only if that result
	 * is 0 and a user-typed account is set. Without a task it returns false immediately, without
	 * sending anything.
	 */
	public boolean authenticateInDialog(long panelPtr, int cloudAccountID, boolean clearAccountData) {
        boolean success = false;

        log.info(String.format("CloudBank AuthenticateInDialog;  PANELptr: 0x%X; CloudAccID: %d",
                panelPtr, cloudAccountID), Logging.FILE_MANAGER);

        if (cloudBankTask != null) {
            final Bundle params = new Bundle();
            params.putInt("fmCloudAccountID", cloudAccountID);
            params.putLong("fmPanelPtr", panelPtr);
            params.putLong("referenceID", cloudBankTask.getReferenceId());

            // cleared before the request, so a quick answer to it is kept
            cloudBankTask.reset();
            AppContext.getController().sendMessage(270, params);

            if (clearAccountData) {
                // Once cleared, success stays false unless setUserTypedFMAccount supplies a new
                // account before the wait ends.
                userTypedAccount = null;
                AppContext.getMessageQueue().post(69, Logging.FILE_MANAGER + Logging.MESSAGES, cloudBankTask);
            }

            long errorCode = -1;

            // blocks until the task delivers its result
            try {
                // If the wait is interrupted, errorCode keeps -1, which counts as failure.
                errorCode = ((Long) cloudBankTask.waitForResult(Long.valueOf(errorCode))).longValue();
            } catch (InterruptedException e) {
                log.warning(e.getMessage(), Logging.FILE_MANAGER);
            }

            success = errorCode == 0;

            if (userTypedAccount == null) {
                success = false;
            }
        }

        return success;
	}
	
}

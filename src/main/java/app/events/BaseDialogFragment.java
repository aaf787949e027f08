package app.events;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.GuardianProxy;

import app.controller.MainController;

/**
 * Base class for dialog fragments.
 *
 */
public class BaseDialogFragment extends DialogFragment
{
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("BaseDialog");

	/**
	 * Enables the lifecycle debug logging.
	 */
	private static boolean debugLogging = false;
	/**
	 * Notification message passed via constructor.
	 */
	private DialogMessage notifData;

	/**
	 * Flag indicating whether this fragment is finished. To be able to check
	 * this (this value doesn't survive orientation change).
	 */
	private boolean dismissed = false;

	/**
	 * Flag indicating whether onStart was called once even after rotation.
	 */
	private boolean started = false;

	/**
	 * Listener for external source which waits on dismiss.
	 */
	private MessageListener dismissListener;

	/**
	 * An empty constructor is needed to have publicly accessible default
	 * constructor. The Android framework seems to do a reflection after
	 * rotation to create new instance of dialog and if it cannot access the
	 * default constructor it won't work.
	 */
	public BaseDialogFragment()
	{
		// It must exist...
	}

	/**
	 * We need this one to keep the NotificationData.
	 *
	 * @param aNotifData
	 */
	public BaseDialogFragment(final DialogMessage aNotifData)
	{
		this.notifData = aNotifData;
	}

	public DialogMessage getNotifData()
    {
        return notifData;
    }

    boolean isDismissed() {
        return dismissed;
    }

    boolean isStarted(){
		return started;
	}

	/**
     * Restores the notification data from the passed in Bundle and lets the
     * dialog restore its own state.
     */
    public void restoreState(final Bundle savedInstanceState)
    {
        if(null != savedInstanceState)
        {
            // The key must match onSaveInstanceState. A null bundle keeps the constructor's value.
            notifData = (DialogMessage)savedInstanceState.getSerializable("BaseDialog:NotifData");
        }

        // Let the dialog restore its own state as well.
        if(null != savedInstanceState && null != getDialog())
        {
            getDialog().onRestoreInstanceState(savedInstanceState);
        }
    }

	/**
	 * Sets delegate/listener that will listen to dismiss event.
	 *
	 * @param aListener
	 */
	public void setDismissListener(final MessageListener aListener)
	{
		dismissListener = aListener;
	}

	@Override
	public void onAttach(final Context activity)
	{
        if (debugLogging) {
            log.trace("onAttach()", FileLogger.ZONE_W);
        }
		super.onAttach(activity);

		// The fragment dismisses itself right after attaching unless the controller is exiting or
		// its fragment manager is a GuardianProxy.
		if (!MainController.getInstance().isInitialized() && !(MainController.getInstance().getAppCompatActivity() instanceof GuardianProxy)) {
			dismiss();
		}
	}

	/**
	 * Sets the volume control stream of the dialog, if there is one.
	 */
	public void setVolumeStream(final int streamType)
	{
		final Dialog dlg = getDialog();
		if(null != dlg)
		{
			dlg.setVolumeControlStream(streamType);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
        if (debugLogging) {
            log.trace("onCreate() Data: " + ((notifData != null) ? notifData.describe() : "NULL"), FileLogger.ZONE_W);
        }
		super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
			// notifData is lost in the fragment instance recreated through the empty constructor,
			// so it is read back from the saved state.
			notifData = (DialogMessage) savedInstanceState.getSerializable("BaseDialog:NotifData");
		}
	}

	@Override
	public void onResume()
	{
        if (debugLogging) {
            log.trace("onResume() Data: " + ((notifData != null) ? notifData.describe() : "NULL"), FileLogger.ZONE_W);
        }
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle aBundleOfStuff)
	{
		super.onSaveInstanceState(aBundleOfStuff);
		aBundleOfStuff.putSerializable("BaseDialog:NotifData", notifData);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The flag is set after the parent has started and is never cleared.
		started = true;
        if (debugLogging) {
            log.trace("onStart() Data: " + ((notifData != null) ? notifData.describe() : "NULL"), FileLogger.ZONE_W);
        }
	}

	@Override
	public void onStop()
	{
        if (debugLogging) {
            log.trace("onStop() Data: " + ((notifData != null) ? notifData.describe() : "NULL"), FileLogger.ZONE_W);
        }
		super.onStop();
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(final DialogInterface dialog)
	{
        if (debugLogging) {
            log.trace("onDismiss() Data: " + ((dialog != null) ? dialog.toString() : "NULL"), FileLogger.ZONE_W);
        }
		super.onDismiss(dialog);
		// The listener receives notifData, which is null if the fragment was built with the empty
		// constructor and had no saved state.
		dismissed = true;
		if (null != dismissListener)
		{
			dismissListener.onMessageReady(notifData);
		}
	}
}

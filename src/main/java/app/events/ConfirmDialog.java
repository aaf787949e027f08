package app.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.controller.MainController;

/**
 * Confirmation dialog whose buttons post the confirm or cancel task ID to the handler.
 */
public class ConfirmDialog extends MessageDialogFragment implements DialogInterface.OnClickListener {
	private int taskID;
	private int cancelTaskID = 0;
	private int okMessage;
	private int cancelMessage;
	private TextView messageView;

	/** Empty constructor needed for re-creation by the fragment manager. */
	public ConfirmDialog() {
	}

	/**
	 * A message without an ID gets 2147483645. The captions default to message IDs 559 and 184, as
	 * in ConfirmMessage. A cancelTaskID of 0 means cancel posts nothing.
	 */
	ConfirmDialog(final DialogMessage msg, final Handler mHandler, final int confirmTaskID) {
		super(msg, mHandler);
		msg.setMessageIDIfUnset(2147483645);
		this.taskID = confirmTaskID;
		okMessage = 559;
		cancelMessage = 184;
	}

	/**
	 * @param confirmTaskID The taskID received with the Dialog creation to be returned upon hitting the confirmation button
	 * @param cancelTaskID The taskID received with the Dialog creation to be returned upon hitting the cancel button
	 */
	public ConfirmDialog(final DialogMessage msg, final Handler mHandler,
			final int confirmTaskID, int cancelTaskID) {
		this(msg, mHandler, confirmTaskID);
		this.cancelTaskID = cancelTaskID;
	}

	/**
	 * Advanced constructor with custom OK and CANCEL captions for the Dialog buttons
	 * @param confirmMessage The message ID of the OK button caption
	 * @param cancelMessage The message ID of the cancel button caption
	 * @param confirmTaskID The taskID received with the Dialog creation to be returned upon hitting the confirmation button
	 * @param cancelTaskID The taskID received with the Dialog creation to be returned upon hitting the cancel button
	 */
	public ConfirmDialog(final DialogMessage msg, final Handler mHandler,
			final int confirmTaskID, int cancelTaskID, int confirmMessage, int cancelMessage) {

		this(msg, mHandler, confirmTaskID, cancelTaskID);
		this.okMessage  = confirmMessage;
		this.cancelMessage  = cancelMessage;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// restore the attributes persisted through an instance (lifecycle) change event
		if (savedInstanceState != null) {
			// The keys must match those written in i1.
			this.getNotifData().setMessageID(savedInstanceState.getInt("NotificationConfirm:messageID")); // NON-NLS
			this.okMessage = savedInstanceState.getInt("NotificationConfirm:okMessage"); // NON-NLS
			this.cancelMessage = savedInstanceState.getInt("NotificationConfirm:cancelMessage"); // NON-NLS
			this.taskID = savedInstanceState.getInt("NotificationConfirm:taskID"); // NON-NLS
			cancelTaskID = savedInstanceState.getInt("NotificationConfirm:taskIDCancel"); // NON-NLS
		}
	}

	/**
	 * Captions and text are reapplied on each call, so a language change is picked up. messageView
	 * is assigned in u2, which must have run first.
	 */
	@Override public void onResume() {
		super.onResume();
		// Set custom captions for the buttons
		AlertDialog dialog = (AlertDialog)this.getDialog();
		final Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setText(MainController.getInstance().getRawMessage(okMessage));
		final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		cancelButton.setText(MainController.getInstance().getRawMessage(cancelMessage));
		// Update the message shown in the dialog
		messageView.setText(this.getNotifData().getMessageStr());
	}

	@Override public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// save our attributes in case the dialog gets destroyed and recreated (e.g. on screen turning event)
		outState.putInt("NotificationConfirm:messageID", this.getNotifData().getMessageID()); // NON-NLS
		outState.putInt("NotificationConfirm:okMessage", this.okMessage); // NON-NLS
		outState.putInt("NotificationConfirm:cancelMessage", this.cancelMessage); // NON-NLS
		outState.putInt("NotificationConfirm:taskID", this.taskID); // NON-NLS
		outState.putInt("NotificationConfirm:taskIDCancel", this.cancelTaskID); // NON-NLS
	}

	/**
	 * Nothing happens without an activity. Positive always posts taskID, negative posts only when
	 * cancelTaskID is above 0, and other buttons post nothing.
	 */
	@Override public void onClick(final DialogInterface dialog, final int which) {
		Handler mHandler;

		final Activity activity = getActivity();
		if (activity == null) return;

		this.dismiss();
		if (which == AlertDialog.BUTTON_POSITIVE) { // positive means OK
			if (getActivity() != null) {
				mHandler = this.getHandler();
				if (mHandler != null) {
					// A pooled Message is used, with the task ID carried in what.
					Message msg = Message.obtain();
					msg.setTarget(mHandler);
					msg.what = this.taskID;
					msg.sendToTarget();
				}
			}
		}
		if (which == AlertDialog.BUTTON_NEGATIVE) {
			if (this.cancelTaskID > 0 && getActivity() != null) {
				mHandler = this.getHandler();
				if (mHandler != null) {
					Message msg = Message.obtain();
					msg.setTarget(mHandler);
					msg.what = this.cancelTaskID;
					msg.sendToTarget();
				}
			}
		}
	}

	@Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getActivity(), com.mivilin.ignitionpro.android.R.style.LMIAlertDialogTheme);
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View confirm  = inflater.inflate(com.mivilin.ignitionpro.android.R.layout.dlg_confirm, null, false);
		messageView = (TextView)confirm.findViewById(com.mivilin.ignitionpro.android.R.id.confirmDialogMessage);
		builder.setView(confirm);
		// Both buttons use this fragment as listener, so every click goes through onClick.
		builder.setPositiveButton(MainController.getInstance().getRawMessage(okMessage), this);
		builder.setNegativeButton(MainController.getInstance().getRawMessage(cancelMessage), this);

		Dialog d = builder.create();
		// Dismissal is also reported to this fragment.
		d.setOnDismissListener(this);
		return d;
	}
}

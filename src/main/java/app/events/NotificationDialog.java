/*
 * Shows a message with caller-supplied buttons and sends the chosen button's id through
 * Sender.sendViewport for the message's id. One or two buttons use the AlertDialog's own buttons:
 * the first pair entry goes on the negative button and the second on the positive. Three or more
 * are created as equal-weight buttons in the layout, each with its result id as its view id. With
 * no ids a single button is shown that only dismisses. For message ids 2 and 3 a checkbox, checked
 * by default, is shown, and dismissWithResult() saves its state to a preference.
 */
package app.events;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.controller.MainController;
import app.receiver.Sender;
import com.mivilin.ignitionpro.android.R;

public class NotificationDialog extends MessageDialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Holds the id sent by the negative (first-label) button, or Integer.MAX_VALUE when there are
	 * no ids; -1 until onCreateDialog() sets it.
	 */
	int positiveButtonId = -1;
	/**
	 * Holds the id sent by the positive (second-label) button; it stays -1 when only one id is
	 * given.
	 */
	int negativeButtonId = -1;
	private String message;
	private String[] buttonLabels;
	private int[] buttonIds;
	private CheckBox notificationCheckbox;
	private String checkboxPrefKey;

	/**
	 * Default constructor. Don't use.
	 */
	public NotificationDialog() {}

	NotificationDialog(DialogMessage message, Handler handler, String msg, int[] buttonIds, String[] buttonLabels) {
		super(message, handler);
		this.message = msg;
		this.buttonIds = buttonIds;
		this.buttonLabels = buttonLabels;
		// Only these two message ids get a checkbox; for any other id the preference key stays
		// null and no checkbox is shown.
		switch (message.getMessageID()) {
		case 2:
			checkboxPrefKey = "KeyLockNotification";
			break;
		case 3:
			checkboxPrefKey = "ScreenBlankNotification";
			break;
		default:
			checkboxPrefKey = null;
			break;
		}
	}

	/**
	 * Integer.MAX_VALUE means no result is sent; it marks the single button of a dialog built with
	 * no ids. When checkboxPrefKey is set, onCreateDialog() must have run first, since it sets
	 * notificationCheckbox.
	 */
	public void dismissWithResult(final int resultID) {
		// The dialog is dismissed first; the preference save and the send follow whether or not it
		// was showing.
		dismiss();
		// Save checkbox's state
		if (checkboxPrefKey != null) {
			MainController mainController = MainController.getInstance();
			mainController.setPreference(checkboxPrefKey, notificationCheckbox.isChecked());
		}
		if (resultID != Integer.MAX_VALUE) {
			// getMessageID() is read when the posted Runnable runs, not when it is posted.
			Sender.postToConnection(new Runnable() {
				public void run() {
					Sender.sendViewport(getMessageID(), resultID);
				}
			});
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
		if (notificationCheckbox != null) {
			// The label is set again on every resume, not only when the dialog is built.
			notificationCheckbox.setText(MainController.getInstance().getRawMessage(562));
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (getActivity() == null) return;
		// With ids {7, 9}, the negative button (label 0) sends 7 and the positive button (label 1)
		// sends 9. With no ids the negative button maps to Integer.MAX_VALUE, so nothing is sent.
		dismissWithResult(which == DialogInterface.BUTTON_NEGATIVE ? positiveButtonId : negativeButtonId);
	}

	@Override
	public void onClick(View view) {
		if (getActivity() == null) return;
		// Only the layout buttons made for three or more ids use this path; their view id, taken
		// from buttonIds, is the result.
		dismissWithResult(view.getId());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// If getDialog() already returns a dialog, it is reused as is.
		Dialog d = getDialog();
		if (d == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.dlg_notification, null);
			builder.setView(view);
			if (checkboxPrefKey != null) {
				notificationCheckbox = (CheckBox) view.findViewById(R.id.notificationCheckbox);
				notificationCheckbox.setVisibility(View.VISIBLE);
				// Starts checked on every build; no saved preference is read back here.
				notificationCheckbox.setChecked(true);
			}
			TextView textView = (TextView) view.findViewById(R.id.notficationMessage);
			if (textView != null)
				textView.setText(message != null || getNotifData() == null ? message : getNotifData().getMessageStr());
			// Set up buttons. Arrays that are missing (a fragment recreated by the system) or
			// unequal count as no ids.
			final int l = (buttonIds == null || buttonLabels == null || buttonIds.length != buttonLabels.length) ? 0 : buttonIds.length;
			LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.notficationButtonLayout);

			if (l == 0) {
				builder.setNegativeButton(MainController.getInstance().getRawMessage(376), this);
				positiveButtonId = Integer.MAX_VALUE;
				buttonLayout.setVisibility(View.GONE);
			} else if (buttonLayout != null) {
				if (l > 2) {
					// A weight sum equal to the count, with weight 1 per button, gives every
					// button an equal share of the row.
					buttonLayout.setWeightSum(l);
					for (int i = 0; i < l; i++) {
						final Button b = new Button(getActivity(), null, 0, R.style.btnBlue_big_wide);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// Converts dp to px as dpi / 160; with a 0 dp margin, pxm is always 0.
						float ratio = (float) MainController.getInstance().getDpi().intValue() / 160f;
						int pxm = Math.round(ratio * (float) 0);
						params.setMargins(pxm, pxm, pxm, pxm);
						b.setLayoutParams(params);
						b.setId(buttonIds[i]);
						b.setText(buttonLabels[i]);
						params.weight = 1f;
						// A 20 dp minimum height; at 320 dpi this is 20 * 320 / 160 = 40 px.
						b.setMinimumHeight((int) (20f * MainController.getInstance().getDpi().intValue() / 160f));
						buttonLayout.addView(b, params);
						b.setOnClickListener(this);
					}
				} else {
					// Here l is 1 or 2, so at most the two AlertDialog buttons are used and the
					// custom row is hidden.
					if (l > 0) {
						builder.setNegativeButton(buttonLabels[0], this);
						positiveButtonId = buttonIds[0];
					}
					if (l > 1) {
						builder.setPositiveButton(buttonLabels[1], this);
						negativeButtonId = buttonIds[1];
					}
					buttonLayout.setVisibility(View.GONE);
				}
			}
			d = builder.create();
			d.setOnDismissListener(this);
			// This dialog can't dismiss with "onCancel". Back button and out-touch has no effect on this dialog.
			super.setCancelable(false);
		}
		return d;
	}
}

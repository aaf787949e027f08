/*
 * Shows an error text in an alert dialog with a positive button and, when the message has a hint
 * link, a negative button that opens that link in a browser. The text and link come from the
 * ErrorMessage given to the constructor and are saved to and restored from the instance state
 * bundle. The UI language current at save time is stored too, so a dialog recreated after a
 * language change dismisses itself in onResume.
 */
package app.events;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bga.HintLinks;
import app.controller.MainController;

public class ErrorDialog extends MessageDialogFragment implements DialogInterface.OnClickListener {

	private String message;
	private String language;
	private String hintLink;
	private TextView errorView;

	public ErrorDialog() {
	}

	ErrorDialog(DialogMessage msg, final Handler mHandler) {
		super(msg, mHandler);
		msg.setMessageIDIfUnset(2147483642);
		// The cast requires the message to be an ErrorMessage; any other DialogMessage type throws
		// ClassCastException here.
		final ErrorMessage emsg = (ErrorMessage)msg;
		this.message = emsg.getMessageStr();
		this.hintLink = emsg.getHintLink();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			message = savedInstanceState.getString("NotificationError:message"); // NON-NLS
			// This is the language current when state was saved, not at creation, which is what
			// onResume compares against.
			language = savedInstanceState.getString("NotificationError:language"); // NON-NLS
			hintLink = savedInstanceState.getString("NotificationError:hintlink"); // NON-NLS
		}
	}

	@Override public void onResume() {
		super.onResume();
		String language = MainController.getInstance().getLocalizationHandler().getLanguage();
		// A null on either side skips the check, so a dialog that was never saved and restored
		// always takes the else branch.
		if (this.language != null && language != null && !this.language.equalsIgnoreCase(language)) {
			// language has changed, so dismiss the dialog
			this.dismiss();
		} else {
			AlertDialog dialog = (AlertDialog) getDialog();		
			final Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// The caption is set again on each resume so it follows the current localization.
			confirmButton.setText(MainController.getInstance().getRawMessage(376));
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("NotificationError:message", message); // NON-NLS
		outState.putString("NotificationError:language", MainController.getInstance().getLocalizationHandler().getLanguage()); // NON-NLS
		outState.putString("NotificationError:hintlink", hintLink); // NON-NLS
	}

	@Override public void onClick(DialogInterface dlg, int btn) {
		if (btn == AlertDialog.BUTTON_NEGATIVE) {
			// The negative button is only added when hintLink was non-empty in onCreateDialog, so
			// this branch always has a link to open; the positive button does nothing extra here.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hintLink));
			getActivity().startActivity(browserIntent);
		}
	}

	@Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getActivity(), com.mivilin.ignitionpro.android.R.style.LMIAlertDialogTheme);
		final View errorView = getActivity().getLayoutInflater()
				.inflate(com.mivilin.ignitionpro.android.R.layout.dlg_error, null);
		this.errorView = (TextView) errorView.findViewById(com.mivilin.ignitionpro.android.R.id.ErrorDialogText);
		this.errorView.setText(message);
		builder.setView(errorView);
		builder.setPositiveButton(MainController.getInstance().getRawMessage(376), this);
		// A null or empty link leaves the dialog with the positive button only.
		if (hintLink!=null && hintLink.length()>0) {
			builder.setNegativeButton(HintLinks.getHintText(0), this);
		}
		Dialog d = builder.create();
		d.setOnDismissListener(this);
		return d;
	}

}

/*
 * Asks the user to confirm saving and opening a file, with a checkbox tied to the
 * "SaveAndViewRemember" preference. onCreateDialog builds the view and restores the checkbox.
 * onResume finds the file list model for the "aaa" card id, requests a restart when there is none,
 * and fills in the localized texts with the real download path. The positive button stores the
 * remember choice, dismisses and starts an open transfer from the argument strings. When
 * "SaveAndViewOffline" is false, it also records the "aad" and "aab" arguments, joined by a slash,
 * in "SuspendedFileNamesForDel". The negative button only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignitionpro.android.R;
import app.bga.FileManager;
import app.controller.MainController;
import app.filetransfer.MediaStoreFileSource;
import app.hosts.FileListModel;

import java.util.HashSet;

public class SaveAndViewDialog extends KeyDismissDialogFragment implements DialogInterface.OnClickListener,
				CompoundButton.OnCheckedChangeListener {

	private CheckBox rememberCheckBox;
	private TextView messageView;
	private boolean rememberChecked;

	@Override
	public void onResume()
	{
		super.onResume();

		FileListModel model = null;
		Bundle arg = getArguments();
		if (arg != null) {
			long cardID = arg.getLong("aaa");
			model = FileManager.getInstance().getPanelAdapter(cardID);
		}
		if (model == null) {
			AppRestartManager.requestRestart(this);
			return;
		}
		AlertDialog dialog = (AlertDialog) getDialog();

		dialog.setTitle(MainController.getInstance().getRawMessage(115));
		String message = MainController.getInstance().getRawMessage(267);
		// With scoped storage, the literal "/mnt/sdcard" is replaced by message 517 plus
		// "/Downloads" before the download root is swapped.
		if (MediaStoreFileSource.SCOPED_STORAGE) {
			message = message.replace("/mnt/sdcard", MainController.getInstance().getRawMessage(517) + "/Downloads");
		}
		rememberCheckBox.setText(MainController.getInstance().getRawMessage(228));

		// downloadRoot is treated as a regular expression. The first quote gains a "<pre>" prefix
		// and the first quoted run is closed, so 'to "X" now' becomes 'to <pre>"X"</pre> now'
		// before Html.fromHtml renders it.
		String text = message.replaceAll(FileManager.downloadRoot,
						FileManager.getInstance().getDownloadPath())
						.replaceFirst("\"", "<pre>\"")
						.replaceFirst("<pre>\"[^\"]*\"", "$0</pre>");

		messageView.setText(Html.fromHtml(text));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setText(MainController.getInstance().getRawMessage(213));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setText(MainController.getInstance().getRawMessage(184));
	}

	/**
	 * Only the remember checkbox updates the field that the positive click stores.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int id = buttonView.getId();
		switch (id) {
			case R.id.chkb_saveandview_remember:
				rememberChecked = isChecked;
				break;
		}
	}

	public void onClick(DialogInterface dialog, int whichButton)
	{
		switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				MainController.getInstance().setPreference("SaveAndViewRemember", rememberChecked);
				dismiss();
				Bundle arg = getArguments();
				if(arg != null) {
					FileManager.getInstance().createOpenTransfer(
									arg.getString("aae"),
									arg.getLong("aaa"),
									arg.getString("aac"),
									arg.getString("aab"),
									arg.getString("aad") );

					Boolean saveAndViewOffline=(Boolean)MainController.getInstance().getPreference("SaveAndViewOffline");
					if(saveAndViewOffline == false) {
						// The set read from preferences is changed in place and then written back
						// under the same key.
						HashSet<String> suspended = (HashSet<String>)MainController.getInstance().getPreference("SuspendedFileNamesForDel");
						suspended.add(arg.getString("aad")+"/"+arg.getString("aab") );
						MainController.getInstance().setPreference("SuspendedFileNamesForDel", suspended);
					}

				}
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder =
						new AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setTitle(MainController.getInstance().getRawMessage(115));


		View view = inflater.inflate(R.layout.dlg_save_and_view_file, null);
		messageView = (TextView) view.findViewById(R.id.tv_help);

		rememberCheckBox = view.findViewById(R.id.chkb_saveandview_remember);
		// The listener is attached before setChecked, so restoring a stored true fires
		// onCheckedChanged and sets rememberChecked. A stored false leaves the default false.
		rememberCheckBox.setOnCheckedChangeListener(this);
		rememberCheckBox.setChecked((Boolean)MainController.getInstance().getPreference("SaveAndViewRemember"));

		builder.setPositiveButton(MainController.getInstance().getRawMessage(213), this);
		builder.setNegativeButton(MainController.getInstance().getRawMessage(184), this);
		builder.setView(view);

		// Cancellation is turned off on the fragment, so the buttons are the way to close it.
		setCancelable(false);

		return builder.create();
	}

}

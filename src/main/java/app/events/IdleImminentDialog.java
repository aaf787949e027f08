/*
 * Shows the idle warning as a dialog whose positive button counts down the seconds left, filling
 * each "---" in a message template with the number. onCreateDialog() records the start time and
 * builds the dialog. onResume() starts a once-per-second tick on the fragment's handler, and
 * onStop() cancels it. Each tick works out the remaining time from the clock instead of
 * subtracting one, so a late tick can't make the count drift. At zero the dialog dismisses itself
 * and then asks the RemoteController session to exit with a fixed result code. The positive button
 * runs the session's leave handling; the negative button posts a sync send.
 */
package app.events;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.controller.MainController;
import app.flow.RemoteController;
import app.receiver.Sender;
import com.mivilin.ignitionpro.android.R;

public class IdleImminentDialog extends MessageDialogFragment implements DialogInterface.OnClickListener {

	private long startTime;
	/**
	 * Total seconds to count from. It stays 0 for a fragment built with the default constructor,
	 * so any tick that runs finds sec <= 0 and dismisses at once.
	 */
	private long countdownSeconds = 0;
	private RemoteController session;
	/**
	 * Every "---" in this text is replaced, because String.replace replaces all occurrences.
	 */
	private String buttonTextTemplate;
	/**
	 * Set by onStop() and cleared by onResume(); scheduleTick() checks it so no new tick is posted
	 * while stopped.
	 */
	private boolean paused;
	/**
	 * A single instance is kept so that onStop() can remove the pending post with
	 * removeCallbacks(); a new Runnable on each post could not be removed.
	 */
	private final Runnable tickRunnable = new Runnable() {
		public void run() {
			scheduleTick();
		}
	};
	
	/**
	 * Default constructor. Don't use.
	 */
	public IdleImminentDialog() {}
	
	IdleImminentDialog(DialogMessage message, Handler handler, long idleStartTime, long idleTimeoutMin) {
		super(message, handler);
		session = RemoteController.getOrCreate(false);
		// One second is added, e.g. idleTimeoutMin 30 gives 31, the first number shown on the
		// button.
		countdownSeconds = idleTimeoutMin + 1;
		buttonTextTemplate = MainController.getInstance().getMessage(275);
	}
	
	/**
	 * Does nothing until the dialog exists and has a positive button; the cast relies on
	 * onCreateDialog() returning an AlertDialog.
	 */
	private void updateCountdownButton(long sec) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				button.setText(buttonTextTemplate.replace("---", Long.valueOf(sec).toString()));
			}
		}
	}
	
	/**
	 * Re-posts itself every 1000 ms while countdownStep() returns true. onStop() sets paused and removes
	 * the pending tick; onResume() starts it again.
	 */
	private void scheduleTick() {
		final Handler handler = getHandler();
		if (handler != null && !paused) {
			if (countdownStep()) {
				handler.postDelayed(tickRunnable, 1000);
			}
		}
	}
	
	public boolean countdownStep() {
		// Whole seconds since onCreateDialog() built the dialog; e.g. 31 with 12,400 ms elapsed shows 19.
		// Since onCreateDialog() sets startTime, rebuilding restarts the count.
		long sec = countdownSeconds - ((System.currentTimeMillis() - startTime) / 1000);
		// At zero, dismiss() is called and exitWithResult runs 500 ms later; returning false stops
		// scheduleTick().
		if (sec <= 0) {
			dismiss();
			Handler handler = getHandler();
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					public void run() {
						RemoteController session = RemoteController.getOrCreate(false);
						// The session is looked up again when the delayed exit runs rather than
						// read from the field.
						session.exitWithResult(183);
					}
				}, 500);
			}
		} else {
			updateCountdownButton(sec);
		}
		return (sec > 0);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Must be cleared before scheduleTick(), which skips while paused; the first tick runs at
		// once and then repeats every second.
		paused = false;
		scheduleTick();
	}

	@Override
	public void onStop() {
	    super.onStop();
		// startTime is left unchanged, so the clock keeps counting while stopped. After resume the
		// first tick may already find zero and dismiss.
		paused = true;
		Handler handler = getHandler();
		if (handler != null) {
			handler.removeCallbacks(tickRunnable);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clicks that arrive after the fragment has left its activity are ignored.
		if (getActivity() == null) return;
		// The dialog is dismissed for either button before acting; any other button value only
		// dismisses.
		dismiss();
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				session.handleLeaveBehavior();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// The sync is handed to Sender.postToConnection rather than sent directly from the
				// click.
				Sender.postToConnection(new Runnable() {
					public void run() {
						Sender.sendSync();
					}
				});
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		startTime = System.currentTimeMillis();
		// Fills fields that the default constructor leaves null, as when the system recreates the
		// fragment.
		if (session == null) session = RemoteController.getOrCreate(false);
		if (buttonTextTemplate == null) buttonTextTemplate = MainController.getInstance().getMessage(275);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);
		 // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
		View view= inflater.inflate(R.layout.dlg_idleimminent, null);
		TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setText(getNotifData().getMessageStr());
		builder.setView(view);
		// Positive button
		builder.setPositiveButton(buttonTextTemplate.replace("---", Long.valueOf(countdownSeconds).toString()), this);
		// Negative button
		builder.setNegativeButton(MainController.getInstance().getRawMessage(157), this);
		Dialog d = builder.create();
		d.setOnDismissListener(this);
		return d;
	}
}

/*
 * Shows the "LockConsoleAlways" preference as a checkbox in a dialog that cannot be cancelled and
 * has a single positive button. Each toggle stores the preference, sends Sender.sendZoom(6, 1 or
 * 0) and posts a local tracking broadcast. The button runs the remote controller's leave handling
 * and then dismisses. onDismiss posts a second tracking event with the stored value. A Space key
 * release that the base class leaves unhandled toggles the focused checkbox. onAttach requests a
 * restart when the main controller is not initialized.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignitionpro.android.R;
import app.broadcast.LocalBroadcast;
import app.controller.MainController;
import app.flow.RemoteController;
import app.messages.LocalizationHelper;
import app.receiver.Sender;

public class LockConsoleDialog extends KeyDismissDialogFragment implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener {


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A restart is requested when isInitialized() returns false.
        if (!MainController.getInstance().isInitialized()) {
            AppRestartManager.requestRestart(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Example: checking the box stores true and sends sendZoom(6, 1). The change event always
     * carries the string "true", while the actual state is reported in onDismiss.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainController.getInstance().setPreference("LockConsoleAlways", isChecked);
        Sender.sendZoom(6, isChecked ? 1 : 0);
        Intent intent = new Intent("lmi_track_action_aaab");
        intent.putExtra("label", LMITrackHelper.PROP_RC_LOCK_CONSOLE_CHANGE);
        intent.putExtra("value", "" + Boolean.TRUE);
        LocalBroadcast.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Creates the remote controller when needed and runs its leave handling before dismissing.
        RemoteController controller = RemoteController.getOrCreate(false);
        controller.handleLeaveBehavior();
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // "" + leaveUnchanged turns the stored Boolean into "true" or "false", and into "null" if
        // nothing is stored.
        Boolean leaveUnchanged = (Boolean) MainController.getInstance().getPreference("LockConsoleAlways");
        Intent intent = new Intent("lmi_track_action_aaab");
        intent.putExtra("label", LMITrackHelper.PROP_RC_LOCK_CONSOLE);
        intent.putExtra("value", "" + leaveUnchanged);
        LocalBroadcast.getInstance(requireContext()).sendBroadcast(intent);
        super.onDismiss(dialog);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // The base class handles the key first. Space is only considered when it declined, and the
        // method still returns the base result.
        boolean res = super.onKey(dialogInterface, keyCode, keyEvent);
        if (!res) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                        View view = ((AlertDialog) getDialog()).getCurrentFocus();
                        if (null != view && view.getId() == R.id.lock_console_checkbox) {
                            CheckBox checkBox = (CheckBox) view;
                            // setChecked fires onCheckedChanged, so a keyboard toggle stores and
                            // reports exactly like a tap.
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return res;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity(), R.style.LMIAlertDialogTheme);

        builder.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(169));

        LayoutInflater inflater = requireActivity().getLayoutInflater();


        View view = inflater.inflate(R.layout.dlg_always_lock_console, null);

        if (MainController.getInstance() != null) {
            MainController.getInstance().runLocalization2();
        }

        // The unboxing needs a stored Boolean under this key.
        boolean lockAlways = ((Boolean) MainController.getInstance().getPreference("LockConsoleAlways")).booleanValue();
        CheckBox cb;
        cb = (CheckBox) view.findViewById(R.id.lock_console_checkbox);
        // The stored value is set before the listener is attached, so opening the dialog neither writes
        // the setting nor sends anything.
        cb.setChecked(lockAlways);
        cb.setOnCheckedChangeListener(this);

        builder.setPositiveButton(MainController.getInstance().getRawMessage(97), this);
        bindLabels(view);
        builder.setView(view);

        Dialog res = builder.create();

        // Outside taps and the cancel key do not close the dialog, so the positive button is the
        // way to reach onClick.
        res.setCanceledOnTouchOutside(false);
        res.setCancelable(false);

        return res;
    }

    //binding of all labels with proper localized messages
    private void bindLabels(View root) {
        // Fills the subtitle, description, note and checkbox label with localized messages. Every
        // one of these views must exist in the inflated layout.
        LocalizationHelper localization = MainController.getInstance().getLocalizationHandler();
        TextView txt;

        txt = root.findViewById(R.id.subtitle);
        txt.setText(localization.getMessage(444));

        txt = root.findViewById(R.id.description);
        txt.setText(localization.getMessage(265));

        txt = root.findViewById(R.id.note);
        txt.setText(localization.getMessage(170));

        CheckBox checkBox = root.findViewById(R.id.lock_console_checkbox);
        checkBox.setText(localization.getMessage(335));
    }
}

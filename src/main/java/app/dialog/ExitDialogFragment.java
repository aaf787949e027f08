/*
 * Shows the exit choice for a remote session: one layout button returns to the computer list,
 * another drops the connection, and the negative button only closes the dialog. onCreateDialog
 * inflates the layout, wires both buttons and the "always use" checkbox to this fragment, and
 * ticks the checkbox from the stored AlwaysUse preference. onResume then replaces the captions
 * with localized text. A button click stores the choice as LeaveBehavior (1 for the computer list,
 * 2 for disconnecting) only while the checkbox is ticked, and then stores AlwaysUse; when the main
 * controller is not initialized on attach, an app restart is requested instead.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.controller.MainController;
import app.flow.RemoteController;
import app.messages.LocalizationHelper;

import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignitionpro.android.R;

public class ExitDialogFragment extends KeyDismissDialogFragment
        implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener,
            View.OnClickListener {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked before anything else runs, since every other method here reads from
        // MainController.getInstance().
        if (!MainController.getInstance().isInitialized()) {
            AppRestartManager.requestRestart(this);
        }
    }

    /**
     * Runs after DialogFragment has shown the dialog, so findViewById finds the inflated views and
     * AlertDialog.getButton returns the negative button, which it does not do before the dialog is
     * shown.
     */
    @Override
    public void onResume() {
        // rename the button captions
        super.onResume();
        MainController controller = MainController.getInstance();
        LocalizationHelper locHelper = controller.getLocalizationHandler();
        ((TextView) getDialog().findViewById(R.id.btnExitToHostList)).setText(locHelper.getMessage(97));
        ((TextView) getDialog().findViewById(R.id.btnExitToHomeScreen)).setText(controller.replaceProductString(locHelper.lookupMessage(456, false)));
        ((TextView) getDialog().findViewById(R.id.chkboxAlwaysUse)).setText(locHelper.getMessage(490));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setText(MainController.getInstance().getRawMessage(184));
    }

    /**
     * Unticking clears AlwaysUse at once, while ticking is stored only by a layout button click.
     * Example: stored true, user unticks and cancels → stored false; stored false, user ticks and
     * cancels → stays false. The setChecked call in onCreateDialog reaches this method only when
     * it changes the state to true, which is ignored here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // we care only an uncheck here, the other case is handled by the click
        if (!isChecked) {
            MainController.getInstance().setPreference("AlwaysUse", isChecked);
        }
    }

    /**
     * Only the negative button is wired to this listener, so it closes the dialog without touching
     * LeaveBehavior.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // handles only the cancel button here
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // The checkbox is read from the shown dialog rather than kept in a field.
        CheckBox checkBox = (CheckBox)getDialog().findViewById(R.id.chkboxAlwaysUse);
        // paranoia, in practice, the view should always exist
        if (checkBox == null) {
            return;
        }
        // Each branch dismisses first, then stores LeaveBehavior if the box is ticked, then acts
        // through RemoteController.getOrCreate(false): disconnect for the home-screen button,
        // returnToComputerList for the host-list button.
        switch (v.getId()) {
            case R.id.btnExitToHomeScreen:
                dismiss();
                if (checkBox.isChecked()) {
                    MainController.getInstance().setPreference("LeaveBehavior", 2);
                }
                // drop the current connection
                RemoteController controller = RemoteController.getOrCreate(false);
                controller.disconnect();
                break;
            case R.id.btnExitToHostList:
                dismiss();
                if (checkBox.isChecked()) {
                    MainController.getInstance().setPreference("LeaveBehavior", 1);
                }
                controller = RemoteController.getOrCreate(false);
                controller.returnToComputerList();
                break;
        }

        // AlwaysUse is stored in all cases
        MainController.getInstance().setPreference("AlwaysUse", checkBox.isChecked());
    }

    /**
     * A released space key toggles the checkbox when it has focus and the base class did not
     * consume the key; the toggle reaches onCheckedChanged like a tap does. The method still
     * returns the base class result, so a toggle leaves the key reported as not consumed.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean consumed = super.onKey(dialog, keyCode, event);

        if (!consumed) {
            // let's handle a check-uncheck here
            if (event.getAction()== KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_SPACE) {
                    View view = getDialog().getCurrentFocus();
                    if (view != null && view.getId() == R.id.chkboxAlwaysUse) {
                        CheckBox check = (CheckBox)view;
                        check.setChecked(!check.isChecked());
                    }
                }
            }
        }

        return consumed;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.LMIAlertDialogTheme);
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view2 = inflater.inflate(R.layout.dlg_exitrc, null);			    

        if (MainController.getInstance() != null)
            MainController.getInstance().runLocalization2();

        // make sure we will see the button clicks
        view2.findViewById(R.id.btnExitToHostList).setOnClickListener(this);
        view2.findViewById(R.id.btnExitToHomeScreen).setOnClickListener(this);

        // The stored preference is cast and unboxed to boolean. The change listener is set before
        // setChecked, so a stored true passes through onCheckedChanged with isChecked true, which
        // it ignores.
        boolean alwaysDo = (boolean)MainController.getInstance().getPreference("AlwaysUse");
        CheckBox chkAlwaysUse = (CheckBox)view2.findViewById(R.id.chkboxAlwaysUse);
        chkAlwaysUse.setOnCheckedChangeListener(this);
        chkAlwaysUse.setChecked(alwaysDo);

        // The negative button goes to onClick(DialogInterface, int), and the two layout buttons go
        // to onClick(View).
        builder.setNegativeButton(MainController.getInstance().getRawMessage(184), this);
        builder.setView(view2);

        return builder.create();

    }
}

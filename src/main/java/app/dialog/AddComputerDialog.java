/*
 * Shows one of three message dialogs, chosen by a static type that setDialogParams must store
 * before the dialog is created, because onCreateDialog and onResume both read it. Type 0 gets a
 * positive and a negative button, while type 18 and every other value get only a negative button.
 * onResume writes the same texts again onto the live dialog. Any button click ends in dismiss. The
 * positive click first asks the connection controller to start a deployment link task for the
 * stored computer name. onAttach requests an app restart when the main controller is not
 * initialized.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignitionpro.android.R;
import app.controller.MainController;
import app.controller.SiteConnectionController;

//Safe to keep static instances here
@SuppressWarnings({"FieldCanBeLocal", "StaticFieldLeak"})
public class AddComputerDialog extends KeyDismissDialogFragment
        implements DialogInterface.OnClickListener {

    // Static, so every instance reads whatever the last setDialogParams call stored, and the
    // values outlive the dialog. A later show without a new call reuses them.
    private static int dialogType;
    private static String computerName;

    // Call this before showing the dialog, because onCreateDialog picks its buttons and texts from
    // these values.
    public static void setDialogParams(int type, String computer) {
        dialogType = type;
        computerName = computer;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A restart is requested when isInitialized() returns false.
        if (!MainController.getInstance().isInitialized()) {
            AppRestartManager.requestRestart(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog can be null here, so the description lookup and the whole text update are
        // guarded.
        AlertDialog dialog = (AlertDialog) getDialog();
        TextView description = null;
        if (null != dialog) {
            description = (TextView) dialog.findViewById(R.id.addComputerDialogDescription);
        }
        // onResume re-applies the texts on the live dialog, so its cases must mirror onCreateDialog.
        // Type 18 and the default have no positive button, so only the negative label is set.
        if (null != dialog && null != description) {
            switch (dialogType) {
                case 0:
                    dialog.setTitle(MainController.getInstance().getRawMessage(485));
                    ((TextView) description.findViewById(R.id.addComputerDialogDescription)).setText(
                            MainController.getInstance().getRawMessage(538));
                    // A positive button exists only in this case, because onCreateDialog registers
                    // one for type 0 alone.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setText(MainController.getInstance().getRawMessage(79));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setText(MainController.getInstance().getRawMessage(184));
                    break;
                case 18:
                    dialog.setTitle(MainController.getInstance().getRawMessage(411));
                    ((TextView) description.findViewById(R.id.addComputerDialogDescription)).setText(
                            MainController.getInstance().getRawMessage(449));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setText(MainController.getInstance().getRawMessage(376));
                    break;
                default:
                    dialog.setTitle(MainController.getInstance().getRawMessage(332));
                    ((TextView) description.findViewById(R.id.addComputerDialogDescription)).setText(MainController.getInstance().getRawMessage(340));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setText(MainController.getInstance().getRawMessage(376));
                    break;
            }
        }
    }

    // This listener is registered for every button created in onCreateDialog, so both the positive
    // and the negative click arrive here.
    public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only the positive button starts the deployment link task for computerName. A
                // missing controller skips it, but every button still ends in dismiss.
                SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
                if (controller != null) {
                    controller.startDeploymentLinkTask(computerName, true);
                }
        }
        dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogview;
        dialogview = inflater.inflate(R.layout.dlg_add_computer, null);

        // runLocalization2 runs before the switch reads any message text.
        if (MainController.getInstance() != null) {
            MainController.getInstance().runLocalization2();
        }
        // Example: dialogType 5 falls to default, which gives title 332, description 340 and one
        // negative button labelled 376, and no positive button.
        switch (dialogType) {
            case 0:
                builder.setTitle(MainController.getInstance().getRawMessage(485));
                ((TextView) dialogview.findViewById(R.id.addComputerDialogDescription)).setText(
                        MainController.getInstance().getRawMessage(538));
                builder.setPositiveButton(MainController.getInstance().getRawMessage(79), this);
                builder.setNegativeButton(MainController.getInstance().getRawMessage(184), this);
                break;
            case 18:
                builder.setTitle(MainController.getInstance().getRawMessage(411));
                ((TextView) dialogview.findViewById(R.id.addComputerDialogDescription)).setText(
                        MainController.getInstance().getRawMessage(449));
                builder.setNegativeButton(MainController.getInstance().getRawMessage(376), this);
                break;
            default:
                builder.setTitle(MainController.getInstance().getRawMessage(332));
                ((TextView) dialogview.findViewById(R.id.addComputerDialogDescription)).setText(MainController.getInstance().getRawMessage(340));
                builder.setNegativeButton(MainController.getInstance().getRawMessage(376), this);
                break;
        }
        // The description TextView that onResume later looks up lives inside this inflated view.
        builder.setView(dialogview);

        return builder.create();
    }
}

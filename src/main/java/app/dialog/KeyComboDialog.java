/*
 * Shows two key-combination buttons for the remote session whose labels and output depend on
 * whether the current connection's host is a Mac. onAttach reads macMode from the connection
 * controller's current task, and the framework runs it before onCreateDialog picks the labels. On
 * other hosts a click sends a special action code; on a Mac host it posts a sequence of
 * Sender.postMouseEvent calls, or commits a backtick through the activity's input handler. Any
 * button click then dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.receiver.Sender;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

public class KeyComboDialog extends KeyDismissDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener
{
    /**
     * Stays false when the controller is not initialized or there is no connection or current
     * task.
     */
    boolean macMode = false;

    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        if (!MainController.getInstance().isInitialized())
        {
            AppRestartManager.requestRestart(this);
        }
        else
        {
            SiteConnectionController con = MainController.getInstance().getConnectionController(false);
            if (!(con == null || con.getCurrentTask() == null))
            {
                this.macMode = con.getCurrentTask().isHostMac();
            }
        }
    }

    /**
     * Cancel only closes the dialog; no parent flow is notified.
     */
    public void onClick(DialogInterface arg0, int which)
    {
        // -2: negative (cancel) button
        if (which == -2)
        {
            dismiss();
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnAlttab:
                if (this.macMode)
                {
                    // Calls with 1 come first and calls with 0 follow in reverse order, so the 91
                    // pair brackets the 9 pair.
                    Sender.postMouseEvent(1, 91, 0, 0);
                    Sender.postMouseEvent(1, 9, 0, 0);
                    Sender.postMouseEvent(0, 9, 0, 0);
                    Sender.postMouseEvent(0, 91, 0, 0);
                    break;
                }
                Sender.sendSpecialAction2(4);
                break;
            case R.id.btnCtrlaltdel:
                if (this.macMode)
                {
                    // The toggle is looked up in the activity window; if it is absent, cmdDown is
                    // false. When it is checked, the 91 events around the backtick are skipped.
                    ToggleButton b = (ToggleButton) getActivity().getWindow().findViewById(R.id.tbtnCmd);
                    boolean cmdDown = false;
                    if (b != null)
                    {
                        cmdDown = b.isChecked();
                    }
                    if (!cmdDown)
                    {
                        Sender.postMouseEvent(1, 91, 0, 256);
                    }
                    ((RCActivityProxy) getActivity()).getPresenter().getInputHandler().commitText("`", 0);
                    if (!cmdDown)
                    {
                        Sender.postMouseEvent(0, 91, 0, 256);
                        break;
                    }
                    break;
                }
                Sender.sendSpecialAction2(1);
                break;
            default:
                break;
        }
        // Reached after every click, including ids not handled above.
        dismiss();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dlg_keycombos, null);
        // Only the cancel label is localized; the combo labels below are fixed strings.
        builder.setNegativeButton(MainController.getInstance().getLocalizationHandler().getMessage(184), this);
        Button b = (Button) dialogLayout.findViewById(R.id.btnAlttab);
        String tmp = "Alt-Tab";
        if (this.macMode)
        {
            tmp = "Cmd-Tab";
        }
        b.setText(tmp);
        b.setOnClickListener(this);
        b = (Button) dialogLayout.findViewById(R.id.btnCtrlaltdel);
        tmp = "Ctrl-Alt-Del";
        if (this.macMode)
        {
            tmp = "Cmd-`";
        }
        b.setText(tmp);
        b.setOnClickListener(this);
        builder.setView(dialogLayout);
        return builder.create();
    }
}

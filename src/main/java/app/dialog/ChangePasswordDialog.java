/*
 * Collects the old, new and confirmation passwords for a host login task, looked up by reference
 * id through MainController, and reports the result to that task's native callbacks when the
 * dialog is dismissed. A text watcher enables the change button only while all three fields are
 * filled and the two new entries match. The button, Enter and D-pad keys, and editor actions all
 * go through submitPasswordChange, which dismisses only while that button is enabled. The cancel
 * paths set both cancelled and submitted, so onDismiss calls cancelChangePassword instead of
 * setNewPasswords; a dismissal with submitted still false sends nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.controller.MainController;
import app.controller.MainFlows;
import app.tasks.HostLoginTask;
import com.mivilin.ignition.android.nativeif.HostLoginNativeCallbacks;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class ChangePasswordDialog extends KeyDismissDialogFragment implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, View.OnClickListener, DialogInterface.OnClickListener
{
    private static final FileLogger.TagLogger log;
    private Button changeButton;
    private EditText confirmPasswordField;
    private EditText newPasswordField;
    private EditText oldPasswordField;
    /**
     * Read in onDismiss together with submitted: true only on the cancel paths, where it makes the
     * task receive cancelChangePassword instead of the entered passwords.
     */
    boolean cancelled = false;
    String parentTag;
    /**
     * Restored from the arguments in onCreate and used for every task lookup; it stays 0 when
     * there are no arguments.
     */
    long referenceId;
    /**
     * Gate for onDismiss: unless this is true, nothing is reported to the task, as when onCreate
     * dismisses because the task is missing.
     */
    boolean submitted = false;

    static
    {
        log = FileLogger.createTagLogger("DialogFragmentChangePassword");
    }

    /**
     * The flag is set before dismiss() so that onDismiss already sees it when it runs.
     */
    private void setSubmitted(boolean submitted)
    {
        this.submitted = submitted;
        dismiss();
    }

    /**
     * The argument keys must match the ones onCreate reads back, or parentTag and referenceId stay
     * unset.
     */
    public static ChangePasswordDialog newInstance(String parentTag, long referenceId)
    {
        ChangePasswordDialog fragment = new ChangePasswordDialog();
        Bundle args = new Bundle();
        args.putString("parentFragmentTag", parentTag);
        args.putLong("referenceID", referenceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checking the enabled button means keyboard and editor submissions cannot send empty or
     * mismatched fields, since afterTextChanged keeps the button disabled in those cases.
     */
    private void submitPasswordChange()
    {
        if (this.changeButton.isEnabled())
        {
            setSubmitted(true);
        }
    }

    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // A restart is requested, but the attach itself is not stopped.
        if (!MainController.getInstance().isReady())
        {
            AppRestartManager.requestRestart(this);
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            this.parentTag = args.getString("parentFragmentTag");
            this.referenceId = args.getLong("referenceID");
        }
        // With no matching task the dialog closes at once, and because submitted is still false,
        // onDismiss reports nothing.
        if (MainController.getInstance().getTask(this.referenceId) == null)
        {
            dismiss();
        }
        // Style 2 is DialogFragment.STYLE_NO_FRAME.
        setStyle(2, R.style.Theme_MiviLin);
    }

    /**
     * Shared by all three fields. For example, old "a", new "xy" and confirm "xy" enable the
     * button, while confirm "x" or any empty field disables it. The old password is only checked
     * for being non-empty.
     */
    public void afterTextChanged(Editable arg0)
    {
        boolean enableButton = false;
        if (this.oldPasswordField.length() < 1 || this.newPasswordField.length() < 1 || this.confirmPasswordField.length() < 1 )
        {
            enableButton = false;
        }
        else
        {
            enableButton = this.newPasswordField.getText().toString().equals(this.confirmPasswordField.getText().toString());
        }
        this.changeButton.setEnabled(enableButton);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Back press or an outside touch: both flags are set before super so the dismissal that
     * follows sends cancelChangePassword; unlike the negative button, MainFlows is not notified
     * here.
     */
    public void onCancel(DialogInterface dialog)
    {
        log.trace("onCancel()", FileLogger.ZONE_W + FileLogger.ZONE_K + FileLogger.ZONE_V);
        this.cancelled = true;
        this.submitted = true;
        super.onCancel(dialog);
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // -2: negative (cancel) button
        if (which == -2)
        {
            // The flags come before dismiss() so onDismiss reports a cancel; the parent flow is
            // notified afterwards.
            this.cancelled = true;
            this.submitted = true;
            dismiss();
            MainFlows.Companion.onDialogCancelled(this.parentTag, this.referenceId);
        }
    }

    public void onClick(View v)
    {
        // The cast assumes the task under this id is a HostLoginTask; the click is ignored once
        // the task is gone.
        HostLoginTask tsk = (HostLoginTask) MainController.getInstance().getTask(this.referenceId);
        if (tsk != null && v.getId() == R.id.btnChangePass)
        {
            submitPasswordChange();
        }
    }

    public void onDismiss(DialogInterface dialog)
    {
        log.trace("onDismiss()", FileLogger.ZONE_W + FileLogger.ZONE_K + FileLogger.ZONE_V);
        super.onDismiss(dialog);
        // The task is looked up again here because it may have been removed while the dialog was
        // open.
        HostLoginTask tsk = (HostLoginTask) MainController.getInstance().getTask(this.referenceId);
        if (tsk != null && this.submitted)
        {
            boolean cancelled = this.cancelled;
            HostLoginNativeCallbacks callbacks = tsk.getCallbacks();
            if (!cancelled)
            {
                callbacks.setNewPasswords(this.oldPasswordField.getEditableText().toString(), this.newPasswordField.getEditableText().toString(), this.confirmPasswordField.getEditableText().toString());
            }
            else
            {
                callbacks.cancelChangePassword();
            }
        }
    }

    public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2)
    {
        boolean result = false;
        // 6 is EditorInfo.IME_ACTION_DONE and 0 is IME_ACTION_UNSPECIFIED; the action is consumed
        // even when the disabled button blocks submission.
        if (actionId == 6 || actionId == 0)
        {
            submitPasswordChange();
            result = true;
        }
        return result;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // 0 is KeyEvent.ACTION_DOWN; down events are passed on, so submission happens on key
        // release.
        if (event.getAction() == 0)
        {
            return false;
        }
        boolean result = false;
        // 23: DPAD_CENTER, 66: ENTER
        switch (keyCode)
        {
            case 23:
            case 66:
                submitPasswordChange();
                // The key is consumed even if submitPasswordChange does nothing.
                return true;
            default:
                return result;
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The base dialog is discarded; the AlertDialog built below is the one returned.
        super.onCreateDialog(savedInstanceState);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_change_password, null);
        // Runs before any getMessage lookup in this method.
        MainController.getInstance().runLocalization2();
        builder.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(174));
        this.oldPasswordField = (EditText) dialogLayout.findViewById(R.id.inputOldPassword);
        this.newPasswordField = (EditText) dialogLayout.findViewById(R.id.inputNewPassword);
        this.confirmPasswordField = (EditText) dialogLayout.findViewById(R.id.inputConfirmNewPassword);
        this.changeButton = (Button) dialogLayout.findViewById(R.id.btnChangePass);
        this.changeButton.setEnabled(false);
        // The fields are cleared before the watchers are attached, so the clearing does not run
        // afterTextChanged; the button's initial disabled state comes from the explicit call
        // above.
        this.oldPasswordField.setText("");
        this.newPasswordField.setText("");
        this.confirmPasswordField.setText("");
        this.oldPasswordField.addTextChangedListener(this);
        this.newPasswordField.addTextChangedListener(this);
        this.confirmPasswordField.addTextChangedListener(this);
        this.newPasswordField.setOnKeyListener(this);
        this.oldPasswordField.setOnKeyListener(this);
        this.confirmPasswordField.setOnKeyListener(this);
        // Lets Enter or D-pad centre on the focused change button submit as well.
        this.changeButton.setOnKeyListener(this);
        this.oldPasswordField.setOnEditorActionListener(this);
        this.newPasswordField.setOnEditorActionListener(this);
        this.confirmPasswordField.setOnEditorActionListener(this);
        // Only the cancel action is an AlertDialog button; the change button lives in the layout,
        // so it does not close the dialog by itself, and onClick(View) decides that.
        builder.setNegativeButton(MainController.getInstance().getLocalizationHandler().getMessage(328), this);
        this.changeButton.setOnClickListener(this);
        // view id -> localized string id
        int[][] localizeInfo = new int[][]{
            new int[]{R.id.btnChangePass, 21},
            new int[]{R.id.textChangePassText, 360},
            new int[]{R.id.inputOldPassword, 391},
            new int[]{R.id.inputNewPassword, 581},
            new int[]{R.id.inputConfirmNewPassword, 246}
        };
        for (int[] info : localizeInfo)
        {
            View layoutItem = dialogLayout.findViewById(info[0]);
            String localizedString = MainController.getInstance().getLocalizationHandler().getMessage(info[1]);
            // EditText is tested first because it extends TextView and gets a hint instead of
            // text. Button also extends TextView, so the TextView branch sets its label; a view id
            // not found gives null and is skipped.
            if (layoutItem instanceof EditText)
            {
                ((EditText) layoutItem).setHint(localizedString);
            }
            else if (layoutItem instanceof TextView)
            {
                ((TextView) layoutItem).setText(localizedString);
            }
            else if (layoutItem instanceof Button)
            {
                ((Button) layoutItem).setText(localizedString);
            }
        }
        // Initial focus goes to the old password field.
        dialogLayout.findViewById(R.id.inputOldPassword).requestFocus();
        builder.setView(dialogLayout);
        return builder.create();
    }
}

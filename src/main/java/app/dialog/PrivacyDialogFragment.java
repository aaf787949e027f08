/*
 * Shows a privacy notice that cannot be cancelled, with a checkbox, a note that may contain a
 * link, and one positive button. The static privacyShown flag and the per-instance shownHere field
 * keep a single instance on screen. onShow claims the flag or dismisses a duplicate, and onDismiss
 * releases the flag and broadcasts the checkbox state only for the instance that claimed it. The
 * positive button posts two zoom commands to the connection when the checkbox is ticked, and it
 * always broadcasts a tracking event.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.broadcast.LocalBroadcast;
import app.controller.MainController;
import app.messages.LocalizationHelper;
import app.receiver.Sender;

import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignitionpro.android.R;

public class PrivacyDialogFragment extends KeyDismissDialogFragment
    implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    
    /**
     * Shared by all instances; true while one of them holds the screen.
     */
    public static boolean privacyShown;
    
    private CheckBox lockCheckBox;
    
    /**
     * True only in the instance that set privacyShown, so a duplicate that dismisses itself
     * neither clears the flag nor reports.
     */
    private boolean shownHere;
    
    private void bindViews(View view) {
        LocalizationHelper loc = MainController.getInstance().getLocalizationHandler();
        
        TextView subtitle = view.findViewById(R.id.subtitle);
        subtitle.setText(loc.getMessage(415));
        
        TextView textContent = view.findViewById(R.id.text_content);
        textContent.setText(loc.getMessage(11));
        
        CheckBox checkBox = view.findViewById(R.id.chkb_lock);
        checkBox.setText(loc.getMessage(211));

        String text2 = loc.getMessage(522);
        // The note message may hold a %1 placeholder. It is replaced by an anchor whose text is
        // message 486, the result is parsed as HTML, and LinkMovementMethod makes the link
        // tappable. Without the placeholder, the text is shown as it is.
        if (text2.contains("%1")) {
            String url = "https://help.example/security/protect-during-remote.html";
            url = "<a href=\"" + url + "\">" + loc.getMessage(486) + "</a>";
            text2 = text2.replace("%1", url);

            @SuppressWarnings("deprecation")
            Spanned spancreated = Html.fromHtml(text2);
            TextView notetext = view.findViewById(R.id.note);
            notetext.setText(spancreated);

            TextView note = view.findViewById(R.id.note);
            note.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            TextView note = view.findViewById(R.id.note);
            note.setText(text2);
        }
    }

    // for single message instance
    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when the manager already holds a fragment under this tag, so repeated
        // calls with one tag add a single dialog.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a positive button is set, and AlertDialog closes after it, which leads to
        // onDismiss. The zoom commands run through Sender.postToConnection, and the tracking value
        // is always "true".
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (lockCheckBox.isChecked()) {
                Sender.postToConnection(new Runnable() {
                    @Override
                    public void run() {
                        Sender.sendZoom(2, 1);
                        Sender.sendZoom(3, 1);
                    }

                });
            }
            
            Intent track = new Intent("lmi_track_action_aaab");
            track.putExtra("label", LMITrackHelper.PROP_SHOW_PRIVACY_HINTS_CHANGE);
            track.putExtra("value", "" + Boolean.TRUE);
            LocalBroadcast.getInstance(requireContext()).sendBroadcast(track);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!shownHere) {
            return;
        }
        shownHere = false;
        privacyShown = false;
        
        Intent track = new Intent("lmi_track_action_aaab");
        track.putExtra("label", LMITrackHelper.PROP_SHOW_PRIVACY_HINTS);
        // Reports the checkbox state when the instance that set the flag is dismissed. It relies on lockCheckBox having been set
        // in onCreateDialog.
        track.putExtra("value", "" + lockCheckBox.isChecked());
        LocalBroadcast.getInstance(requireContext()).sendBroadcast(track);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // When another instance already holds the flag, this one closes itself. Its onDismiss then
        // returns early because shownHere is still false.
        if (privacyShown) {
            dismiss();
        } else {
            privacyShown = true;
            shownHere = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Touching outside and pressing back are both disabled, so the positive button is the way
        // to close the dialog. The title is set twice, and the later raw message replaces the
        // localized one.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.LMIAlertDialogTheme);
        builder.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(169));
		LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view2 = inflater.inflate(R.layout.dlg_rc_privacy, null);		    

        if (MainController.getInstance() != null)
            MainController.getInstance().runLocalization2();
			
        // Kept in a field because onClick and onDismiss read the checkbox after the dialog is
        // built.
        lockCheckBox = view2.findViewById(R.id.chkb_lock);
        builder.setTitle(MainController.getInstance().getRawMessage(169));
        builder.setPositiveButton(MainController.getInstance().getRawMessage(232), this);

        bindViews(view2);
        builder.setView(view2);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The fragment itself listens for show and dismiss, so onShow and onDismiss above receive
        // the dialog's events.
        dialog.setOnShowListener(this);
        dialog.setOnDismissListener(this);
		dialog.getWindow().getAttributes().windowAnimations = R.anim.fade_in;
        
        return dialog;
    }
}

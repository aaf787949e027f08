/*
 * Shows a confirmation dialog for removing the stored login credentials of one host, which it
 * carries in its arguments bundle. newInstance builds the arguments, and onCreateDialog builds an
 * alert whose two buttons both report to onClick, where the work is done. Confirming removes the
 * stored name, password, encrypted credential and domain preferences for that host. It then asks a
 * HostDetailsActivity to refresh and broadcasts a tracking event before the dialog is dismissed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.controller.BaseController;
import app.controller.MainController;
import app.broadcast.LocalBroadcast;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.screen.HostDetailsActivity;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class ClearCredentialsDialog extends KeyDismissDialogFragment implements DialogInterface.OnClickListener
{
    /**
     * Logger under the tag set in the static block; onClick uses it only to log that the activity
     * could not be refreshed.
     */
    private static FileLogger.TagLogger LOG;
    
    static {
        ClearCredentialsDialog.LOG =  FileLogger.createTagLogger("DialogClearHostCredentials");
    }
    
    public static ClearCredentialsDialog newInstance(final Host host, final String parentTag) {
        final ClearCredentialsDialog clearCredentialsDialog = new ClearCredentialsDialog();
        final Bundle bundle = new Bundle();
        // setHost writes through getArguments(), so it runs after setArguments has been given the bundle.
        clearCredentialsDialog.setArguments(bundle);
        clearCredentialsDialog.setHost(host);
        // The parent tag goes into the same bundle after it was attached; the fragment keeps a
        // reference to that Bundle, so it still sees this entry.
        bundle.putString("parentFragmentTag", parentTag);
        return clearCredentialsDialog;
    }
    
    /**
     * Stores the host under the HOST key that onClick reads back; arguments must already be set,
     * or getArguments() returns null.
     */
    public void setHost(final Host host) {
        this.getArguments().putSerializable("HOST", host);
    }
    
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // If the controller is not ready when onAttach runs, an app restart is requested.
        if (!MainController.getInstance().isReady()) {
            AppRestartManager.requestRestart(this);
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Negative goes straight to
     * dismiss, positive clears the credentials first, and any other value returns without calling dismiss.
     */
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        if (which != -2) {
            if (which != -1) {
                return;
            }
            // With no arguments nothing is cleared or broadcast, but the dialog is still dismissed
            // below.
            final Bundle args = this.getArguments();
            if (args != null) {
                final BaseController instance = MainController.getInstance();
                // The credential keys are removed while selectedhost temporarily holds this
                // dialog's host id; the previous selection is saved here and written back
                // afterwards, so the app's selected host ends up unchanged.
                final String previousHost = (String)instance.getPreference("selectedhost");
                instance.setPreference("selectedhost", ((Host)args.getSerializable("HOST")).hostId);
                instance.removePreference("hostloginname");
                instance.removePreference("hostloginpassword");
                instance.removePreference("hostlogincryptedcred");
                instance.removePreference("hostlogindomain");
                instance.setPreference("selectedhost", previousHost);
                try {
                    // Only a HostDetailsActivity is refreshed; any other activity, or an exception
                    // while refreshing, is just logged, and the broadcast below still goes out.
                    if (this.getActivity() != null && this.getActivity() instanceof HostDetailsActivity) {
                        ((HostDetailsActivity)this.getActivity()).refreshHostDetails();
                    }
                    else {
                        ClearCredentialsDialog.LOG.error("HostDetailsActivity not found!", FileLogger.ZONE_W + FileLogger.ZONE_K);
                    }
                }
                catch (Exception ex) {
                    ClearCredentialsDialog.LOG.error("HostDetailsActivity cannot be updated.", FileLogger.ZONE_W + FileLogger.ZONE_K);
                }
                // Tracking event sent through the local broadcaster; the value extra is the string
                // "true".
                final Intent intent = new Intent("lmi_track_action_aaaa");
                intent.putExtra("name", "trk_msg_host_details_close");
                intent.putExtra("label", LMITrackHelper.PROP_COMPUTER_PROPS_CRED_CLEAR);
                intent.putExtra("value", "" + true);
                LocalBroadcast.getInstance(this.getActivity()).sendBroadcast(intent);
            }
        }
        this.dismiss();
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        // Both buttons use this fragment as their listener, so every press arrives in onClick; all
        // texts come from the localization handler.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.LMIAlertDialogTheme);
        final View inflate = this.getActivity().getLayoutInflater().inflate(R.layout.dlg_clear_host_crendentials, null);
        ((TextView)inflate.findViewById(R.id.textMessage)).setText(MainController.getInstance().getLocalizationHandler().getMessage(395));
        builder.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(552));
        builder.setPositiveButton(MainController.getInstance().getLocalizationHandler().getMessage(575), this);
        builder.setNegativeButton(MainController.getInstance().getLocalizationHandler().getMessage(328), this);
        builder.setView(inflate);
        return builder.create();
    }
}

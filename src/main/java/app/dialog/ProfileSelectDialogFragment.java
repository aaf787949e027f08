/*
 * Lets the user pick one profile from a name-sorted list, with the current profile marked and a
 * neutral and a negative button. newInstance packs the list and the current id into the arguments,
 * onCreate reads them back, and onCreateDialog builds the single-choice list from
 * getProfilesNameSorted. Tapping an item saves its id as SelectedProfile in AppSettings,
 * broadcasts it, and closes the dialog, while the neutral button hands over to MainFlows. If the
 * main controller is not ready on attach, an app restart is requested.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import app.controller.MainController;
import app.controller.MainFlows;
import app.prefs.AppSettings;

import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.List;

public class ProfileSelectDialogFragment extends KeyDismissDialogFragment
        implements DialogInterface.OnClickListener {

    private static FileLogger.TagLogger log =
            FileLogger.createTagLogger("DialogFragmentProfileSelect");

    private long currentProfileId;
    /**
     * -1 until an item is tapped; an entry whose id is -1 is never saved or broadcast.
     */
    private long selectedProfileId = -1;
    private ProfileList profiles;

    /**
     * The list and current id travel in the argument Bundle under "profileList" and
     * "currentProfileID", which onCreate reads back.
     */
    public static ProfileSelectDialogFragment newInstance(ProfileList profiles, long currentProfileId) {
        ProfileSelectDialogFragment instance = new ProfileSelectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("profileList", profiles);
        args.putLong("currentProfileID", currentProfileId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!MainController.getInstance().isReady()) {
            AppRestartManager.requestRestart(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, profiles stays null and currentProfileId stays 0.
        if (args != null) {
            profiles = args.getParcelable("profileList");
            currentProfileId = args.getLong("currentProfileID");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item taps arrive with which set to the row index, 0 or more; button presses arrive with
        // the negative BUTTON_* constants.
        switch (which) {
            // The negative button leaves the switch and reaches the final dismiss.
            case DialogInterface.BUTTON_NEGATIVE: {
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL: {
                dialog.dismiss();
                MainFlows.Companion.onProfileSelectNeutral();
                return;
            }
            // No positive button is set on the builder, so this branch returns without any action.
            case DialogInterface.BUTTON_POSITIVE:
                return;
            default: {
                // Indices outside the list are ignored. The list is sorted the same way as in
                // onCreateDialog, so an index maps to the entry whose name was shown in that row.
                // Example: profiles named B and A are shown as A, B, and tapping index 1 picks B.
                if ((which < 0) || (which >= profiles.size())) {
                    return;
                }
                // an item was clicked, gather the selected profile id
                List<ProfileList.ProfileEntry> pairs = profiles.getProfilesNameSorted();
                selectedProfileId = pairs.get(which).getId();
                if (selectedProfileId == -1) {
                    return;
                }
                AppSettings.getInstance().putLong("SelectedProfile", selectedProfileId); // save settings

                // send info back to the main screen
                Intent intent = new Intent();
                intent.setAction("DialogFragmentProfileSelect.PROFILE_SELECTED");
                intent.putExtra("profileID", selectedProfileId);
                MainController.getInstance().getAppCompatActivity().sendBroadcast(intent);
            }
        }
        // Reached after an item selection or the negative button.
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (MainController.getInstance() != null) {
            MainController.getInstance().runLocalization2();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LMIAlertDialogTheme);
        builder.setTitle(MainController.getInstance().getLocalizationHandler()
                .getMessage(234));

        List<ProfileList.ProfileEntry> pairs = profiles.getProfilesNameSorted();
        String[] namelist = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            namelist[i] = pairs.get(i).name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.row_profile_selector, R.id.profile_text, namelist);

        // mark the current profile as selected (checked)
        int checkedItem = 0;
        // The checked row is the current profile's index, or the first row when no entry has that
        // id. Example: if the current id matches the third sorted entry, row 2 is checked.
        for (int i = 0; i < pairs.size(); i++) {
            if (pairs.get(i).getId() == currentProfileId) {
                checkedItem = i;
                break;
            }
        }

        // Item taps go to onClick with the row index, together with the two buttons below.
        builder.setSingleChoiceItems(adapter, checkedItem, this);
        builder.setNeutralButton(MainController.getInstance().getRawMessage(14),
                this);
        builder.setNegativeButton(MainController.getInstance().getRawMessage(184),
                this);
        return builder.create();
    }
}

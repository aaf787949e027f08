/*
 * Builds a preference screen from an XML resource and fills its titles, summaries, visibility and
 * switch states from the shared MainController's stored preferences and localized messages. Clicks
 * and value changes come in through onPreferenceTreeClick and onPreferenceChange. They write
 * values back to the controller, open dialogs or activities, and record each touched key in
 * changedKeys. The updating flag pairs a refresh step (isValidRsaId, run on resume after
 * clearInput) with a closing step (isValidPasscode, run on pause), so the tracking event with
 * settings and changed keys is sent at most once per refresh. Rapid taps on the version row switch
 * debug and verbose file logging.
 */
package app.debugconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.controller.BaseController;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.dialog.RcHintsDialog;
import app.dialog.RsaInputValidator;
import app.dialog.TitledItem;
import app.errors.AppInfo;
import app.errors.DeviceInfo;
import app.bga.FeedbackUtil;
import app.messages.LocalizationHelper;

import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.screen.FragmentHolderActivity;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.ui.screen.UnlockActivity;
import com.mivilin.ignition.android.util.BiometricHelper;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import java.util.HashSet;

public class MainSettingsFragment extends PreferenceFragmentCompat
        implements RsaInputValidator, Preference.OnPreferenceChangeListener, TitledItem {

    /**
     * Static, so it is shared by every instance. It holds the last dialog this screen created so
     * that onDestroyView can cancel it and drop the reference.
     */
    private static AlertDialog activeDialog;

    private AppCompatActivity activity;
    /**
     * Number of version-row taps in the current run. A run restarts when more than 2000 ms pass
     * between taps.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;
    /**
     * Time debug logging was switched on by the tap gesture, or 0. It opens a 10-second window in
     * which one more run of taps enables verbose logging.
     */
    private long lastDebugToastTime = 0;
    /**
     * Preference keys touched since onCreate. trackSettingsClosed reads them to set its "changed"
     * flags.
     */
    private HashSet<String> changedKeys = new HashSet();
    /**
     * True between a refresh by isValidRsaId and the closing step in isValidPasscode. It prevents
     * a second refresh or a duplicate tracking event.
     */
    private boolean updating = false;
    /**
     * Set by clearInput and consumed by the next onResume, which then runs the refresh.
     */
    private boolean needsResumeRefresh = false;

    /**
     * Only builds the dialog; the caller must show it. The positive button calls saveSettings. The
     * negative button has no listener, so it only dismisses. The method is static so it needs no
     * fragment instance, only a Context for the builder.
     */
    public static AlertDialog createClearHostLoginsDialog(Context context) {
        LocalizationHelper localizationHandler = MainController.getInstance().getLocalizationHandler();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.LMIAlertDialogTheme)
            .setMessage(localizationHandler.getMessage(313))
                .setPositiveButton(localizationHandler.getMessage(559), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainController.getInstance().saveSettings();
                    }
                });
        alertBuilder.setNegativeButton(localizationHandler.getMessage(184), null);
        return alertBuilder.create();
    }

    /**
     * Re-applies text, visibility and checked state to every row. If the localizer is not
     * available yet, it returns before touching anything, so the rows keep their XML defaults.
     * Each key looked up here must exist in the screen resource, because the results are used
     * without null checks.
     */
    private void refreshPreferences() {
        LocalizationHelper localizer = MainController.getInstance().getLocalizationHandler();
        if (localizer == null) {
            return;
        }
        SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
        // Online means the controller is ready, a connection controller exists and its server URL
        // is initialised. Any one missing counts as offline.
        final boolean isOnline = MainController.getInstance().isReady() && connection != null && connection.isServerUrlInited();

        // Credentials
        Preference pref = findPreference("KEY_PREFCATEGORY_CREDENTIALS");
        pref.setTitle(getString(R.string.settings_group_credentials));
        pref = findPreference("KEY_PREF_DEL_HOST_LOGINS");
        pref.setTitle(getString(R.string.settings_clear_comp_credentials));
        pref.setSummary(getString(R.string.settings_clear_comp_credentials_summary));
        pref = findPreference("KEY_PREF_DEL_LMI_LOGIN");
        // The resource text carries a default brand token, which is replaced with the custom brand
        // string. The send-feedback title gets the same treatment.
        pref.setTitle(getString(R.string.settings_clear_account_credentials).replace(getString(R.string.default_brand_string_to_replace), getString(R.string.custom_brand_string)));
        pref.setSummary(getString(R.string.settings_clear_account_credentials_summary).replace(getString(R.string.default_brand_string_to_replace), getString(R.string.custom_brand_string)));

        // View
        // First, the category itself
        pref = findPreference("KEY_PREFCATEGORY_VIEW");
        // The View category is hidden only when the app is neither online nor in offline mode. For
        // example, offline mode with no connection still shows it, with message 222 as the title
        // and the show-offline switch hidden.
        if (!isOnline && !AppInfo.isOfflineMode()) {
            pref.setVisible(false);
        } else {
            pref.setVisible(true);
            final boolean offline = AppInfo.isOfflineMode();
            pref.setTitle(offline ? localizer.getMessage(222) : getString(R.string.settings_group_view));
            // Show offline
            pref = findPreference("KEY_PREF_SHOWOFFLINE_CHECKBOX");
            if (!offline) {
                pref.setVisible(true);
                pref.setTitle(localizer.getMessage(476));
                // A missing stored value is treated as true, so the switch defaults to on.
                Boolean showOffline = (Boolean) MainController.getInstance().getPreference("shouldShowOfflineComputer");
                ((SwitchPreference) pref).setChecked(showOffline == null ? true : showOffline);
            } else {
                pref.setVisible(false);
            }
            // Save and view
            pref = findPreference("KEY_PREF_SAVE_AND_VIEW");
            pref.setTitle(localizer.getMessage(550));
            pref.setOnPreferenceChangeListener(this);
            if (pref instanceof ListPreference) {
                ListPreference saveView = (ListPreference) pref;
                // Entries and values pair by position: the first label goes with "ASK" and the
                // second with "NEVER". The summary below uses the same two messages, chosen by the
                // stored remember flag.
                saveView.setEntries(new String[]{localizer.getMessage(72), localizer.getMessage(181)});
                saveView.setEntryValues(new String[]{"ASK", "NEVER"});
                saveView.setDialogTitle(localizer.getMessage(115));
                saveView.setNegativeButtonText(localizer.getMessage(184));
            }
            final boolean remember = (boolean) MainController.getInstance().getPreferenceOr("SaveAndViewRemember", false);
            pref.setSummary(remember ? localizer.getMessage(181) : localizer.getMessage(72));

            String showFilesHiddenText;
            // Show hidden files
            pref = findPreference("KEY_PREF_SHOWHIDDENFILES_CHECKBOX");
            // Both file switches are shown only when file viewing is not restricted. Each title
            // comes from the file manager controller's text table. If that lookup throws for any
            // reason, the title falls back to a localized message.
            if (!DeviceInfo.isFileViewRestricted()) {
                Boolean showHidden = (Boolean) MainController.getInstance().getPreferenceOr("shouldShowHiddenFiles", true);
                ((SwitchPreference) pref).setChecked(showHidden == null ? true : showHidden);
                try {
                    showFilesHiddenText = MainController.getInstance().getIgnitionLibrary().getFMController().getErrorText(240);
                } catch (Exception e) {
                    showFilesHiddenText = localizer.getMessage(403);
                }
                pref.setTitle(showFilesHiddenText);
                pref.setOnPreferenceChangeListener(this);
            } else {
                pref.setVisible(false);
            }

            // Show system files
            pref = findPreference("KEY_PREF_SHOWSYSTEMFILES_CHECKBOX");
            if (!DeviceInfo.isFileViewRestricted()) {
                Boolean showHidden = (Boolean) MainController.getInstance().getPreferenceOr("shouldShowSystemFiles", true);
                ((SwitchPreference) pref).setChecked(showHidden == null ? true : showHidden);
                try {
                    showFilesHiddenText = MainController.getInstance().getIgnitionLibrary().getFMController().getErrorText(21);
                } catch (Exception e) {
                    showFilesHiddenText = localizer.getMessage(379);
                }
                pref.setTitle(showFilesHiddenText);
                pref.setOnPreferenceChangeListener(this);
            } else {
                pref.setVisible(false);
            }
        }

        // Security
        pref = findPreference("KEY_PREFCATEGORY_SECURITY");
        // Unlike the View category, Security depends only on being online, so offline mode without
        // a connection hides it.
        if (!isOnline) {
            pref.setVisible(false);
        } else {
            pref.setVisible(true);
            pref.setTitle(getString(R.string.settings_group_security));

            pref = findPreference("KEY_PREF_APP_LOCK_CHECKBOX");
            // The app-lock row needs biometric hardware and non-offline mode. Its checked state is
            // set in onStart, not here.
            if (AppInfo.isOfflineMode() || !BiometricHelper.isHardwareSupported(requireContext())) {
                pref.setVisible(false);
            } else {
                pref.setVisible(true);
                pref.setTitle(localizer.getMessage(504));
                pref.setSummary(getString(R.string.settings_biometrics_summary));
            }

            pref = findPreference("KEY_PREF_RECENT_ACTIONS_SHORTCUTS");
            if (AppInfo.isOfflineMode()) {
                pref.setVisible(false);
            } else {
                pref.setVisible(true);
                pref.setTitle(localizer.getMessage(495));
                pref.setSummary(localizer.getMessage(582));
                // The stored value is cast straight to a primitive, so it must be present. Here no
                // default is applied as it is for the other switches.
                boolean showHidden = (boolean) MainController.getInstance().getPreference("shortcutsEnabled");
                ((SwitchPreference) pref).setChecked(showHidden == true);
            }

            pref = findPreference("KEY_PREF_SHOW_PRIVACY_HINT_CHECKBOX");
            pref.setTitle(localizer.getMessage(568));
            pref.setSummary(getString(R.string.settings_privacy_summary));
            if (pref instanceof SwitchPreference) {
                Boolean showPrivacyHint = (Boolean) MainController.getInstance().getPreference("isShowPrivacyHint");
                ((SwitchPreference) pref).setChecked(showPrivacyHint == null ? true : showPrivacyHint);
            }
        }
        // Feedback
        pref = findPreference("KEY_PREFCATEGORY_FEEDBACK");
        pref.setTitle(getString(R.string.settings_group_feedback));

        pref = findPreference("KEY_PREF_SEND_FEEDBACK");
        // The title follows the logging flags. With neither debug nor verbose logging on it uses
        // the branded default; otherwise it uses message 193, as registerVersionTap sets it.
        if (!FileLogger.debugEnabled && !FileLogger.verboseLogsEnabled)
            pref.setTitle(getString(R.string.settings_send_feedback).replace(getString(R.string.default_brand_string_to_replace), getString(R.string.custom_brand_string)));
        else
            pref.setTitle(localizer.getMessage(193));
        pref.setSummary(getString(R.string.settings_send_feedback_summary));

        pref = findPreference("KEY_PREF_PLAY_REVIEW");
        // The rating row also needs the controller to be ready, not just non-offline mode.
        if (AppInfo.isOfflineMode() || !MainController.getInstance().isReady()) {
            pref.setVisible(false);
        } else {
            pref.setVisible(true);
            pref.setTitle(localizer.getMessage(545));
            pref.setSummary(getString(R.string.settings_rate_summary));
        }

        // Help
        pref = findPreference("KEY_PREFCATEGORY_HELP");
        pref.setTitle(getString(R.string.settings_group_help));

        pref = findPreference("KEY_PREF_FTUF");
        pref.setVisible(true);
        pref.setTitle(localizer.getMessage(583));
        pref.setSummary(localizer.getMessage(310));

        pref = findPreference("KEY_PREF_SMA");
        // In online mode only the text is set; visibility is left as the resource or an earlier
        // call left it.
        if (AppInfo.isOfflineMode()) {
            pref.setVisible(false);
        } else {
            pref.setTitle(getString(R.string.settings_look_around));
            pref.setSummary(getString(R.string.settings_look_around_summary));
        }

        pref = findPreference("KEY_PREF_RCHINTS");
        pref.setTitle(getString(R.string.settings_rchints));
        pref.setSummary(getString(R.string.settings_rchints_summary));

        pref = findPreference("KEY_PREF_PP");
        pref.setTitle(localizer.getMessage(453));
        pref.setSummary(getString(R.string.settings_privacy_summary));

        pref = findPreference("KEY_PREF_VERSION");
        pref.setTitle(localizer.getMessage(3));
        pref.setSummary(MainController.getInstance().getVersion());
    }

    /**
     * Sends one close event. The debug-logs flag is always included. The five current setting
     * values are added only when a non-empty account email is stored. A "changed" flag is then
     * added for each of five preference keys present in changedKeys.
     */
    public static void trackSettingsClosed(HashSet<String> changedKeys) {
        BaseController controller = MainController.getInstance();
        LMITrackHelper.TrackEvent event = LMITrackHelper
                .createNewTrackEvent(LMITrackHelper.EVENT_CLOSE_BASE_SETTINGS)
                .setBoolean(LMITrackHelper.PROP_SETTINGS_ENABLE_DEBUG_LOGS, FileLogger.debugEnabled);

        String email = (String) controller.getPreference("AccountEmail");

        if (email != null && email.length() > 0) {
            event.setBoolean(LMITrackHelper.PROP_SETTINGS_SAVE_VIEWED_FILE, (Boolean) controller.getPreference("SaveAndViewRemember"))
                    .setBoolean(LMITrackHelper.PROP_SETTINGS_SHOW_ALERT, (Boolean) controller.getPreference("ShowAlertsPage"))
                    .setBoolean(LMITrackHelper.PROP_SETTINGS_SHOW_PRIVACY_HINT, (Boolean) controller.getPreference("isShowPrivacyHint"))
                    .setBoolean(LMITrackHelper.PROP_SETTINGS_SHOW_OFFLINE, (Boolean) controller.getPreference("shouldShowOfflineComputer"))
                    .setBoolean(LMITrackHelper.PROP_SETTINGS_APP_LOCK, (Boolean) controller.getPreference("appLock"));
        }
        if (changedKeys.contains("KEY_PREF_SHOW_PRIVACY_HINT_CHECKBOX")) {
            event.setBoolean(LMITrackHelper.PROP_SETTINGS_SHOW_PRIVACY_HINT_CHANGED, true);
        }
        if (changedKeys.contains("KEY_PREF_SAVE_AND_VIEW")) {
            event.setBoolean(LMITrackHelper.PROP_SETTINGS_SAVE_VIEWED_FILE_CHANGED, true);
        }
        if (changedKeys.contains("KEY_PREF_SHOWOFFLINE_CHECKBOX")) {
            event.setBoolean(LMITrackHelper.PROP_SETTINGS_SHOW_OFFLINE_CHANGED, true);
        }
        if (changedKeys.contains("KEY_PREF_APP_LOCK_CHECKBOX")) {
            event.setBoolean(LMITrackHelper.PROP_SETTINGS_APP_LOCK_CHANGED, true);
        }
        if (changedKeys.contains("KEY_PREF_SEND_FEEDBACK")) {
            event.setBoolean(LMITrackHelper.PROP_SETTINGS_FEEDBACK_USED, true);
        }
        changedKeys.contains("KEY_PREF_PLAY_REVIEW");
        changedKeys.contains("KEY_PREF_SHOWHIDDENFILES_CHECKBOX");
        changedKeys.contains("KEY_PREF_SHOWSYSTEMFILES_CHECKBOX");

        event.send();
    }

    /**
     * Remove reserved icon space from the group and all its children
     *
     * @param group Preference group to handle
     */
    private void disableIconSpace(PreferenceGroup group) {
        if (group != null) {
            group.setIconSpaceReserved(false);
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                if (group.getPreference(i) instanceof PreferenceGroup) {
                    disableIconSpace((PreferenceGroup) group.getPreference(i));
                } else {
                    group.getPreference(i).setIconSpaceReserved(false);
                }
            }
        }
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, or this cast throws. The field is later used as
        // the context for toasts and dialogs.
        activity = (AppCompatActivity) context;
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait unless the controller reports full-screen mode.
        // activity is already set because onAttach runs before onCreate.
        if (!MainController.getInstance().isFullScreen())
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Tracking of changed keys starts fresh for each created fragment.
        changedKeys.clear();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a dialog from outliving the view. Nulling the static field stops
        // it from being cancelled again by another instance.
        if (activeDialog != null) {
            activeDialog.cancel();
            activeDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // The key is recorded before dispatch, so it is kept even when the method returns false.
        // Only the three rows given this listener in refreshPreferences reach here. Returning true
        // lets the preference accept the new value.
        changedKeys.add(pref.getKey());
        if (pref.getKey().equals("KEY_PREF_SAVE_AND_VIEW")) {
            // "ASK" stores remember as false. Any other value, which can only be "NEVER", stores
            // true. onStart applies the reverse mapping.
            if (((String) newValue).equals("ASK")) {
                MainController.getInstance().setPreference("SaveAndViewRemember", false);
                pref.setSummary(MainController.getInstance().getMessage(72));
            } else {
                MainController.getInstance().setPreference("SaveAndViewRemember", true);
                pref.setSummary(MainController.getInstance().getMessage(181));
            }
            return true;
        } else if (pref.getKey().equals("KEY_PREF_SHOWHIDDENFILES_CHECKBOX")) {
            // equals(true) compares against a boxed true, so any non-Boolean value stores false.
            MainController.getInstance().setPreference("shouldShowHiddenFiles", newValue.equals(true));
            return true;
        } else if (pref.getKey().equals("KEY_PREF_SHOWSYSTEMFILES_CHECKBOX")) {
            MainController.getInstance().setPreference("shouldShowSystemFiles", newValue.equals(true));
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // Closing the settings session sends the tracking event, but only if a refresh opened it.
        // The argument is not used.
        if (isUpdating()) isValidPasscode("onPause()");
        super.onPause();
    }

    @Override
    public void clearInput() {
        // Defers the refresh to the next onResume instead of running it now.
        needsResumeRefresh = true;
    }

    @Override
    public String getTitle() {
        return getString(R.string.main_nav_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset before the refresh, so one clearInput causes at most one refresh.
        if (needsResumeRefresh) {
            needsResumeRefresh = false;
            isValidRsaId("onResume()");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list value is rebuilt from the stored flag each time the fragment starts: true gives
        // "NEVER" and false gives "ASK".
        final Preference pref = findPreference("KEY_PREF_SAVE_AND_VIEW");
        if (pref instanceof ListPreference) {
            final boolean remember = (boolean) MainController.getInstance().getPreferenceOr("SaveAndViewRemember", false);
            String newValue = remember ? "NEVER" : "ASK";
            ((ListPreference) pref).setValue(newValue);
        }
        // The app-lock switch is read from "appLock" with a default of false. Doing this on each
        // start reflects a value stored while another activity, such as the unlock screen, was in
        // front.
        Preference pref1 = findPreference("KEY_PREF_APP_LOCK_CHECKBOX");
        if (pref1 != null) {
            if (pref1 instanceof SwitchPreference) {
                boolean newval = (boolean) MainController.getInstance().getPreferenceOr("appLock", Boolean.FALSE);
                ((SwitchPreference) pref1).setChecked(newval);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean isValidRsaId(String id) {
        // The argument is not used. When no refresh is open, it sets updating, refreshes the rows
        // and updates the action bar with this fragment's title and subtitle. It returns true only
        // when it did so.
        if (!isUpdating()) {
            setUpdating(true);
            refreshPreferences();
            FragmentHolderActivity.updateActionBar(getActivity(), this);
            return true;
        }
        return false;
    }

    /**
     * Taps in one run needed to trigger a logging change. The delay below is the window, in
     * milliseconds, after enabling debug logging.
     */
    private static final int GOOGLE_PLAY_TAP_THRESHOLD = 4;
    private static final int GOOGLE_PLAY_TAP_DELAY = 10000;

    /**
     * A tap continues the run if it comes within 2000 ms of the last one and the count is under
     * the threshold; otherwise the count restarts at 1. On reaching 4, the count is bumped to 5,
     * so the next tap restarts the run. Example: taps at 0, 500, 1000 and 1500 ms enable debug
     * logging and stamp 1500. Taps at 3000 to 4500 ms form a new run, and 1500 > 4500 − 10000, so
     * verbose logging is enabled. It returns true only when a run completes.
     */
    public boolean registerVersionTap() {
        long currTime = System.currentTimeMillis();
        if (lastTapTime >= currTime - 2000 && tapCount < GOOGLE_PLAY_TAP_THRESHOLD) {
            tapCount++;
        } else {
            tapCount = 1;
        }
        lastTapTime = currTime;
        if (tapCount >= GOOGLE_PLAY_TAP_THRESHOLD) {
            // The first branch needs debug logging to have been enabled by a run less than 10
            // seconds ago, with verbose logging still off. lastDebugToastTime starts at 0, so on a
            // real clock this cannot match before the first enabling run.
            if (lastDebugToastTime > currTime - GOOGLE_PLAY_TAP_DELAY &&
                    !FileLogger.isVerboseLogging()) {
                FileLogger.setVerboseLogging(true);
                Toast.makeText(activity, MainController.getInstance().getLocalizationHandler().getMessage(305),
                        Toast.LENGTH_SHORT).show();
                lastDebugToastTime = 0;

            } else if (!FileLogger.isDebugEnabled()) {
                FileLogger.setDebugLogging(true);
                FileLogger.setConsoleEnabled(false);
                findPreference("KEY_PREF_SEND_FEEDBACK").setTitle(MainController.getInstance().getLocalizationHandler().getMessage(193));
                Toast.makeText(activity, MainController.getInstance().getLocalizationHandler().getMessage(294),
                        Toast.LENGTH_SHORT).show();
                lastDebugToastTime = currTime;
            } else {
                // Reached when debug logging is already on and the verbose window does not apply.
                // Only verbose logging is switched off here, and the branded feedback title is
                // restored.
                FileLogger.setVerboseLogging(false);
                findPreference("KEY_PREF_SEND_FEEDBACK").setTitle(getString(R.string.settings_send_feedback)
                        .replace(getString(R.string.default_brand_string_to_replace),
                                getString(R.string.custom_brand_string)));
                Toast.makeText(activity, MainController.getInstance().getLocalizationHandler().getMessage(291),
                        Toast.LENGTH_SHORT).show();
                lastDebugToastTime = 0;
            }
            tapCount++;
            return true;
        }
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String pref_key) {
        // The rows must be loaded before refreshPreferences looks them up by key. Icon space is
        // cleared first, across the whole tree.
        setPreferencesFromResource(R.xml.screen_main_settings, pref_key);
        disableIconSpace(getPreferenceScreen());
        refreshPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        final LocalizationHelper localizer = MainController.getInstance().getLocalizationHandler();
        // Every clickable row needs a key, since it is compared without a null check. For switch
        // rows, the library toggles the switch before this callback, so isChecked already holds
        // the new state.
        final String key = preference.getKey();
        if (key.equals("KEY_PREF_SMA")) {
            MainFlows.Companion.showLookAround(getActivity(), null);
            return true;
        } else if (key.equals("KEY_PREF_FTUF")) {
            // Kept in activeDialog so onDestroyView can cancel it.
            activeDialog = MainActivityImpl.createFirstTimeUserDialog(requireContext());
            return true;

        } else if (key.equals("KEY_PREF_PP")) {
            // A failure to open the policy URL, such as no app able to view it, is swallowed. The
            // click still counts as handled.
            try {
                Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
                requireContext().startActivity(policy);
            } catch (Exception e) {
                // Do nothing
            }
            return true;
        } else if (key.equals("KEY_PREF_DEL_LMI_LOGIN")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.LMIAlertDialogTheme)
                    .setMessage(localizer.getMessage(209))
                    .setPositiveButton(localizer.getMessage(559), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainController.getInstance().clearSiteLogin();
                        }
                    });
            builder.setNegativeButton(localizer.getMessage(184), null);
            activeDialog = builder.create();
            activeDialog.show();

            return true;
        } else if (key.equals("KEY_PREF_DEL_HOST_LOGINS")) {
            activeDialog = createClearHostLoginsDialog(activity);
            activeDialog.show();
            return true;
        } else if (key.equals("KEY_PREF_VERSION")) {
            // When a tap run completes, the key "DebugLogEnabled" is recorded and storage
            // permission is requested from the main activity if it is missing. The permission
            // request is skipped when no main activity is available.
            if (registerVersionTap()) {
                changedKeys.add("DebugLogEnabled");
                MainActivityProxy mainActivity = MainController.getInstance().getMainActivity();
                if (mainActivity != null) {
                    if (!mainActivity.hasStoragePermission(false)) {
                        mainActivity.requestStoragePermission();
                    }
                }
            }
            return true;
        } else if (key.equals("KEY_PREF_SEND_FEEDBACK")) {
            FeedbackUtil.sendFeedback();
            changedKeys.add("KEY_PREF_SEND_FEEDBACK");
            return true;
        } else if (key.equals("KEY_PREF_PLAY_REVIEW")) {
            FeedbackUtil.openRatingPage(getActivity());
            return true;
        } else if (key.equals("KEY_PREF_SHOW_PRIVACY_HINT_CHECKBOX")) {
            changedKeys.add(key);
            // The switch has already toggled, so isChecked is the value to store.
            MainController.getInstance().setPreference("isShowPrivacyHint", ((SwitchPreference) preference).isChecked());
            return true;
        } else if (key.equals("KEY_PREF_SHOWOFFLINE_CHECKBOX")) {
            changedKeys.add(key);
            MainController.getInstance().setPreference("shouldShowOfflineComputer", ((SwitchPreference) preference).isChecked());
            return true;
        } else if (key.equals("KEY_PREF_APP_LOCK_CHECKBOX")) {
            // Rows that are not switches fall through to return true without any action.
            if (preference instanceof SwitchPreference) {
                changedKeys.add(key);

                SwitchPreference prefSwitch = (SwitchPreference) preference;
                final boolean lockButtonState = prefSwitch.isChecked();

                // Turning the lock on needs the USE_BIOMETRIC permission and ready biometrics. If
                // either is missing, the switch is reverted and false is returned.
                if (lockButtonState == true) {
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.USE_BIOMETRIC) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.USE_BIOMETRIC},
                                UnlockActivity.BIOMETRIC_PERMISSION_REQUEST_CODE);
                        prefSwitch.setChecked(false);
                        return false;
                    } else if (!BiometricHelper.isBiometricReady(requireContext())) {
                        // Message ids are chosen by API level: Android 10 (Q) or later uses 420
                        // and 315, earlier versions use 6 and 352.
                        int titleId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 420 : 6;
                        int msgid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 315 : 352;
                        AlertDialog.Builder ad = new AlertDialog.Builder(requireContext(), R.style.LMIAlertDialogTheme)
                                .setTitle(localizer.getMessage(titleId))
                                .setMessage(localizer.getMessage(msgid))
                                .setNegativeButton(android.R.string.ok, null);
                        ad.create().show();

                        prefSwitch.setChecked(false);
                        return false;
                    }
                }
                // Both turning on and turning off go through a confirmation in the unlock
                // activity, which receives the requested state. The switch is not reverted here,
                // but onStart re-reads "appLock" when this screen returns.
                Intent authUnlockIntent;
                authUnlockIntent = new Intent(requireContext(), UnlockActivity.class);
                authUnlockIntent.putExtra(UnlockActivity.EXTRA_BIOMETRICS, true);
                authUnlockIntent.putExtra(UnlockActivity.EXTRA_JUST_FOR_CONFIRMATION, true);
                authUnlockIntent.putExtra(UnlockActivity.EXTRA_CONFIRMATION_TARGET_VALUE, lockButtonState);
                requireContext().startActivity(authUnlockIntent);
                return false;
            }
            return true;
        } else if (key.equals("KEY_PREF_RECENT_ACTIONS_SHORTCUTS")) {
            BaseController controller = MainController.getInstance();
            SwitchPreference prefswitch = (SwitchPreference) preference;
            controller.setPreference("shortcutsEnabled", prefswitch.isChecked());
            // Turning shortcuts off also clears the existing shortcuts.
            if (prefswitch.isChecked() == false) {
                MainController.getInstance().clearShortcuts();
            }
            return true;
        } else if (key.equals("KEY_PREF_RCHINTS")) {
            DialogFragment dlgRC = RcHintsDialog.Companion.getInstance();

            FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
            // The dialog is shown only when the controller has a current fragment manager;
            // otherwise the click is still reported as handled.
            if (fm != null) {
                dlgRC.show(fm, "dlgRCHints");
            }
            return true;
        }
        return false;
    }

    /**
     * Disables item and layout animations of the list
     */
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView rv = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        rv.setItemAnimator(null);
        rv.setLayoutAnimation(null);
        return rv;
    }

    @Override
    public boolean isValidPasscode(String text) {
        // The argument is not used. The flag is cleared before tracking, so a second pause without
        // a new refresh sends nothing.
        if (isUpdating()) {
            setUpdating(false);
            trackSettingsClosed(changedKeys);
            return true;
        }
        return false;
    }
}

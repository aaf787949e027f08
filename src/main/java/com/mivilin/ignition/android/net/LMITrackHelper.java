/*
 * Collects analytics properties in Android Bundles under the string keys declared here and
 * forwards them, as named events, to the native Tracking layer. A TrackEvent pairs an event name
 * with a Bundle. Callers fill it through its setters or the increase/decrease helpers, then call
 * send(). send() lazily runs initTrackingAndSetMandatoryValues, pushes each Boolean, Integer, Long
 * and String property to Tracking, posts the event and zeroes the bundle with reset(). A single
 * static summary event, csuEvent, gathers usage counts across a session:
 * getSingleClientUseSummaryProperties hands out its live bundle and stamps a start time, and
 * flushSingleClientUseSummary fills defaults, turns that stamp into elapsed seconds and sends it.
 */
package com.mivilin.ignition.android.net;

import android.os.Bundle;
import android.text.TextUtils;

import com.mivilin.ignition.android.nativeif.Tracking;
import com.mivilin.ignition.android.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Set;

import app.controller.MainController;
import app.device.DeviceProperties;
import app.dialog.HostListFragment;
import app.errors.AppInfo;

/**
 * Helper class to send tracking events to the native side.
 */
public class LMITrackHelper {
    public static final String KEY_VALUE = "value";
    public static final String KEY_NAME = "name";
    public static final String KEY_LABEL = "label";
    public static final String KEY_MESSAGE = "message";
    public static final String ACTION_TRACKING = "lmi_track_action_aaaa";
    public static final String ACTION_RC_TRACKING = "lmi_track_action_aaab";
    public static final String TRACKING_NAME_HOST_DETAIL = "trk_msg_host_details_close";
    public static final String TRACKING_NAME_ALERT_DETAILS_OPENED = "trk_msg_alert_det_opened";
    public static final String TRACKING_MSG_ALERT_DETAILS_ACK = "trk_msg_alert_det_ack";
    /**
     * Shared logger. Summary-send failures are logged in ZONE_T; initialization and send problems
     * are logged in ZONE_A.
     */
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("LMITrackHelper");

    /**
     * Set to true only after native setup has fully succeeded, and reset by forceReinit. It is
     * volatile so that TrackEvent.send() reads the value written inside the synchronized
     * initializer.
     */
    private static volatile boolean initialized = false;
    public static boolean hdWasUsedLastTime = false;
    public static long timeSpentInRcLastTime = 0L;

    /**
     * None of these names are final, so any class can reassign them. Whatever value a field holds
     * when send() runs is the exact event or property name passed to Tracking.
     */
    public static String EVENT_IDENTIFY = "identify";

    // Property keys and values
    public static String PROP_LOGIN_FAILED_REASON = "Reason";
    /**
     * Keys for the failed-login event; the reason and code go out as strings or integers,
     * depending on which setter the caller used.
     */
    public static String PROP_ERROR_CODE = "Error Code";
    public static String PROP_LOGIN_TYPE = "Login Type";
    public static String PROP_AUTO_LOGIN = "Auto Login";

    public static String EVENT_ACCOUNT_LOGIN_FAILED = "Failed Login";
    public static String EVENT_ACCOUNT_LOGOUT = "Logged Out";
    public static String PROP_EXPOSE_CLOUD_FM_TABS_COUNT = "Cloud Tab Count";
    public static String PROP_EXPOSE_HOST_FM_TABS_COUNT = "Host FM Tab Count";

    /**
     * Counters for the host-list event. They are meant to be bumped with increase(), which creates
     * a missing key with the value 1.
     */
    public static String EVENT_LEAVE_HOST_LIST = "Left Host List";
    public static String PROP_COMPUTER_REFRESHED_BY_SEARCH = "Refrehsed By Search Count";
    public static String PROP_COMPUTER_REFRESHED_BY_PULL = "Refreshed By Pull Count";
    public static String PROP_COMPUTER_REFRESHED_BY_BUTTON = "Refreshed By Button Count";
    public static String PROP_COMPUTER_USED_SEARCH = "Used Search";
    public static String PROP_COMPUTER_HAS_COLLAPSED_GROUP = "Has Collapsed Groups";

    /**
     * Most settings come as pairs: a key for the current value and a "Changed" key. When stored as
     * Booleans, send() turns them into Tracking.Yes or Tracking.No calls.
     */
    public static String EVENT_CLOSE_BASE_SETTINGS = "Closed Global Settings";
    public static String PROP_SETTINGS_SHOW_ALERT = "Show Alerts Tab";
    public static String PROP_SETTINGS_SHOW_ALERT_CHANGED = "Changed Show Alerts Tab";
    public static String PROP_SETTINGS_ENABLE_DEBUG_LOGS = "Enable Debug Logs";
    public static String PROP_SETTINGS_SAVE_VIEWED_FILE = "Save Viewed File";
    public static String PROP_SETTINGS_SAVE_VIEWED_FILE_CHANGED = "Changed Save Viewed File";
    public static String PROP_SETTINGS_SHOW_PRIVACY_HINT = "Show Privacy Hints";
    public static String PROP_SETTINGS_SHOW_PRIVACY_HINT_CHANGED = "Changed Show Privacy Hints";
    public static String PROP_SETTINGS_SHOW_OFFLINE = "Show Offline Hosts";
    public static String PROP_SETTINGS_SHOW_OFFLINE_CHANGED = "Changed Show Offline Hosts";
    public static String PROP_SETTINGS_APP_LOCK = "App Lock";
    public static String PROP_SETTINGS_APP_LOCK_CHANGED = "App Lock Changed";
    public static String PROP_SETTINGS_FEEDBACK_USED = "Used Send Feedback";

    /**
     * Keys sent when the host properties page closes; the host id is a plain property like the
     * flags beside it.
     */
    public static String EVENT_COMPUTER_PROPERTIES_CLOSED = "Left Host Properties Page";
    public static String PROP_COMPUTER_PROPS_HOST_ID = "Host Id";
    public static String PROP_COMPUTER_PROPS_HAS_NOTE = "Has Note";
    public static String PROP_COMPUTER_PROPS_SAVED_NOTE = "Saved Note";
    public static String PROP_COMPUTER_PROPS_COPIED_NOTE = "Copied Note";
    public static String PROP_COMPUTER_PROPS_CRED_CLEAR = "Cleared Credentials";
    public static String PROP_COMPUTER_PROPS_HOST_DELETED = "Deleted Host";

    /**
     * The VALUE_FM_TYPE_* strings are the values expected under PROP_FM_TYPE and are forwarded
     * with Tracking.SetString. The *_COUNT keys hold counters maintained with increase() and
     * decrease().
     */
    public static String EVENT_FM = "File Manager";
    public static String EVENT_LEAVE_FM = "Left FM Tab";
    public static String PROP_FM_TYPE = "FM Type";
    public static String PROP_FM_OPENED_FILE_COUNT = "Opened File Count";
    public static String PROP_FM_COPY_COUNT = "Copied File Count";
    public static String PROP_FM_MOVE_COUNT = "Moved File Count";
    public static String PROP_FM_DELETE_COUNT = "Deleted File Count";
    public static String PROP_FM_RENAME_COUNT = "Renamed File Count";
    public static String PROP_FM_UPDATE_COUNT = "Updated File Count";
    public static String PROP_FM_EMAIL_COUNT = "Emailed File Count";
    public static String PROP_FM_FOLDER_CREATE_COUNT = "Created Folder Count";
    public static String VALUE_FM_TYPE_LOCAL = "Local";
    public static String VALUE_FM_TYPE_CLOUD = "Cloud";
    public static String VALUE_FM_TYPE_REMOTE = "Remote";

    /**
     * Alert-screen counters; decrease() keeps a count from dropping below zero once it exists.
     */
    public static String EVENT_ALERTS_LEFT = "Left Alerts";
    public static String PROP_ALERTS_COUNT = "Alert Count";
    public static String PROP_ALERTS_OPENED_COUNT = "Opened Alert Count";
    public static String PROP_ALERTS_ACK_COUNT = "Acknowledged Alert Count";

    /**
     * Remote-control end event; the keys below describe the session settings and whether each one
     * was changed.
     */
    public static String EVENT_RC_END = "Remote Control";
    public static String PROP_LEAVE_RC_SETTINGS_CONT = "Left RC Settings Count";

    /**
     * These keys are camelCase instead of display text. send() passes every key through verbatim,
     * so the native side receives exactly these strings.
     */
    public static String PROP_SHOW_PRIVACY_HINTS = "showPrivacyHints";
    public static String PROP_SHOW_PRIVACY_HINTS_CHANGE = "showPrivacyHintsDidChange";
    public static String PROP_RC_KEYBOARD_USED = "keyboardUsed";
    public static String PROP_RC_SPECIAL_KEYBOARD_USED = "specialKeyboardUsed";
    public static String PROP_RC_ZOOM_SLIDER_OPENED = "Opened Zoom Slider";
    public static String PROP_RC_COLOR_QUALITY = "Color Quality";
    public static String PROP_RC_COLOR_QUALITY_CHANGE = "Changed Color Quality";
    public static String PROP_RC_NETWORK_SPEED = "Network Speed";
    public static String PROP_RC_NETWORK_SPEED_CHANGE = "Changed Network Speed";
    public static String PROP_RC_BLANK_SCREEN = "Blank Screen";
    public static String PROP_RC_BLANK_SCREEN_CHANGE = "Changed Blank Screen";
    public static String PROP_RC_BLANK_SCREEN_NOTIF = "Blank Screen Notify";
    public static String PROP_RC_BLANK_SCREEN_NOTIF_CHANGE = "Changed Blank Screen Notify";
    public static String PROP_RC_LOCK_KEYBOARD = "Lock Keyboard";
    public static String PROP_RC_LOCK_KEYBOARD_CHANGE = "Changed Lock Keyboard";
    public static String PROP_RC_LOCK_KEYBOARD_NOTIF = "Mouse Lock Notify";
    public static String PROP_RC_LOCK_KEYBOARD_NOTIF_CHANGE = "Changed Mouse Lock Notify";
    public static String PROP_RC_LOCK_CONSOLE = "Lock Console";
    public static String PROP_RC_LOCK_CONSOLE_CHANGE = "Changed Lock Console";
    public static String PROP_RC_SCREEN_RESOLUTION = "Resolution";
    public static String PROP_RC_SCREEN_RESOLUTION_CHANGE = "Changed Resolution";
    public static String PROP_RC_SOUND_QUALITY = "Remote Sound Quality";
    public static String PROP_RC_SOUND_QUALITY_CHANGE = "Changed Remote Sound Quality";
    public static String PROP_RC_SOUND_VOLUME = "Remote Sound Volumne";
    public static String PROP_RC_SOUND_VOLUME_CHANGE = "Changed Remote Sound Volumne";
    public static String PROP_RC_TERMINAL_SRV_SESS = "Terminal Server Session";
    public static String PROP_RC_TERMINAL_SRV_SESS_CHANGE = "Changed Terminal Server Session";
    public static String PROP_RC_NUMBER_OF_MONITORS = "Number of Monitors";
    public static String PROP_RC_MONITOR = "Active Monitor";
    public static String PROP_RC_MONITOR_CHANGE = "Changed Active Monitor";
    public static String PROP_RC_MOUSE_MODE = "Mouse Mode";
    public static String PROP_RC_MOUSE_MODE_CHANGE = "Changed Mouse Mode";
    public static String PROP_RC_USE_MOTION_SENSORS = "Use Motion Sensors";
    public static String PROP_RC_USE_MOTION_SENSORS_CHANGE = "Changed Use Motion Sensors";
    public static String PROP_RC_MOTION_SENSOR_SENSITIVITY = "Motion Sensor Sensitivity";
    public static String PROP_RC_MOTION_SENSOR_SENSITIVITY_CHANGE = "Changed Motion Sensor Sensitivity";
    public static String PROP_RC_TOUCHSCREEN_USED = "Touchscreen used";
    public static String PROP_RC_TOUCHPAD_USED = "Touchpad used";
    public static String PROP_RC_MOUSE_USED = "Mouse used";
    public static String PROP_RC_STYLUS_USED = "Stylus used";

    /**
     * Host and remote OS details are plain string properties set by callers.
     */
    public static String PROP_HOST_VERSION = "Host Version";

    public static String PROP_REMOTE_OS = "Remote OS";
    public static String PROP_REMOTE_OS_VERSION = "Remote OS Version";
    public static String PROP_REMOTE_OS_ARCH = "Architecture";
    public static String PROP_REMOTE_TERM_NAME = "Terminal Name";

    // Onboarding
    public static String EVENT_COMPUTER_LIST_CLOSE_ONBOARDING = "Closed Onboarding Page";
    /**
     * Onboarding help-button flags, reported with the onboarding-close events declared here.
     */
    public static String PROP_SETTINGS_HELP_BTN = "Tapped Settings Help Button";
    public static String PROP_PROFILE_HELP_BTN = "Tapped Profiles Help Button";
    public static String PROP_RC_HELP_BTN = "Tapped RC Help Button";
    public static String PROP_FM_HELP_BTN = "Tapped FM Help Button";
    public static String PROP_PROPERTIES_HELP_BTN = "Tapped Properties Help Button";
    public static String PROP_WOL_HELP_BTN = "Tapped WoL Help Button";
    public static String PROP_REFRESH_HELP_BTN = "Tapped Refresh Help Button";
    public static String PROP_HELP_BTN = "Tapped Help Button";
    public static String PROP_ARROW_HELP_BTN = "Tapped Arrow Button";
    public static String PROP_SEARCH_HELP_BTN = "Tapped Search Button";
    public static String EVENT_FM_CLOSE_ONBOARDING = "Closed FM Onboarding Page";
    public static String PROP_FM_HOME_TAP = "Tapped Home Help Button";
    public static String PROP_FM_NEW_FOLDER_TAP = "Tapped New Folder Help Button";
    public static String PROP_FM_SORT_TAP = "Tapped Sort Help Button";
    public static String PROP_FM_OPEN_FOLDER_TAP = "Tapped Open Folder Help Button";
    public static String PROP_FM_FILE_STACK_TAP = "Tapped File Stack Help Button";
    public static String PROP_FM_SELECT_TAP = "Tapped Select File Help Button";
    public static String PROP_FM_DESTINATION_TAP = "Tapped Destination Help Button";

    // Single Client Use Summary
    public static String EVENT_CSUS = "Client Single Use Summary";
    /**
     * Summary property keys for csuEvent. The counts and flags checked in isSummaryEmpty decide
     * whether a flush sends anything at all.
     */
    public static String PROP_CSUS_RC_COUNT = "RC Count";
    public static String PROP_CSUS_FM_COUNT = "FM Operations Count";
    public static String PROP_CSUS_ACTIVE_RC = "Active RC";
    public static String PROP_CSUS_APP_LOCK_ENABLED = "App Lock Enabled";
    public static String PROP_CSUS_PROFILE_CHANGE_COUNT = "Profile Change Count";
    public static String PROP_CSUS_HAD_ALERTS_FEATURE = "Had Alerts Feature";
    public static String PROP_CSUS_ALERT_TAB_OPEN_COUNT = "Alert Tab Open Count";
    public static String PROP_CSUS_SEARCH_USED = "Search Used";
    public static String PROP_CSUS_CREATE_DEPLOY_LINK = "Create Deploy Link Used";
    public static String PROP_CSUS_LOGIN_TYPE = "Login Type";
    public static String PROP_CSUS_EVENT_TRIGGER = "Event Trigger";
    public static String PROP_CSUS_DURATION = "Duration";
    public static String PROP_CSUS_FROMSHORTCUT = "Launched From Shortcut";
    public static String PROP_CSUS_RATING_OFFERED = "Rating Offered";
    public static String PROP_CSUS_RATING_OPENED = "Rating Opened";
    public static String PROP_CSUS_CHROMEBOOK = "Chromebook";
    public static String PROP_CSUS_DARKMODE = "Dark Mode";

    /**
     * Values for the summary's trigger and login type. The trigger is the argument to
     * flushSingleClientUseSummary. The kept-session value is the fallback when no login type is
     * present or it is empty.
     */
    public static String VALUE_CSUS_EVENT_TRIGGER_LOGOUT = "log out";
    public static String VALUE_CSUS_EVENT_TRIGGER_BACKGROUND = "background";
    public static String VALUE_CSUS_LOGIN_TYPE_MANUAL = "manual";
    public static String VALUE_CSUS_LOGIN_TYPE_AUTO = "auto";
    public static String VALUE_CSUS_LOGIN_TYPE_KEPTSESSION = "kept session";

    // Open Background Access from
    public static String EVENT_BGAOPENED = "Client Background Access Opened";
    /**
     * Trigger values for the background-access-opened event, telling which screen opened it.
     */
    public static String PROP_BGAOPENED_TRIGGER = "Trigger";
    public static String VALUE_BGAOPENED_FROM_RC = "RC";
    public static String VALUE_BGAOPENED_FROM_COMPLIST = "Computer list";

    /**
     * Background-access summary keys. flushSingleClientUseSummary defaults the flags to false and
     * the four counts to a long 0.
     */
    public static String PROP_CSUS_BGA_OPENED = "Background access opened";
    public static String PROP_CSUS_BGA_PROCESS_LIST_OPENED = "Process list opened";
    public static String PROP_CSUS_BGA_SERVICE_LIST_OPENED = "Service list opened";
    public static String PROP_CSUS_BGA_APP_LIST_OPENED = "Application list opened";
    public static String PROP_CSUS_BGA_RESTART_USED = "Restart used";
    public static String PROP_CSUS_BGA_SHUTDOWN_USED = "Shutdown used";
    public static String PROP_CSUS_BGA_TERMINAL_OPENED = "Terminal opened";
    public static String PROP_CSUS_BGA_SCREENSHOT_VIEWED = "Screenshot viewed";
    public static String PROP_CSUS_BGA_NUM_OF_PROCESSES_KILLED = "Number of processes killed";
    public static String PROP_CSUS_BGA_NUM_OF_SERVICES_RESTARTED = "Number of services restarted";
    public static String PROP_CSUS_BGA_NUM_OF_SERVICES_STOPPED = "Number of services stopped";
    public static String PROP_CSUS_BGA_NUM_OF_SERVICES_STARTED = "Number of services started";

    public static String EVENT_CLIENT_NEW_REGISTRATION = "Client New Registration";

    /**
     * Static initializers run in textual order, so this must stay below EVENT_CSUS, or the event
     * would be created with a null name. One instance lives for the whole process. Because send()
     * zeroes values rather than removing keys, keys persist across flushes.
     */
    private static TrackEvent csuEvent = LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_CSUS);

    /**
     * Returns true unless at least one of the four integer counters (RC, FM, profile change, alert
     * tab open) is non-zero or one of eight Boolean flags is true. For example, a bundle holding
     * only ACTIVE_RC=true and a start time counts as empty, so no summary is sent. A key holding a
     * different type reads as the default, because Bundle getters return the default on a type
     * mismatch.
     */
    private static boolean isSummaryEmpty() {
        return !((csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_RC_COUNT) && (csuEvent.properties.getInt(LMITrackHelper.PROP_CSUS_RC_COUNT, 0) != 0)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_FM_COUNT) && (csuEvent.properties.getInt(LMITrackHelper.PROP_CSUS_FM_COUNT, 0) != 0)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_PROFILE_CHANGE_COUNT) && (csuEvent.properties.getInt(LMITrackHelper.PROP_CSUS_PROFILE_CHANGE_COUNT, 0) != 0)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_ALERT_TAB_OPEN_COUNT) && (csuEvent.properties.getInt(LMITrackHelper.PROP_CSUS_ALERT_TAB_OPEN_COUNT, 0) != 0)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_SEARCH_USED) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_SEARCH_USED, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_CREATE_DEPLOY_LINK) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_CREATE_DEPLOY_LINK, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_FROMSHORTCUT) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_FROMSHORTCUT, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_RATING_OPENED) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_RATING_OPENED, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_RATING_OFFERED) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_RATING_OFFERED, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_OPENED) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_BGA_OPENED, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_RESTART_USED) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_BGA_RESTART_USED, false) != false)) ||
                (csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_SHUTDOWN_USED) && (csuEvent.properties.getBoolean(LMITrackHelper.PROP_CSUS_BGA_SHUTDOWN_USED, false) != false)));
    }

    /**
     * Factory for a fresh event with an empty property bundle. It is also used to build csuEvent
     * during class initialization.
     */
    public static TrackEvent createNewTrackEvent(String name) {
        return new TrackEvent(name);
    }

    /**
     * Decreases a value what is stored in a bundle.
     *
     * @param bundle A bundle which contains the required value.
     * @param key    The key of the required value.
     */
    public static void decrease(Bundle bundle, String key) {
        // The value starts at -1, so a missing key is stored as -1. An existing value is lowered
        // only while positive: 3 becomes 2, and 0 stays 0.
        int value = -1;
        if (bundle.containsKey(key)) {
            value = bundle.getInt(key);
            Integer increasedValue = Integer.valueOf(value);
            if (increasedValue > 0) {
                value = --increasedValue;
            }
        }
        // The key is always written, even when the value did not change.
        bundle.putInt(key, value);
    }

    /**
     * Synchronized on the class, like getSingleClientUseSummaryProperties and the initializer, so
     * a flush cannot interleave with a start-time stamp. When the summary has content, every
     * missing key gets a default, the duration stamp becomes elapsed seconds, the event is sent,
     * and the stamp is removed so the next session starts a new one. Any exception is logged and
     * swallowed, so callers never see a failed flush.
     */
    public static synchronized void flushSingleClientUseSummary(String eventTrigger) {
        try {
            if (!isSummaryEmpty()) {
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_RC_COUNT)) {
                    csuEvent.setInt(LMITrackHelper.PROP_CSUS_RC_COUNT, 0);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_FM_COUNT)) {
                    csuEvent.setInt(LMITrackHelper.PROP_CSUS_FM_COUNT, 0);
                }
                // App lock and Chromebook are refreshed on every flush rather than defaulted. The
                // preference is cast to Boolean, and a stored non-Boolean value throws
                // ClassCastException, which the catch below absorbs.
                csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_APP_LOCK_ENABLED, ((Boolean) MainController.getInstance().getPreferenceOr("appLock", false)).booleanValue());
                csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_CHROMEBOOK, MainController.getInstance().isChromeOs());
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_ACTIVE_RC)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_ACTIVE_RC, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_PROFILE_CHANGE_COUNT)) {
                    csuEvent.setInt(LMITrackHelper.PROP_CSUS_PROFILE_CHANGE_COUNT, 0);
                }
                // This is the one missing key that gets no default value written here;
                // HostListFragment.refreshHasAlertsFlag(false) is called instead.
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_HAD_ALERTS_FEATURE)) {
                    HostListFragment.refreshHasAlertsFlag(false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_ALERT_TAB_OPEN_COUNT)) {
                    csuEvent.setInt(LMITrackHelper.PROP_CSUS_ALERT_TAB_OPEN_COUNT, 0);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_SEARCH_USED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_SEARCH_USED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_CREATE_DEPLOY_LINK)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_CREATE_DEPLOY_LINK, false);
                }
                // After a previous send, reset() has turned the login type into an empty string,
                // so this branch also fires on later flushes. The containsKey test comes first so
                // length() is never called on a missing key.
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_LOGIN_TYPE) || (csuEvent.properties.getString(LMITrackHelper.PROP_CSUS_LOGIN_TYPE).length() == 0)) {
                    csuEvent.setString(LMITrackHelper.PROP_CSUS_LOGIN_TYPE, LMITrackHelper.VALUE_CSUS_LOGIN_TYPE_KEPTSESSION);
                }
                // Overwritten on every flush, e.g. with VALUE_CSUS_EVENT_TRIGGER_LOGOUT or
                // VALUE_CSUS_EVENT_TRIGGER_BACKGROUND.
                csuEvent.setString(LMITrackHelper.PROP_CSUS_EVENT_TRIGGER, eventTrigger);
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_DURATION)) {
                    // No start stamp was ever taken, so one second is reported.
                    csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_DURATION, 1L);
                } else {
                    // The key holds the start time in epoch seconds. Example: a stamp of 1000 and
                    // a current time of 1090 seconds give 90.
                    long startedTime = csuEvent.properties.getLong(LMITrackHelper.PROP_CSUS_DURATION);
                    startedTime = System.currentTimeMillis() / 1000L - startedTime;
                    csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_DURATION, startedTime);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_FROMSHORTCUT)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_FROMSHORTCUT, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_RATING_OFFERED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_RATING_OFFERED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_RATING_OPENED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_RATING_OPENED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_OPENED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_BGA_OPENED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_PROCESS_LIST_OPENED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_BGA_PROCESS_LIST_OPENED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_SERVICE_LIST_OPENED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_BGA_SERVICE_LIST_OPENED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_APP_LIST_OPENED)) {
                    csuEvent.setBoolean(LMITrackHelper.PROP_CSUS_BGA_APP_LIST_OPENED, false);
                }

                // These counts are stored as long; send() forwards Long values as decimal strings,
                // the same way it forwards Integer values.
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_PROCESSES_KILLED)) {
                    csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_PROCESSES_KILLED, 0);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_RESTARTED)) {
                    csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_RESTARTED, 0);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_STOPPED)) {
                    csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_STOPPED, 0);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_STARTED)) {
                    csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_STARTED, 0);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_RESTART_USED)) {
                    csuEvent.properties.putBoolean(LMITrackHelper.PROP_CSUS_BGA_RESTART_USED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_SHUTDOWN_USED)) {
                    csuEvent.properties.putBoolean(LMITrackHelper.PROP_CSUS_BGA_SHUTDOWN_USED, false);
                }

                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_TERMINAL_OPENED)) {
                    csuEvent.properties.putBoolean(LMITrackHelper.PROP_CSUS_BGA_TERMINAL_OPENED, false);
                }
                if (!csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_BGA_SCREENSHOT_VIEWED)) {
                    csuEvent.properties.putBoolean(LMITrackHelper.PROP_CSUS_BGA_SCREENSHOT_VIEWED, false);
                }
                // send() zeroes the Integer, Boolean and String values, but leaves Long values
                // such as the duration as they are.
                csuEvent.send();

                // Removing the duration lets the next getSingleClientUseSummaryProperties(false)
                // call stamp a new start time.
                csuEvent.properties.remove(LMITrackHelper.PROP_CSUS_DURATION);
            }
        } catch (Exception e) {
            log.errorWithThrowable("Cannot send SCUS event.", e, FileLogger.ZONE_T);
        }
    }

    /**
     * Clearing the flag forces the synchronized initializer to sync IDs again, reset native state
     * and reapply the mandatory values. If the native pointer is still 0, the flag stays false and
     * each send retries.
     */
    public static void forceReinit() {
        LMITrackHelper.initialized = false;
        initTrackingAndSetMandatoryValues();
    }

    /**
     * Returns the live summary bundle itself, which callers then change directly, e.g. with
     * increase(bundle, PROP_CSUS_RC_COUNT). The start time, in epoch seconds, is stamped when the
     * caller asks for a fresh duration or when none is stored yet. Passing false keeps an existing
     * stamp.
     */
    public static synchronized Bundle getSingleClientUseSummaryProperties(boolean getFreshDuration) {
        if (getFreshDuration || !csuEvent.properties.containsKey(LMITrackHelper.PROP_CSUS_DURATION)) {
            csuEvent.properties.putLong(LMITrackHelper.PROP_CSUS_DURATION, System.currentTimeMillis() / 1000L);
        }

        return csuEvent.properties;
    }

    /**
     * Increases a value what is stored in a bundle.
     *
     * @param bundle A bundle which contains the required value.
     * @param key    The key of the required value.
     */
    public static void increase(Bundle bundle, String key) {
        // A missing key becomes 1 and an existing value rises by one, e.g. 4 becomes 5. A key
        // holding another type reads as 0 and becomes 1. Integer.MAX_VALUE wraps around to
        // Integer.MIN_VALUE.
        if (bundle.containsKey(key)) {
            Integer increasedValue = Integer.valueOf(bundle.getInt(key));
            bundle.putInt(key, ++increasedValue);
        } else {
            bundle.putInt(key, 1);
        }
    }

    /**
     * Initializes native tracking and sets the mandatory values.
     */
    public static synchronized void initTrackingAndSetMandatoryValues() {
        // Does nothing once initialization has succeeded, so send() can call it before every
        // event.
        if (!LMITrackHelper.initialized) {
            // A zero native pointer means no native tracker exists yet. The flag then stays false,
            // and the next call, usually the next send(), tries again.
            if (Tracking.GetPtrNativeTracking() != 0) {

                // Keep the tracking IDs in sync before sending anything.
                MainController.getInstance().getIgnitionLibrary().syncTrackingIDs();

                // Clear any previously added tracking state.
                Tracking.ResetAll();

                // These mandatory values are reapplied after every ResetAll, so a reinit never
                // leaves them cleared.
                Tracking.SetPlatform("Android");
                Tracking.SetAppType("MiviLin Client");
                Tracking.SetAppVersion("4.0.1977");

                // The OS Version and Model type related to the handheld device.
                String osVersion = DeviceProperties.getOsVersion();
                String osModel = DeviceProperties.getModel();
                // Empty or null device values are skipped, which leaves the corresponding native
                // field unset after the reset.
                if (!TextUtils.isEmpty(osVersion)) {
                    Tracking.SetOSVersion(osVersion);
                }
                if (!TextUtils.isEmpty(osModel)) {
                    Tracking.SetModelType(osModel);
                }

                // Set last, so an exception from any native call above leaves the helper
                // uninitialized and the whole sequence is retried.
                LMITrackHelper.initialized = true;
            } else {
                log.error("Cannot init tracking helper. Probably there is no native ConnectionController.", FileLogger.ZONE_A);
            }
        }

    }

    /**
     * Resets the string, integer, float, double and boolean values of the specified bundle.
     *
     * @param bundle A bundle which contains the required value.
     */
    public static void reset(Bundle bundle) {
        // Zeroes values in place but keeps every key, so containsKey still returns true
        // afterwards. Strings become "", Integer, Float and Double values become 0, and Booleans
        // become false. Long values and all other types are left untouched. A null bundle is
        // ignored.
        String key;

        if (bundle == null) {
            return;
        }

        Set<String> keySet = bundle.keySet();
        for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            Object value = bundle.get(key);
            if (value instanceof String) {
                bundle.putString(key, "");
            } else if (value instanceof Integer) {
                bundle.putInt(key, 0);
            } else if (value instanceof Float) {
                bundle.putFloat(key, 0.0f);
            } else if (value instanceof Double) {
                bundle.putDouble(key, 0.0d);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, false);
            }
        }
    }

    /**
     * A named event plus its property bundle. The setters return this, so a call chain such as
     * createNewTrackEvent(EVENT_LEAVE_FM).setString(PROP_FM_TYPE, VALUE_FM_TYPE_LOCAL).send()
     * builds and posts an event in one expression.
     */
    public static class TrackEvent {
        /**
         * Global switch shared by all events. While true, send() posts nothing and keeps the
         * properties unchanged.
         */
        public static boolean suppressed = false;

        /**
         * Public and changed directly by the static helpers, and by flushSingleClientUseSummary
         * through csuEvent.
         */
        public Bundle properties;
        public String name;

        public TrackEvent(String name) {
            this.name = name;
            properties = new Bundle();
        }

        /**
         * Builds a JSON text of all properties, used only for the debug log after a send. A value
         * that JSONObject rejects is printed and left out, and the remaining keys are still
         * written.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            Set<String> keys = properties.keySet();

            for (String key : keys) {
                Object value = properties.get(key);
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return json.toString();
        }

        /**
         * Synchronized on this event only, so two different events may send at the same time.
         * Apart from the initializer, no lock is shared between them. When the event is suppressed
         * or the app is offline, nothing is sent and the properties are kept. Each supported
         * property is pushed to Tracking before Post, and the bundle is then zeroed with reset().
         */
        public synchronized void send() {
            if (!suppressed && !AppInfo.isOfflineMode()) {
                LMITrackHelper.initTrackingAndSetMandatoryValues();
                if (LMITrackHelper.initialized) {
                    Set<String> keys = properties.keySet();

                    for (String key : keys) {
                        Object value = properties.get(key);

                        // Booleans map to separate Yes and No native calls instead of a string
                        // value.
                        if (value instanceof Boolean) {
                            if (((Boolean) value).booleanValue()) {
                                Tracking.Yes(name, key);
                            } else {
                                Tracking.No(name, key);
                            }
                        } else if (value instanceof Integer) {
                            // Numbers travel as decimal text, e.g. an Integer 42 is sent as "42".
                            Tracking.SetString(name, key, value + "");
                        } else if (value instanceof Long) {
                            Tracking.SetString(name, key, value + "");
                        } else if (value instanceof String) {
                            Tracking.SetString(name, key, (String) value);
                        } else {
                            // Float, Double and other types are not forwarded, although toJson
                            // still logs them.
                            continue;   // unsupported type
                        }
                    }

                    // Send this tracking request.
                    Tracking.Post(name);

                    log.debug(name + " event has passed to native side with props: " + toJson(), FileLogger.ZONE_A);
                    LMITrackHelper.reset(properties);
                } else {
                    // The properties are kept here, so a later send() after a successful
                    // initialization still carries them.
                    log.error("Cannot send " + name + " event because the helper isn't inited.", FileLogger.ZONE_A);
                }
            }
        }

        /**
         * The parameter is a boxed Boolean unboxed by putBoolean, so a null value throws
         * NullPointerException.
         */
        public TrackEvent setBoolean(String key, Boolean value) {
            this.properties.putBoolean(key, value);
            return this;
        }

        public TrackEvent setInt(String key, int value) {
            this.properties.putInt(key, value);
            return this;
        }

        /**
         * Copies every entry of the given bundle; keys that already exist are overwritten with the
         * incoming values.
         */
        public TrackEvent putAllProperties(Bundle bundle) {
            this.properties.putAll(bundle);

            return this;
        }

        /**
         * A null value is stored as is. Because a null is not an instance of String, send() then
         * skips that key.
         */
        public TrackEvent setString(String key, String value) {
            this.properties.putString(key, value);
            return this;
        }
    }
}

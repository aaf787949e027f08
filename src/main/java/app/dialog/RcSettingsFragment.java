/*
 * Builds the remote-control settings panel, shows it as an overlay inside the activity, and turns
 * each edit into a stored value plus an action on the live connection. `show` adds the fragment
 * once under a fixed tag, and `toggleSettingsOverlay` fades the overlay in or out depending on the
 * current visibility of its layout. onCreatePreferences builds the tree through
 * `createPreferenceScreen`, whose items depend on permission, host version and platform, and fills
 * each summary through `summaryFor`. The items are backed by a private temporary file that
 * onCreate empties, and while the fragment is started `onSharedPreferenceChanged` reads each new
 * value and passes it to `applyPreferenceChange`. That method stores the value in MainController,
 * sends it to the host through Sender, and broadcasts a track event. The `connection` field is set
 * in onCreate and cleared in onDestroy, and the change listener is registered in onStart and
 * removed in onStop.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.ui.component.JediSensitivityPreference;
import com.mivilin.ignition.android.ui.component.VolumePreference;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

import java.util.ArrayList;

import app.broadcast.LocalBroadcast;
import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.device.DeviceProperties;
import app.flow.RemoteController;
import app.receiver.Sender;
import app.remotecontrol.RemoteControlScreen;
import app.tasks.RemoteControlTask;
import sound.SoundPacketHandler;

/**
 * This fragment is used to display the remote control settings.
 * The items are populated based on the current remote connection state.
 */
public class RcSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final FileLogger.TagLogger log = FileLogger.createTagLogger("RCSettingsFragment");
    /**
     * Controller picked up in onCreate, which also makes this fragment its target screen.
     * onDestroy clears that link and sets the field to null, so the populate and apply methods
     * only work between those two calls.
     */
    private RemoteController connection;
    /**
     * Captured in onStart so that onStop unregisters the same listener. onStop uses it without a
     * null check, so it depends on onStart having run.
     */
    private SharedPreferences prefs;
    /**
     * Kept as fields so refreshResolutionList and refreshMonitorList can refill these items after
     * the screen is built. Both are null until createPreferenceScreen runs, and the refresh
     * methods do nothing while they are null.
     */
    ListPreference resolutionPref;
    ListPreference monitorPref;

    /**
     * Broadcast /send: a LMI Track ACTION with a key/value pair
     *
     * @param key Key
     * @param value Value
     */
    private void broadcastTrack(String key, String value)
    {
        // A receiver on LocalBroadcast must listen for this exact action string. The key goes in
        // the "label" extra and the value in "value". Every caller in this class passes the string
        // "true" as the value.
        Intent intent = new Intent("lmi_track_action_aaab");
        intent.putExtra("label", key);
        intent.putExtra("value", value);
        LocalBroadcast.getInstance(getContext()).sendBroadcast(intent);
    }

    // Make sure all Preferences are disabled IconSpace
    private void disableIconSpace(PreferenceGroup group){
        // Returning on null lets onCreatePreferences pass getPreferenceScreen() without checking
        // it first.
        if(group==null)
            return;
        group.setIconSpaceReserved(false);
        // Nested groups are handled by recursion, so categories and their children all lose the
        // reserved icon gap. The group itself was already cleared on the line above.
        for(int i = 0; i < group.getPreferenceCount(); i++){
            if (group.getPreference(i) instanceof PreferenceGroup){
                disableIconSpace((PreferenceGroup) group.getPreference(i));
            }else{
                group.getPreference(i).setIconSpaceReserved(false);
            }
        }
    }

    /**
     * Open Setting panel.
     *
     * @param activity Calling activity
     */
    public static void show(FragmentActivity activity){
        // If a fragment already exists under the tag, it is reused, so repeated calls toggle one
        // instance instead of stacking copies. Only a newly created fragment is put into the frame
        // with replace.
        FragmentManager fm = activity.getSupportFragmentManager();

        Fragment f = fm.findFragmentByTag("rcSettingsFragment");

        if (f == null) {
            f = new RcSettingsFragment();
            fm.beginTransaction().replace(R.id.rcSettingsFrameLayout, f, "rcSettingsFragment").commit();
        }

        // Runs for both a new and an existing fragment. When the overlay layout is not visible it
        // fades in; when it is visible this call fades it out.
        toggleSettingsOverlay(activity, f);
    }

    /**
     * Toggle (fade in/out) the settings overlay
     *
     * @param activity The host activity
     * @param f The settings fragment
     */
    private static void toggleSettingsOverlay(final FragmentActivity activity, final Fragment f){

        // If the activity has no overlay layout, nothing happens here, and show() only adds the
        // fragment.
        final ViewGroup layout = (ViewGroup)activity.findViewById(R.id.rcSettingFragmentLayout);

        if(layout!=null) {
            final View settingsFrame = activity.findViewById(R.id.rcSettingsFrameLayout);

            // The layout's visibility is the only toggle state. Anything other than VISIBLE, such
            // as GONE after a fade-out, leads to the fade-in branch.
            if(layout.getVisibility()!=View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
                layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touches that reach the backdrop layout: once the frame is fully opaque,
                        // a press calls disconnect on the controller and consumes the event. While
                        // the frame's alpha is still below 1, touches pass on.
                        if(settingsFrame.getAlpha()==1f && event.getAction()==MotionEvent.ACTION_DOWN) {
                            RemoteController c = RemoteController.getOrCreate(false);
                            c.disconnect();
                            return true;
                        }
                        else return false;
                    }
                });
                // The cover is raised above its siblings and consumes touches while the frame's
                // alpha is below 1, which covers both fades. At full alpha it returns false and
                // lets touches through.
                View cover = activity.findViewById(R.id.rcSettingsCover);
                cover.bringToFront();
                cover.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return settingsFrame.getAlpha() < 1f;
                    }
                });

                // The fragment is un-hidden before the fade starts, so its content becomes visible
                // as the frame's alpha rises from 0 to 1.
                activity.getSupportFragmentManager().beginTransaction().show(f).commit();

                ObjectAnimator.ofFloat(settingsFrame, "alpha", 0f, 1f).start();
            }
            else {
                // On fade-out, the fragment is hidden and the layout set to GONE only when the
                // animation ends. The content stays visible while it fades, and the next toggle
                // sees GONE and fades in again.
                Animator a = ObjectAnimator.ofFloat(settingsFrame, "alpha", 1f, 0f);
                a.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activity.getSupportFragmentManager().beginTransaction().hide(f).commit();
                        layout.setVisibility(View.GONE);
                    }
                });
                a.start();
            }
        }
    }

    /**
     * Fills the monitor list from the screen's names, using each name as both label and value, and
     * preselects the entry at the screen's offset. The item is added only when there are at least
     * two names; with one name or none it keeps its key and title but gets no entries. Passing a
     * null category refills an item already in the tree without adding it a second time.
     */
    private void populateMonitorList(ListPreference monitorPref, PreferenceCategory category) {
        // Monitor list
        monitorPref.setKey("Monitor");
        monitorPref.setDialogTitle(MainController.getInstance().getMessage(205));
        monitorPref.setTitle(MainController.getInstance().getMessage(205));

        String[] monitor_labels = connection.getScreen().listNames();
        // More than one name is needed. For example, listNames returning a single name leaves the
        // item out of the category.
        if (monitor_labels!=null && monitor_labels.length>1 ) {
            int defaultIndex = connection.getScreen().getOffset();
            monitorPref.setEntries(monitor_labels);
            monitorPref.setEntryValues(monitor_labels);
            monitorPref.setValueIndex(defaultIndex);
            if(category!=null) {
                category.addPreference(monitorPref);
            }
        }
    }

    /**
     * Follows the monitor list's pattern, but a single resolution is enough to add the item.
     * Labels and values are the same strings from getKeys, and the selection comes from
     * getResolutionIndex. applyPreferenceChange splits the chosen value at the first 'x', so for
     * example "1280x720" becomes width 1280 and height 720.
     */
    private void populateResolutionList(ListPreference resolutionPref, PreferenceCategory category) {
        // Resolution list

        // Populate "Resolution" list and set default
        resolutionPref.setKey("Resolution");
        resolutionPref.setDialogTitle(MainController.getInstance().getMessage(280));
        resolutionPref.setTitle(MainController.getInstance().getMessage(280));

        String[] resolutions = connection.getScreen().getKeys();

        if (resolutions!=null && resolutions.length > 0) {
            int defaultIndex = connection.getScreen().getResolutionIndex();
            resolutionPref.setEntries(resolutions);
            resolutionPref.setEntryValues(resolutions);
            resolutionPref.setValueIndex(defaultIndex);
            if(category!=null) {
                category.addPreference(resolutionPref);
            }
        }
    }
    
    /**
     * Initialize preference hierarchy depending on System and Application preferences
     * Called from onCreatePreferences.
     */
    protected PreferenceScreen createPreferenceScreen() {
        
        // Permission and host version control several items below. With no connection controller
        // or no current task, hostAtLeast21 stays false, so the terminal-session list is offered
        // and every task-based item is skipped (blank screen, key lock, notifications).
        boolean remoteControl = MainController.hasRemoteControlPermission();

        SiteConnectionController connectionController = MainController.getInstance().getConnectionController( false );
        RemoteControlTask currentTask = null;
        if ( connectionController != null ) {
            currentTask = connectionController.getCurrentTask();
        }
        boolean hostAtLeast21 = false;
        if ( null != currentTask ) {
            hostAtLeast21 = currentTask.isHostAtLeast2100();
        }

        // Create model
        log.trace("createPreferenceHierarchy()", FileLogger.ZONE_S+FileLogger.ZONE_U);
        // The tree is built in code, so an item's key must match a branch in applyPreferenceChange
        // for edits to it to be acted on.
        PreferenceScreen settings = getPreferenceManager().createPreferenceScreen(getContext());
        
        
        
        // Remote Host Category
        {
            //region Remote Host Category
            PreferenceCategory hostCat = new PreferenceCategory(getContext());
            hostCat.setTitle(MainController.getInstance().getMessage(442));
            settings.addPreference(hostCat);

            // Populate "Image quality" list and set default
            Integer imageQuality = (Integer)MainController.getInstance().getPreference("ColorQuality");
            ListPreference imageQualityPref = new ListPreference(getContext());
            imageQualityPref.setKey("ColorQuality");
            
            // With a VP8 or VP9 codec the list has three entries, otherwise two, and currentIndex
            // packs the entries so the optional first one leaves no gap. For example, without the
            // codec, the labels are messages 380 and 312, paired with quality_values[1] and [2],
            // and quality_values[0] is never offered.
            int listItemsMax = DeviceProperties.hasVp8OrVp9Codec() ? 3 : 2;
            String[] quality_labels = new String[listItemsMax];
            // The resource array must hold at least three items, because indices 0 to 2 are read
            // below.
            String[] quality_values = this.getContext().getResources().getStringArray(R.array.colorquality_values);
            String[] localizedValues = new String[listItemsMax];

            // dynamic array - support conditional sections
            int currentIndex = 0;

            if (DeviceProperties.hasVp8OrVp9Codec()) {
                quality_labels[currentIndex] = MainController.getInstance().getMessage(401);
                localizedValues[currentIndex] = quality_values[0];
                ++currentIndex;
            }

            quality_labels[currentIndex] = MainController.getInstance().getMessage(380);
            localizedValues[currentIndex] = quality_values[1];
            ++currentIndex;

            quality_labels[currentIndex] = MainController.getInstance().getMessage(312);
            localizedValues[currentIndex] = quality_values[2];

            imageQualityPref.setEntries(quality_labels);
            imageQualityPref.setEntryValues(localizedValues);
            final String imageQualityTitle = MainController.getInstance().getMessage(9);
            imageQualityPref.setDialogTitle(imageQualityTitle);
            imageQualityPref.setTitle(imageQualityTitle);

            // The stored Integer is turned into a string to select the matching entry value. A
            // null stored value becomes "null", which matches no entry.
            imageQualityPref.setValue("" + imageQuality);
            hostCat.addPreference(imageQualityPref);
            
            // Resolution list
            resolutionPref = new ListPreference(getContext());
            populateResolutionList(resolutionPref, hostCat);
            // Without remote-control permission, the resolution item is hidden rather than left
            // out, so it stays in the tree and in the resolutionPref field for refreshes.
            if(!remoteControl)
                resolutionPref.setVisible(false);

            // Monitor list
            monitorPref = new ListPreference(getContext());
            populateMonitorList(monitorPref, hostCat);

            // The terminal-session list is offered only when hostAtLeast21 is false, which
            // includes the case where no task is known. Like the monitor list, it needs at least
            // two names and preselects the entry at getCount().
            if ( false == hostAtLeast21 ) {
                // Terminal Services
                ListPreference sessionsPref = new ListPreference(getContext());
                sessionsPref.setKey( "WTS" );
                sessionsPref.setDialogTitle(MainController.getInstance().getMessage(26));
                sessionsPref.setTitle(MainController.getInstance().getMessage(26));

                String[] wts_labels = connection.getScreen().getNames();
                if(wts_labels!=null && wts_labels.length>1) {
                    int defaultIndex = connection.getScreen().getCount();
                    sessionsPref.setEntries(wts_labels);
                    sessionsPref.setEntryValues(wts_labels);
                    sessionsPref.setValueIndex(defaultIndex);
                    hostCat.addPreference(sessionsPref);
                }
            } // end if

            // Populate "NetworkSpeed" list and set default
            Integer netSpeed = (Integer)MainController.getInstance().getPreference("NetworkSpeed");
            ListPreference netSpeedPref = new ListPreference(getContext());
            netSpeedPref.setKey("NetworkSpeed");

            // The three labels pair with netspeed_values by position, so that array needs its
            // values in the same order.
            String[] speed_labels = { MainController.getInstance().getMessage(396), MainController.getInstance().getMessage(216), MainController.getInstance().getMessage(173) };
            netSpeedPref.setEntries(speed_labels);
            netSpeedPref.setEntryValues(R.array.netspeed_values);
            netSpeedPref.setDialogTitle(MainController.getInstance().getMessage(139));
            netSpeedPref.setTitle(MainController.getInstance().getMessage(139));
            netSpeedPref.setValue("" + netSpeed);
            hostCat.addPreference(netSpeedPref);

            // Blank Screen
            if ((null != currentTask) && currentTask.isHostAtLeast3000() && remoteControl) {
                // Shown only with a known task, a host that passes isHostAtLeast3000, and
                // remote-control permission. A missing stored value shows the switch as off.
                Boolean blankScreen = (Boolean)MainController.getInstance().getPreference("ScreenBlank");
                SwitchPreference blankScreenPref = new SwitchPreference(getContext());
                blankScreenPref.setKey("ScreenBlank");
                blankScreenPref.setTitle(MainController.getInstance().getMessage(488));
                blankScreenPref.setChecked(blankScreen == null ? new Boolean(false) : blankScreen);
                hostCat.addPreference(blankScreenPref);
            } // end if

            // Key Lock
            if ((null != currentTask) && currentTask.isHostMac() && remoteControl) {
                // Uses the same permission check and null handling as Blank Screen, but requires
                // isHostMac instead of the version check.
                Boolean keyLock = (Boolean) MainController.getInstance().getPreference("KeyLock");
                SwitchPreference keyLockPref = new SwitchPreference(getContext());
                keyLockPref.setKey("KeyLock");
                keyLockPref.setTitle(MainController.getInstance().getMessage(145));
                keyLockPref.setChecked(keyLock == null ? new Boolean(false) : keyLock);
                hostCat.addPreference(keyLockPref);
            } // end if

            // The switch appears only while the controller's isToolbarShown is true. Its checked
            // state comes from isFitToScreen, which applyPreferenceChange updates when the switch
            // is toggled.
            if(RemoteController.getOrCreate(false).isToolbarShown()) {
                // Lock Console Always
                SwitchPreference lockConsoleAlwaysPref = new SwitchPreference(getContext());
                lockConsoleAlwaysPref.setKey( "LockConsoleAlways" );
                lockConsoleAlwaysPref.setTitle( MainController.getInstance().getMessage(330) );
                lockConsoleAlwaysPref.setChecked(RemoteController.getOrCreate(false).isFitToScreen());
                hostCat.addPreference( lockConsoleAlwaysPref );
            }

            // The sound items need a sound handler whose hasParams is true, plus remote-control
            // permission. No value is set on the volume item here; its summary comes from
            // VolumePreference.getProgress.
            if (RemoteController.getOrCreate(false).getZoomState().hasParams() && remoteControl) {
                Preference remoteVolumePref = new VolumePreference(getContext());
                remoteVolumePref.setKey("HostVolume");
                remoteVolumePref.setTitle(MainController.getInstance().getMessage(461));
                hostCat.addPreference(remoteVolumePref);

                // Populate remote sound quality list and set default
                Integer soundQ = (Integer) MainController.getInstance().getPreference("RemoteSoundQuality");
                ListPreference soundQPref = new ListPreference(getContext());
                soundQPref.setKey("RemoteSoundQuality");

                // The three labels pair by position with remotesound_quality_values.
                // applyPreferenceChange maps the stored values 0, 1 and 2 to bandwidths 32000,
                // 64000 and 128000.
                String[] sound_q_labels = {MainController.getInstance().getMessage(531), MainController.getInstance().getMessage(393), MainController.getInstance().getMessage(312)};
                soundQPref.setEntries(sound_q_labels);
                soundQPref.setEntryValues(R.array.remotesound_quality_values);
                soundQPref.setDialogTitle(MainController.getInstance().getMessage(200));
                soundQPref.setTitle(MainController.getInstance().getMessage(200));
                soundQPref.setValue("" + soundQ);
                hostCat.addPreference(soundQPref);
            }

            //endregion
        }

        // Local Device Category
        {
            //region Local Device Category

            PreferenceCategory deviceCat = new PreferenceCategory(getContext());
            deviceCat.setTitle(MainController.getInstance().getMessage(154));
            settings.addPreference(deviceCat);

            // The hints item holds no value. onPreferenceTreeClick uses its key to open the hints
            // dialog, and summaryFor gives it an empty summary because it is a plain Preference.
            Preference rchintsPref = new Preference(getContext());
            rchintsPref.setKey("RCHints");
            rchintsPref.setTitle(getString(R.string.settings_rchints));
            deviceCat.addPreference(rchintsPref);

            // Mouse Scaling
            ListPreference mouseScale = new ListPreference(getContext());
            mouseScale.setKey("MouseScale");
            mouseScale.setDialogTitle(MainController.getInstance().getMessage(458));
            mouseScale.setTitle(MainController.getInstance().getMessage(458));
            // Mouse scale is stored as a String, unlike the other lists, which store Integer
            // values, so it goes to setValue directly. The values "0" to "3" pair with the four
            // labels, and the first label is a message rather than a factor.
            String mouseScaleKey = (String) MainController.getInstance().getPreference("MouseScale");
            String[] mouseScaleEntrytList = {MainController.getInstance().getMessage(396),"1x","2x", "3x"};
            String[] mouseScaleEntryValues = {"0","1","2", "3"};
            mouseScale.setEntries(mouseScaleEntrytList);
            mouseScale.setEntryValues(mouseScaleEntryValues);
            mouseScale.setValue(mouseScaleKey);
            deviceCat.addPreference(mouseScale);

            // Scroll mode
            Integer scrollMode = (Integer)MainController.getInstance().getPreference("ScrollMode");
            ListPreference scrollModePref = new ListPreference(getContext());
            scrollModePref.setKey("ScrollMode");
            // The third label is added only when isScrollMode() is true, so the list has two or
            // three labels while scrollmode_values is used as a whole. Labels and values pair by
            // index, so the first two values always have labels.
            ArrayList<String> smodesl = new ArrayList<>(3);
            smodesl.add(MainController.getInstance().getMessage(38));
            smodesl.add(MainController.getInstance().getMessage(324));
            if (MainController.getInstance().isScrollMode())
                smodesl.add(MainController.getInstance().getMessage(260));
            scrollModePref.setEntries(smodesl.toArray(new String[smodesl.size()]));
            scrollModePref.setEntryValues(R.array.scrollmode_values);
			scrollModePref.setDialogTitle(MainController.getInstance().getMessage(446));
            scrollModePref.setTitle(MainController.getInstance().getMessage(446));
            scrollModePref.setValue(""+scrollMode );
            deviceCat.addPreference(scrollModePref);

            // motion controls
            if ( RemoteController.isJediSupported()){
                // The motion-control items exist only when isJediSupported is true, and the stored
                // mode is read with false as the fallback. onCreatePreferences later makes the
                // sensitivity item depend on this switch.
                boolean jediMode = (Boolean)MainController.getInstance().getPreferenceOr("JediMode", false);
                SwitchPreference jediModePref = new SwitchPreference(getContext());
                jediModePref.setKey("JediMode");
                jediModePref.setTitle(MainController.getInstance().getMessage(82));
                jediModePref.setChecked(jediMode);
                deviceCat.addPreference(jediModePref);
                
                Preference jediSensitivityPref = new JediSensitivityPreference(getContext());
                jediSensitivityPref.setKey("JediSensitivity");
                jediSensitivityPref.setTitle(MainController.getInstance().getMessage(520));
                deviceCat.addPreference(jediSensitivityPref);
            }
            
            //endregion
        }
        
        // System Category
        {
            //region System Category

            PreferenceCategory remoteSessionCat = new PreferenceCategory(getContext());
            // This category is added before the optional notification category, so it appears
            // first on screen and holds the leave-behaviour item, even though that item is created
            // after the notification switches.
            remoteSessionCat.setTitle(MainController.getInstance().getMessage(298));
            settings.addPreference(remoteSessionCat);

            // The notification switches use the same Mac-host and permission check as Key Lock.
            // The screen-blank notification also needs isHostAtLeast3000, the same as the Blank
            // Screen switch.
            if ((null != currentTask) && currentTask.isHostMac() && remoteControl) {
                // Notification category
                PreferenceCategory nc = new PreferenceCategory(getContext());
                nc.setTitle(MainController.getInstance().getMessage(547));
                settings.addPreference(nc);

                {   // Key Lock Notification
                    // Unlike the earlier switches, the stored Boolean is unboxed here with no null
                    // fallback, so these notification keys must already hold a value in
                    // MainController.
                    boolean keyLockNotification =
                        (Boolean) MainController.getInstance().getPreference("KeyLockNotification");
                    SwitchPreference keyLockNotificationPref = new SwitchPreference(getContext());
                    keyLockNotificationPref.setKey("KeyLockNotification");
                    keyLockNotificationPref.setTitle(MainController.getInstance().getMessage(400));
                    keyLockNotificationPref.setChecked(keyLockNotification);
                    nc.addPreference(keyLockNotificationPref);
                }

                {   // Screen Blanking Notification
                    if (currentTask.isHostAtLeast3000()) {
                        boolean screenBlankNotification =
                            (Boolean) MainController.getInstance().getPreference("ScreenBlankNotification");
                        SwitchPreference screenBlankNotificationPref = new SwitchPreference(getContext());
                        screenBlankNotificationPref.setKey("ScreenBlankNotification");
                        screenBlankNotificationPref.setTitle(MainController.getInstance().getMessage(235));
                        screenBlankNotificationPref.setChecked(screenBlankNotification);
                        nc.addPreference(screenBlankNotificationPref);
                    }
                }
            }

            // LeaveBehavior
            Integer leaveBehavior = (Integer)MainController.getInstance().getPreference("LeaveBehavior");
            ListPreference leaveBehaviorPref = new ListPreference(getContext());
            leaveBehaviorPref.setKey("LeaveBehavior");

            // The three labels pair by position with leaverc_values. When one is chosen,
            // applyPreferenceChange also sets or clears AlwaysUse.
            String[] leavebehavior_labels = { MainController.getInstance().getMessage(528), MainController.getInstance().getMessage(97), MainController.getInstance().getMessage(456) };
            leaveBehaviorPref.setEntries(leavebehavior_labels);
            leaveBehaviorPref.setEntryValues(R.array.leaverc_values);
            leaveBehaviorPref.setDialogTitle(MainController.getInstance().getMessage(307));
            leaveBehaviorPref.setTitle(MainController.getInstance().getMessage(307));
            leaveBehaviorPref.setValue("" + leaveBehavior);
            remoteSessionCat.addPreference(leaveBehaviorPref);
            
            //endregion
        }
        
        return settings;
    }
    
    /**
     * Builds summary text for given preference item
     * @param p - Preference item
     * @return summary text
     */
    protected String summaryFor(Preference p) {
        
        // List items show the label of their current value. For ColorQuality, the fallback flag is
        // read and unboxed directly, so it must be stored; when it is true, a second line with
        // message 333 is appended.
        if (p instanceof ListPreference) {
            // getEntry returns the label at the position of the current value. For example, with
            // labels [A, B] and values ["0", "1"], value "1" gives "B".
            String v = (String)((ListPreference)p).getEntry();
            // Special mapping for the Image quality preference
            if (p.getKey().equals("ColorQuality")
                    && ((Boolean)MainController.getInstance().getPreference("ColorQualityFallenback")).booleanValue()) {
                v += "\n" + MainController.getInstance().getMessage(333);
            }
            return v;
        } else if (p instanceof SwitchPreference) {
            // Every switch shows the shared on or off text from onSummary or offSummary, not text
            // specific to that switch.
            if (Boolean.valueOf(((SwitchPreference)p).isChecked())) {
                return onSummary();
            } else {
                return offSummary();
            }
        } else if (p instanceof VolumePreference) {
            // Volume shows its progress as plain text, for example 40 becomes "40".
            return ((VolumePreference)p).getProgress() + "";
        } else if (p instanceof JediSensitivityPreference) {
            return ((JediSensitivityPreference)p).genSummary();
        } else if (p instanceof EditTextPreference) {
            // Edit-text items show the MainController value stored under the same key;
            // createPreferenceScreen here adds none.
            return (String)MainController.getInstance().getPreference(p.getKey());
        }
        // Any other type, such as the plain hints item, gets an empty summary.
        return "";
    }
    
    /**
     * This method will be called upon a preference change or 
     * when the system explicitly wants to change an option.
     * @param key - the option's key
     * @param value - the new value
     */
    protected void applyPreferenceChange(String key, final String value) {
        // Each key has its own branch, and an unknown key does nothing. ColorQuality returns early
        // when the parsed value equals the stored Integer, so choosing the current quality again
        // sends nothing and leaves the fallback flag as it is.
        if ("ColorQuality".equals(key)) {
            int value_int = Integer.parseInt(value);
            if(value_int==((Integer)MainController.getInstance().getPreference(key)).intValue()){
                return;
            }
            // if the setting is changed then the fallback setting is bogus
            MainController.getInstance().setPreference("ColorQualityFallenback", false);
            // The fallback flag is cleared first, so summaryFor, which runs after this method in
            // onSharedPreferenceChanged, no longer adds the fallback line. The new number then
            // goes to the host through sendSpecialAction2.
            MainController.getInstance().setPreference("ColorQuality", value_int);
            final int finalValue = value_int;
            Sender.sendSpecialAction2(finalValue);
            broadcastTrack(LMITrackHelper.PROP_RC_COLOR_QUALITY_CHANGE, "" + true);
        }
        else if ("NetworkSpeed".equals(key)){
            int value_int = Integer.parseInt(value);
            MainController.getInstance().setPreference(key, value_int);
            // Network speed is always stored, but a value of 0 is not sent. For example, choosing
            // "2" stores 2 and calls sendSpecialAction2(2).
            if(value_int!=0) {
                final int finalValue1 = value_int;
                Sender.sendSpecialAction2(finalValue1);
            }
            broadcastTrack(LMITrackHelper.PROP_RC_NETWORK_SPEED_CHANGE, "" + true);
        }
        else if ("Resolution".equals(key)) {
            // The value is split at the first 'x': "1920x1080" gives width 1920 and height 1080. A
            // value without 'x' makes substring(0, -1) throw, and onSharedPreferenceChanged
            // catches and reports the exception.
            int positionOfX = value.indexOf('x');
            final int width = Integer.parseInt(value.substring(0,positionOfX));
            final int height = Integer.parseInt(value.substring(positionOfX+1,value.length()));

            log.debug("Res. change from "+connection.getScreen().getWidth()+"x"+connection.getScreen().getHeight()+" to "+width+"x"+height, FileLogger.ZONE_S+FileLogger.ZONE_X);
            // Nothing is stored or sent when the size equals the current screen size. For any
            // monitor after the first, the storage key gets the monitor offset as a suffix: offset
            // 2 stores under "Resolution_2", while offset 0 uses "Resolution".
            if(width!=connection.getScreen().getWidth() || height!=connection.getScreen().getHeight()){
                String resKey = key;
                int mon_index = connection.getScreen().getOffset();
                if(mon_index>0){
                    resKey = resKey+"_"+mon_index;
                }
                MainController.getInstance().setPreference(resKey, value);
                // The remote screen is marked as not initialised before the change is sent.
                // sendScreenChange is deferred through postToConnection rather than called here,
                // and the final width and height are captured for it.
                connection.setRemoteScreenInited(false);
                Sender.postToConnection(new Runnable(){
                    public void run(){
                        Sender.sendScreenChange(width, height);
                    }
                });
                broadcastTrack(LMITrackHelper.PROP_RC_SCREEN_RESOLUTION_CHANGE, "" + true);
            }
        }
        else if ("MouseScale".equals(key)){
            MainController.getInstance().setPreference(key, value);
            int mode = 0;
            try {
                // The value is stored first and then read back. A non-numeric string leaves mode
                // at 0, and setQuality receives the parsed scale.
                mode = Integer.valueOf((String) MainController.getInstance().getPreference(key));
            } catch (NumberFormatException e) {
                // Not a number: keep scale 0
            }
            connection.getScreen().setQuality(mode);
        }
        else if ("Monitor".equals(key)) {
            String[] mon_names = connection.getScreen().listNames();
            int index = 0;
            int mon_index = connection.getScreen().getOffset();
            // The name at the current offset is the current monitor. Choosing that same name skips
            // storing and sending, but the track event is still broadcast. Otherwise the loop
            // finds the position of the chosen name; if no name matches, index stays 0 and the
            // first monitor's id is sent.
            if(!value.equals(mon_names[mon_index])) {
                for(int i=0; i<mon_names.length; i++) {
                    if(value.equals(mon_names[i])) {
                        log.debug("Monitor change from "+mon_names[mon_index]+" ID:"+connection.getScreen().getTimestamp(mon_index)+" to "+mon_names[i]+" ID:"+connection.getScreen().getTimestamp(i), FileLogger.ZONE_S+FileLogger.ZONE_X);
                        index = i;
                        break;
                    }
                }
                MainController.getInstance().setPreference("Monitor", value);
                connection.setRemoteScreenInited(false);
                // The id is read at the chosen index before posting, so the Runnable sends a fixed
                // value.
                final long monitorId = connection.getScreen().getTimestamp(index);
                Sender.postToConnection(new Runnable(){
                    public void run(){
                        Sender.sendUserId(monitorId, true);
                    }
                });
            }
            broadcastTrack(LMITrackHelper.PROP_RC_MONITOR_CHANGE, "" + true);
        }
        else if ("WTS".equals( key ) ) {
            String[] wts_names = connection.getScreen().getNames();
            int[] wnt_ids = connection.getScreen().getCursorRects();
            int index = 0;
            int wts_index = connection.getScreen().getCount();
            // Follows the monitor branch, with getCount giving the current session index, but
            // choosing the current session again returns before broadcasting.
            if(value.equals(wts_names[wts_index])) {
                return;
            }
            for(int i=0; i<wts_names.length; i++) {
                if(value.equals(wts_names[i])) {
                    log.debug("WTS change from "+wts_names[wts_index]+" to "+wts_names[i], FileLogger.ZONE_S+FileLogger.ZONE_X);
                    index = i;
                    break;
                }
            }
            MainController.getInstance().setPreference(key, value);
            connection.setRemoteScreenInited(false);
            // The session id comes from getCursorRects at the matched index, so that array must
            // line up with getNames by position.
            final int sessionId = wnt_ids[index];
            Sender.postToConnection(new Runnable(){
                public void run(){
                    Sender.sendRefresh(sessionId);
                }
            });
            broadcastTrack(LMITrackHelper.PROP_RC_TERMINAL_SRV_SESS_CHANGE, "" + true);
        }
        else if ( "ScrollMode".equals( key ) ) { 
               int scrollMode = Integer.parseInt(value);
 
               if ((Boolean)MainController.getInstance().getPreferenceOr("JediMode", false)) {
                   // While motion control is on, choosing scroll mode 3 shows a warning and
                   // unchecks the JediMode switch on the UI thread. Unchecking writes false, which
                   // comes back through onSharedPreferenceChanged as a JediMode change.
                   if (scrollMode == 3) {
                       // Scroll mode 3 conflicts with motion control
                       new AlertDialog.Builder(getContext(), R.style.LMIAlertDialogTheme)
                       .setMessage(MainController.getInstance().getMessage(368))
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(final DialogInterface dialog, final int which) {
                           }
                       })
                       .setIcon(android.R.drawable.ic_dialog_alert).show();
                       
                       Runnable choice = new Runnable() {
                           public void run() {
                               // turn motion sensors off; the switch exists only where motion control is supported
                               SwitchPreference jediModePref = (SwitchPreference) getPreferenceScreen().findPreference("JediMode");
                               if (jediModePref != null)
                                   jediModePref.setChecked(false);
                           } // end run()
                       }; // end choice
                       FragmentActivity parent = getActivity();
                       MainController.getAppConfig().runOnUi(parent , choice);
                   }
               }

							 // Runs after the conflict check in every case, so mode 3 is applied
							 // even when motion control was on.
							 connection.getScreen().setFlags( scrollMode );
               broadcastTrack(LMITrackHelper.PROP_RC_MOUSE_MODE_CHANGE, "" + true);
        } // end if
        else if ( "JediMode".equals(key)) {
            Boolean jediOn = Boolean.parseBoolean(value);
            // Turning motion control on while the stored ScrollMode is 3 is refused: a warning
            // shows, the value is not stored, and the switch is unchecked on the UI thread. That
            // uncheck runs this branch again with false and stores it. The stored ScrollMode is
            // unboxed directly here.
            if (jediOn && (Integer) MainController.getInstance().getPreference("ScrollMode") == 3) {
                // motion control conflicts with scroll mode 3
                new AlertDialog.Builder(getContext(), R.style.LMIAlertDialogTheme)
                .setMessage(MainController.getInstance().getMessage(370))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
                
                Runnable choice = new Runnable() {
                    public void run() {
                        ((SwitchPreference) getPreferenceScreen().findPreference("JediMode")).setChecked(false);
                    } // end run()
                }; // end choice
                FragmentActivity parent = getActivity();
                MainController.getAppConfig().runOnUi(parent , choice);
            }
            else {
                MainController.getInstance().setPreference(key, jediOn);
            }
            // The presenter is updated in both cases, including a refused change. The instanceof
            // check skips any context that is not RCActivityProxy, and a null presenter is skipped
            // as well.
            if(getContext() instanceof RCActivityProxy){
                RemoteControlScreen s = ((RCActivityProxy)getContext()).getPresenter();
                if(s!=null){
                    s.updateJediMode();
                }
            }
            broadcastTrack(LMITrackHelper.PROP_RC_USE_MOTION_SENSORS_CHANGE, "" + true);
        } // end else if
        else if ( "JediSensitivity".equals(key)) {
            // Sensitivity goes straight to RemoteController, with no MainController value and no
            // track event.
            RemoteController.setJediSensitivity(Integer.parseInt(value));
        } // end else if
        else if ( "ScreenBlank".equals(key) || "KeyLock".equals(key) ) {
            // Either privacy switch sets RCPrivacyShown, stores its own Boolean, and then posts
            // sendZoom with zone 2 for ScreenBlank or 3 for KeyLock, plus 1 for on or 0 for off.
            // For example, turning KeyLock on sends (3, 1).
            MainController.getInstance().setPreference("RCPrivacyShown", true);
            final boolean val = Boolean.parseBoolean(value);
            if ("ScreenBlank".equals(key)) {
                MainController.getInstance().setPreference(key, val);
                broadcastTrack(LMITrackHelper.PROP_RC_BLANK_SCREEN_CHANGE, "" + true);
            }
            else if ("KeyLock".equals(key)) {
                MainController.getInstance().setPreference(key, val);
                broadcastTrack(LMITrackHelper.PROP_RC_LOCK_KEYBOARD_CHANGE, "" + true);
            }
            final int zone = "ScreenBlank".equals(key) ? 2 : 3;
            Sender.postToConnection(new Runnable() {
                    public void run() {
                        Sender.sendZoom(zone, val ? 1 : 0);
                    }
                });
        }
        else if ( "LockConsoleAlways".equals(key) ) {
            // No MainController value is written for this switch, so when the screen is rebuilt
            // its checked state comes only from isFitToScreen.
            final boolean val = Boolean.parseBoolean(value);
            // This value goes to the controller's lock-console state, not to a MainController
            // preference. It is sent as zone 6. It set the "item available" flag
            // (setToolbarShown), which hid the switch; the switch reads isFitToScreen ("active").
            RemoteController.getOrCreate(false).setFitToScreen(val);
            Sender.postToConnection(new Runnable() {
                public void run() {
                    Sender.sendZoom(6, val ? 1 : 0);
                }
            });
            broadcastTrack(LMITrackHelper.PROP_RC_LOCK_CONSOLE_CHANGE, "" + true);
        } // end else if
        else if ( "KeyLockNotification".equals(key) ) {
            // The notification switches only store their Boolean and broadcast; nothing is sent to
            // the host.
            Boolean keyLockNotification = Boolean.parseBoolean(value);
            MainController.getInstance().setPreference(key, keyLockNotification);
            broadcastTrack(LMITrackHelper.PROP_RC_LOCK_KEYBOARD_NOTIF_CHANGE, "" + true) ;
        } // end else if
        else if ( "ScreenBlankNotification".equals(key) ) {
            Boolean screenBlankNotification = Boolean.parseBoolean(value);
            MainController.getInstance().setPreference(key, screenBlankNotification);
            broadcastTrack(LMITrackHelper.PROP_RC_BLANK_SCREEN_NOTIF_CHANGE, "" + true);
        } // end else if
        else if ( "LeaveBehavior".equals(key) ) {
            // Values outside 0 to 2 are stored but leave AlwaysUse unchanged.
            int val = Integer.parseInt(value);
            MainController.getInstance().setPreference(key, val);
            // Values 1 and 2 set the AlwaysUse flag, 0 clears it
            if ( val == 2 || val == 1 )
                MainController.getInstance().setPreference("AlwaysUse", Boolean.TRUE);
            if ( val == 0 )
                MainController.getInstance().setPreference("AlwaysUse", Boolean.FALSE);
        } // end else if
        else if ( "HostVolume".equals(key) ) {
            // A positive volume starts the sound handler and zero stops it, and the volume is
            // applied in both cases. Without a handler, the value is still stored and the event
            // broadcast.
            int vol = Integer.parseInt(value);
            // Save preference
            MainController.getInstance().setPreference(key, vol);
            SoundPacketHandler sph = RemoteController.getOrCreate(false).getZoomState();
            if(sph!=null){
                if(vol>0)
                    sph.start();
                else
                    sph.stop();
                // Apply setting
                sph.setInputVolume(vol);
            }
            broadcastTrack(LMITrackHelper.PROP_RC_SOUND_VOLUME_CHANGE, "" + true);
        } // end else if
        else if ( "RemoteSoundQuality".equals(key) ) {
            // Values 0, 1 and 2 set bandwidths 32000, 64000 and 128000. For example, "1" stores 1
            // and sets 64000, and any other value is stored but changes no bandwidth.
            int vol = Integer.parseInt(value);
            // Save preference
            MainController.getInstance().setPreference(key, vol);
            // Apply settings
            switch(vol) {
            case 0:
                RemoteController.getOrCreate(false).getZoomState().setBandwidth2(32000);
                break;
            case 1:
                RemoteController.getOrCreate(false).getZoomState().setBandwidth2(64000);
                break;
            case 2:
                RemoteController.getOrCreate(false).getZoomState().setBandwidth2(128000);
                break;
            } // end switch
            broadcastTrack(LMITrackHelper.PROP_RC_SOUND_QUALITY_CHANGE, "" + true);
        } // end else if
    }

    /**
     * @return The summary shown for a switch based preference item that is off
     */
    protected String offSummary() {
        // summaryFor uses this for every switch that is off.
        return MainController.getInstance().getMessage(475);
    }

    /**
     * @return The summary shown for a switch based preference item that is on
     */
    protected String onSummary() {
        // summaryFor uses this for every switch that is on.
        return MainController.getInstance().getMessage(27);
    }
    
    /**
     * With run_on_ui, the refill is handed to runOnUi when an activity exists. Without an
     * activity, or when run_on_ui is false, the refill runs on the caller's thread, and a failure
     * there is swallowed and logged as an error. The null category means the existing item is
     * refilled in place and never added again.
     */
    public void refreshMonitorList(boolean run_on_ui) {
        if (monitorPref != null) {
            // Monitor list
            boolean modified = false;
            if (run_on_ui) {
                Runnable r = new Runnable() {
                    public void run () {
                        populateMonitorList(monitorPref, null);
                    }
                };
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MainController.getAppConfig().runOnUi(activity, r);

                modified = true;
                } // end if
            } // end if
            // Also reached when run_on_ui was true but getActivity() returned null, in which case
            // the refill runs directly on the caller's thread.
            if (modified == false) {
                try {
                    populateMonitorList(monitorPref, null);
                    modified = true;
                }
                catch (Exception e) {
                }
                if (modified == false) {
                    log.error("Cannot update list of available monitors!", FileLogger.ZONE_S+FileLogger.ZONE_R);
                }
            }
        } // end if
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        try{
            // If an activity is present but MainController is not initialised or has no connection
            // controller, the whole activity is finished and super.onCreate is skipped.
            Activity activity = getActivity();
            if(activity!=null && (!MainController.getInstance().isInitialized() || MainController.getInstance().getConnectionController(false)==null)){
                log.info("ConnectionController is NULL!!", FileLogger.ZONE_S+FileLogger.ZONE_U);
                activity.finish();
                return;
            }

            // The fragment becomes the controller's target screen before any item exists.
            // onPreferenceTreeClick later reaches the activity through this target.
            connection = RemoteController.getOrCreate(false);
            connection.setTargetScreen(this);
            super.onCreate(savedInstanceState);
            // Use a private temporary preference file and start it empty
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            getPreferenceManager().setSharedPreferencesName("Temp_prefs");
            // The name and mode are set before getSharedPreferences is called, so the editor
            // clears the temporary file. Each create therefore starts with an empty file, while
            // the real values stay in MainController.
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            editor.clear();
            editor.apply();
        }
        catch (Exception e)
        {
            // Errors are logged and reported rather than thrown, so a failure here can leave
            // connection null.
            log.errorWithThrowable("Error - onCreate()", e, FileLogger.ZONE_V+FileLogger.ZONE_S);
            CrashReporter.reportCrash(e);
        }
    }


    /**
     * True for the search, explorer and menu key codes. The event argument is not used.
     */
    public boolean isMenuKey(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_EXPLORER || keyCode == KeyEvent.KEYCODE_MENU);
    }

    /**
     * Same flow as refreshMonitorList, applied to the resolution item: handed to runOnUi when
     * requested and an activity exists, otherwise refilled directly, with failures only logged.
     */
    public void refreshResolutionList(boolean run_on_ui) {
        if (resolutionPref != null) {
            // Resolution list
            boolean modified = false;
            if (run_on_ui) {
                Runnable r = new Runnable() {
                    public void run () {
                        populateResolutionList(resolutionPref, null);
                    }
                };
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MainController.getAppConfig().runOnUi(activity, r);
                    modified = true;
                    
                } // end if
            } // end if
            if (modified == false) {
                 try {
                    populateResolutionList(resolutionPref, null);
                    modified = true;
                }
                catch (Exception e) {
                }
                if (modified == false) {                
                    log.error("Cannot update list of available resolutions!", FileLogger.ZONE_S+FileLogger.ZONE_R);
                }
            }
        } // end if
    }

    @Override
    public void onDestroy() {
        try{
            super.onDestroy();
            // The null check covers an onCreate that returned early or failed before connection
            // was set.
            if(connection!=null) {
                connection.clearTargetScreen();
                connection = null;
            }
        }
        catch (Exception e)
        {
            log.errorWithThrowable("Error - onDestroy()", e, FileLogger.ZONE_V+FileLogger.ZONE_S);
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onResume()
    {
        try{
            super.onResume();
            // Runs the same toggle whenever the fragment resumes while not hidden. The toggle
            // chooses fade-in or fade-out from the overlay layout's current visibility.
            if(!this.isHidden())
                toggleSettingsOverlay(getActivity(), this);
        }
        catch (Exception e) {
            log.errorWithThrowable("Error - onResume()", e, FileLogger.ZONE_V+FileLogger.ZONE_S);
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onStart(){
        try{
            super.onStart();
            prefs = getPreferenceManager().getSharedPreferences();
            // Registered here and removed in onStop, so values are applied only while the fragment
            // is started.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        catch (Exception e)
        {
            log.errorWithThrowable("Error - onStart()", e, FileLogger.ZONE_V+FileLogger.ZONE_S);
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onStop(){
        try{
            super.onStop();
            // Depends on prefs having been set in onStart; if it was not, the call throws, and the
            // catch reports the exception.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        catch (Exception e)
        {
            log.errorWithThrowable("Error - onStop()", e, FileLogger.ZONE_V+FileLogger.ZONE_S);
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference){
        // Only the hints item is handled here. Returning false lets the base class handle every
        // other click, such as opening list dialogs. The fragment manager comes from the
        // controller's target screen, which onCreate set to this fragment.
        if(preference.getKey().equals("RCHints")) {
            DialogFragment rchintsDialog = RcHintsDialog.Companion.getInstance();
            FragmentManager fm = RemoteController.getOrCreate(false).getTargetScreen().requireActivity().getSupportFragmentManager();
            if(fm!=null)
                rchintsDialog.show(fm, "dlgRCHints");
            return true;
        }
        else
            return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            log.trace("onSharedPreferenceChanged key:" + key, FileLogger.ZONE_S + FileLogger.ZONE_U);
            // The key comes from the temporary file and is looked up in the current screen. A key
            // with no matching item falls through every branch and does nothing.
            Preference p = getPreferenceScreen().findPreference(key);
            // Only list and switch items get their summary refreshed
            boolean split = false;
            String value = "";
            if (p instanceof ListPreference) {
                // List values are read from the file as strings, and switch values come from the
                // item's checked state. Volume reads an int and appends it to an empty string, for
                // example 35 becomes "35".
                value = sharedPreferences.getString(key, "");
                applyPreferenceChange(key, value);
                split = true;
            } else if (p instanceof SwitchPreference) {
                value = Boolean.valueOf(((SwitchPreference) p).isChecked()).toString();
                applyPreferenceChange(key, value);
                split = true;
            } else if (p instanceof VolumePreference) {
                value += sharedPreferences.getInt(key, 0);
                applyPreferenceChange(key, value);
            } else if (p instanceof EditTextPreference) {
                value = ((EditTextPreference) p).getText();
                applyPreferenceChange(key, value);
            }
            if (split == true) {
                p.setSummary(summaryFor(p));
            }
        } catch (Exception e) {
            // Any exception, including a number parse failure, is reported but not rethrown, so
            // the temporary file may already hold a value that MainController never received.
            CrashReporter.reportCrash(e);
        } // end try-catch
    } // end onSharedPreferenceChanged()

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Create the preference hierarchy
        PreferenceScreen preferenceScreen = createPreferenceScreen();
        // Finally, set the preference hierarchy as our screen
        setPreferenceScreen(preferenceScreen);
        // Set after setPreferenceScreen, when both items are in the tree. It disables the
        // sensitivity item while JediMode is off and is skipped when motion control is not
        // supported.
        Preference jediSensitivityPref = preferenceScreen.findPreference("JediSensitivity");
        if (jediSensitivityPref != null)
            jediSensitivityPref.setDependency("JediMode");

        // Initialize all summaries properly to match preference values
        for (int i=0; i<preferenceScreen.getPreferenceCount(); i++) {
            // Summaries are set one level down. Each top-level child is cast to a group, which
            // holds because createPreferenceScreen adds only categories at the top level.
            PreferenceGroup group = (PreferenceGroup)preferenceScreen.getPreference(i);
            for (int j=0; j<group.getPreferenceCount(); j++) {
                Preference p = group.getPreference(j);
                p.setSummary(summaryFor(p));
            }
        }
        // Runs last, after every item is in place, so the recursion reaches all categories and
        // their children.
        disableIconSpace(getPreferenceScreen());
    }
}

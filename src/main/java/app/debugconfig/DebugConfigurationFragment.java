/*
 * Builds a debug settings screen in code, shows each entry's current value as its summary, and
 * writes edits through to the MainController preference store. The widgets are backed by a
 * "Temp_prefs" SharedPreferences file that onCreate empties. onStart registers this fragment as a
 * change listener, and onStop unregisters it. onSharedPreferenceChanged turns each change into a
 * string and passes it to saveChangedValue, which stores it by widget type and runs side effects
 * for some keys. Action entries such as reset, send logs, delete logs and wipe credentials are
 * handled in onPreferenceTreeClick.
 */
package app.debugconfig;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.mivilin.ignition.android.ui.component.JediSensitivityPreference;
import com.mivilin.ignition.android.ui.component.VolumePreference;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.bga.FeedbackUtil;
import app.events.ErrorMessage;
import app.prefs.SecurePreferences;

public class DebugConfigurationFragment extends PreferenceFragmentCompat implements
                                                    SharedPreferences.OnSharedPreferenceChangeListener
{

    private static FileLogger.TagLogger log = FileLogger.createTagLogger( "DebugConfigurationFragment" );
    
    /**
     * Set in onAttach. Used as the context for new preferences and dialogs, and as the target of
     * setResult and finish.
     */
    private Activity             activity        = null;
    /**
     * True only while the reset loop in onPreferenceTreeClick copies stored values into the
     * widgets. saveChangedValue does nothing while it is set, so the change notifications caused
     * by that copy do not write the same values back.
     */
    private boolean              resettingConfig = false;
    /**
     * Assigned in onStart and used again in onStop, so unregistering always goes through the same
     * SharedPreferences instance that was registered.
     */
    private SharedPreferences    prefs;

    /**
     * Adds a preference that holds no value; its clicks reach onPreferenceTreeClick, which tells
     * the actions apart by key.
     */
    private void addActionPreference( PreferenceCategory category, String key, String title )
    {
        Preference preference = new Preference( activity );
        preference.setKey( key );
        preference.setTitle( title );
        category.addPreference( preference );
    }

    /**
     * Recurses through nested groups, so preferences at any depth lose their reserved icon space.
     * A null group is ignored.
     */
    private void clearIconSpace( PreferenceGroup pg )
    {
        if( pg == null )
        {
            return;
        }

        // Drop the reserved icon space on the group and all nested preferences
        pg.setIconSpaceReserved( false );
        for( int i = 0; i < pg.getPreferenceCount(); i++ )
        {
            if( pg.getPreference( i ) instanceof PreferenceGroup )
            {
                clearIconSpace( (PreferenceGroup)pg.getPreference( i ) );
            }
            else
            {
                pg.getPreference( i ).setIconSpaceReserved( false );
            }
        }
    }

    /**
     * Shows a confirmation that lists the files. The positive button deletes them off the UI
     * thread, and the negative button has no listener, so it only dismisses the dialog.
     */
    private void showDeleteConfirmation( List<String> lstFiles )
    {
        final AlertDialog dialog = new AlertDialog.Builder( activity, R.style.LMIAlertDialogTheme )
                .setNegativeButton( MainController.getInstance().getMessage( 184 ), null ).create();
        DialogInterface.OnClickListener invalidateTokensListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                // Deletion runs on a new thread so that file I/O does not block the UI thread.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        boolean allFilesDeleted = FileLogger.cleanupLogFiles( true );
                        if( !allFilesDeleted )
                        {
                            // showError creates and shows a dialog fragment, so it is posted back
                            // to the UI thread.
                            MainController.getAppConfig().runOnUi( activity, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showError( "Not all files have been successfully deleted." );
                                }
                            } );
                        }
                    }
                    
                }.start();
            }
        };
        dialog.setButton( AlertDialog.BUTTON_POSITIVE, MainController.getInstance().getMessage( 21 ), invalidateTokensListener );
        // For the files "a.log" and "b.log", the message is the header line followed by "a.log"
        // and "b.log", each on its own line.
        StringBuilder message = new StringBuilder( "The following files will be deleted: \n" );
        for( String fileName : lstFiles )
        {
        	message.append( fileName + "\n" );
        }
        dialog.setMessage( message );
        dialog.show();
    }

    private void showError( String text )
    {
        ErrorMessage message = new ErrorMessage( text );
        DialogFragment errorFragment = message.createFragment( null );
        // If MainController has no current fragment manager, the error is dropped without being
        // shown.
        FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
        if( fm != null )
        {
            errorFragment.show( fm, "dlgError" );
        }
    }

    /**
     * Builds one category holding the language list, two checkboxes and four action entries.
     * Initial widget values are read from MainController, not from the temporary preferences file.
     */
    protected PreferenceScreen buildPreferenceScreen()
    {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen( activity );        

        PreferenceCategory settingsCategory = new PreferenceCategory( activity );
        settingsCategory.setTitle( "Other" );
        screen.addPreference( settingsCategory );
        // Language
        ListPreference lp = new ListPreference( activity );
        lp.setTitle( "Language" );
        lp.setKey( "AppLanguage" );
        // "Automatic" is always the first choice, followed by the localization names. Entries and
        // entry values share one array, so the stored value is the displayed name: names A and B
        // give Automatic, A and B.
        List<String> strings = new ArrayList<String>();
        strings.add( "Automatic" );
        for( String language : MainController.getInstance().getLocalizationHandler().getNames() ) 
        {
            strings.add(language);
        }
        String[] values = strings.toArray(new String[0]);
        lp.setEntries(values);
        lp.setEntryValues(values);
        // The stored language must be a String, or this cast throws.
        lp.setValue( (String)MainController.getInstance().getPreference( "AppLanguage" ) );
        settingsCategory.addPreference( lp );
        // Keep debug-log enabled
        CheckBoxPreference debugLogs = new CheckBoxPreference( activity );
        debugLogs.setTitle( "Keep debug log enabled" );
        debugLogs.setKey( "DebugLogEnabled" );
        // The stored value must be a non-null Boolean, because it is unboxed here. The same holds
        // for the crash-dump flag below.
        debugLogs.setChecked( (Boolean)MainController.getInstance().getPreference( "DebugLogEnabled" ) );
        settingsCategory.addPreference( debugLogs );
        // Save crash dumps
        CheckBoxPreference saveCrashDumps = new CheckBoxPreference( activity );
        saveCrashDumps.setTitle( "Save crash dumps" );
        saveCrashDumps.setKey( "SaveCrashdumpsToSDCard" );
        saveCrashDumps.setChecked( (Boolean)MainController.getInstance().getPreference( "SaveCrashdumpsToSDCard" ) );
        settingsCategory.addPreference( saveCrashDumps );
        addActionPreference( settingsCategory, "send_logs", "Send logs" );
        addActionPreference( settingsCategory, "delete_logs", "Delete logs" );
        // Reset
        addActionPreference( settingsCategory, "reset_config", "Reset debug configuration" );
        // Wipe device credentials
        addActionPreference( settingsCategory, "wipe_device_info", "Wipe device credentials" );
        return screen;
    }

    /**
     * Hook for subclasses; the summary text itself comes from describeValue.
     */
    protected String summaryFor( Preference preferenceIn )
    {
        preferenceIn.getKey();
        return describeValue( preferenceIn );
    }

    /**
     * Picks the text by widget type. A list shows its visible entry, a checkbox shows the On/Off
     * labels, a volume shows its progress number, the sensitivity widget shows its own summary,
     * and an edit text shows the value MainController has stored. Anything else, including the
     * action entries, gets an empty summary.
     */
    protected String describeValue( Preference preferenceIn )
    {
        if( preferenceIn instanceof ListPreference )
        {
            // ListPreference.getEntry returns null when the current value matches no entry.
            return (String)((ListPreference)preferenceIn).getEntry();
        }

        if( preferenceIn instanceof CheckBoxPreference )
        {
            return ((CheckBoxPreference)preferenceIn).isChecked() ? getOnLabel() : getOffLabel();
        }

        if( preferenceIn instanceof VolumePreference )
        {
            return ((VolumePreference)preferenceIn).getProgress() + "";
        }

        if( preferenceIn instanceof JediSensitivityPreference )
        {
            return ((JediSensitivityPreference)preferenceIn).genSummary();
        }

        if( preferenceIn instanceof EditTextPreference )
        {
            return (String)MainController.getInstance().getPreference( preferenceIn.getKey() );
        }

        return "";
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );

        // The host context must be an Activity, or this cast throws.
        activity = (Activity)context;
    }

    protected void saveChangedValue( String key, String value )
    {

        // The key must match a widget on this screen; a key with no widget falls through every
        // branch and nothing is saved.
        Preference preference = getPreferenceScreen().findPreference( key );
        if( !resettingConfig)
        {
            if( preference instanceof CheckBoxPreference )
            {
                // parseBoolean gives true only for "true", ignoring case; any other text,
                // including null, gives false.
                boolean preferenceValue = Boolean.parseBoolean(value);
                MainController.getInstance().setPreference( key, preferenceValue );
            }
            else if( preference instanceof ListPreference )
            {
                MainController.getInstance().setPreference( key, value );
                String finalValue;
                if( key.equals( "AppLanguage" ) )
                {
                    // "Automatic" is turned into the device locale's language code, for example
                    // "en". Any other choice is passed on as the chosen name.
                    if (value.equals("Automatic"))
                    {
                        final Locale currentLocale = activity.getResources().getConfiguration().locale;
                        finalValue = currentLocale.getLanguage();
                    } else {
                        finalValue = value;
                    }

                    MainController.getInstance().setLocalizationLanguage(finalValue);
                }
                // Picking a non-empty server from the list clears the free-text URL, so only one
                // server source is set at a time. Clearing that text triggers a notification with
                // an empty value, and that branch does not clear the list, so the two keys do not
                // keep resetting each other.
                if( key.equals( "DebugCLSConnectionURLList" ) )
                {
                    if( !TextUtils.isEmpty( value ) )
                    {
                        EditTextPreference serverPref = (EditTextPreference)findPreference( "DebugCLSConnectionURL" );
                        serverPref.setSummary( "" );
                        serverPref.setText( "" );
                    }

                    // Hands the changed key and value back as the activity result with code 1002.
                    Intent intent = new Intent();
                    intent.putExtra( key, value );
                    activity.setResult( 1002, intent );
                }
            }
            else if( preference instanceof EditTextPreference )
            {
                MainController.getInstance().setPreference( key, value );
                preference.setSummary( value );
                // Mirror of the list case: a non-empty typed URL clears the server list selection,
                // and the result is reported the same way.
                if( key.equals( "DebugCLSConnectionURL" ) )
                {
                    if( !TextUtils.isEmpty( value ) )
                    {
                        ListPreference serverList = (ListPreference)findPreference( "DebugCLSConnectionURLList" );
                        serverList.setSummary( "" );
                        serverList.setValue( "" );
                    }

                    Intent intent = new Intent();
                    intent.putExtra( key, value );
                    activity.setResult( 1002, intent );
                }
                if( key.equals( "DebugCLSApiURL" ) )
                {
                    Intent intent = new Intent();
                    intent.putExtra( key, value );
                    activity.setResult( 1002, intent );
                }

                // Replaces the raw value saved above with a normalised one. "3" and "007" become
                // "3" and "7". "0", "-2" or "abc" become an empty string.
                if( key.equals( "ForceInterruptionPageNumber" ) )
                {
                    try
                    {
                        int num = Integer.parseInt( value );
                        if( num > 0 )
                        {
                            MainController.getInstance().setPreference( "ForceInterruptionPageNumber", String.valueOf( num ) );
                        }
                        else
                        {// equals 0 or negative
                            MainController.getInstance().setPreference( "ForceInterruptionPageNumber", "" );
                        }
                    }
                    catch( NumberFormatException nfe )
                    {
                        // no valid integer, disable the value
                        MainController.getInstance().setPreference( "ForceInterruptionPageNumber", "" );
                    }
                }
            }
        }
    }

    /**
     * Overridable label for an unchecked box in summaries.
     */
    protected String getOffLabel()
    {
        return "Off";
    }

    /**
     * Overridable label for a checked box in summaries.
     */
    protected String getOnLabel()
    {
        return "On";
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Close the screen when there is no connection controller
        if( MainController.getInstance().getConnectionController( false ) == null )
        {
            log.error( "ConnectionController is NULL!!!", FileLogger.defaultZones );
            // Runs before super.onCreate, so it uses the activity already set in onAttach.
            activity.finish();
        }
        super.onCreate( savedInstanceState );

        // Mode 0 is Context.MODE_PRIVATE. Emptying the temporary file keeps widget values from an
        // earlier visit from showing up. apply writes to disk asynchronously.
        getPreferenceManager().setSharedPreferencesMode( 0 );
        getPreferenceManager().setSharedPreferencesName("Temp_prefs");
        SharedPreferences tempPrefs = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor tempPrefsEditor = tempPrefs.edit();
        tempPrefsEditor.clear();
        tempPrefsEditor.apply();
    }

    /**
     * Returns true only for the search, explorer and menu key codes, which tells a caller to drop
     * those key events.
     */
    public boolean isIgnoredKey( int keyCode, KeyEvent event )
    {
        // search, explorer and menu keys are ignored
        if( keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_EXPLORER
                || keyCode == KeyEvent.KEYCODE_MENU )
        {
            return true;
        }

        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // prefs is assigned only here, and onStop unregisters through it.
        prefs = getPreferenceManager().getSharedPreferences();
        // register for preference changed notifications
        prefs.registerOnSharedPreferenceChangeListener( this );
    }

    /**
     * Failures while stopping are logged and sent to the crash reporter instead of being rethrown.
     */
    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            
            // unregister for preference changed notifications
            prefs.unregisterOnSharedPreferenceChangeListener( this );
        }
        catch( Exception ex )
        {
            log.errorWithThrowable( "Error - onStop()", ex, FileLogger.ZONE_V + FileLogger.ZONE_S );
            CrashReporter.reportCrash( ex );
        }
    }

    /**
     * Always returns false, so the default click handling still runs after each action.
     */
    @Override
    public boolean onPreferenceTreeClick( Preference preference )
    {
        String key = preference.getKey();
        if( "reset_config".equals( key ) )
        {
            resettingConfig = true;
            // For each debug key that has a matching widget, copies the stored value into it when
            // the types agree: Boolean into a checkbox, or String into a list. Other combinations
            // are skipped.
            for( String storedKey : SecurePreferences.debugKeys )
            {
                Object value = MainController.getInstance().getPreference( storedKey );
                Preference preferenceUI = getPreferenceScreen().findPreference( storedKey );
                if( value instanceof Boolean && preferenceUI instanceof CheckBoxPreference )
                {
                    CheckBoxPreference cbPref = (CheckBoxPreference)preferenceUI;
                    cbPref.setChecked( (Boolean)value );
                    // The checkbox summary is refreshed here because the value was set directly on
                    // the widget.
                    cbPref.setSummary( summaryFor( cbPref ) );
                }
                else if( value instanceof String && preferenceUI instanceof ListPreference )
                {
                    ((ListPreference)preferenceUI).setValue( (String)value );
                }
            }
            resettingConfig = false;
        }
        else if( "send_logs".equals( key ) )
        {
            FeedbackUtil.sendFeedbackWithLogs( true );
        }
        else if( "delete_logs".equals( key ) )
        {
            // With files present, the confirmation dialog takes over and the method returns early;
            // otherwise a plain notice with a single button is shown.
            List<String> lstFiles = FileLogger.listLogFiles();
            AlertDialog alert;
            if( lstFiles.size() > 0 )
            {            
                showDeleteConfirmation( lstFiles );
                return false;
            }
            else
            { 
                alert = new AlertDialog.Builder( activity, R.style.LMIAlertDialogTheme ).create();
                alert.setButton( AlertDialog.BUTTON_POSITIVE, MainController.getInstance().getMessage( 21 ), (DialogInterface.OnClickListener)null );               
                alert.setMessage( "No files can be deleted." );
            }
            alert.show();
        }
        else if( "wipe_device_info".equals( key ) )
        {
            AlertDialog alert;
            // Uses the screen's context rather than the stored activity. setCancelable(false)
            // means the user must answer Yes or No.
            alert =  new AlertDialog.Builder( getPreferenceScreen().getContext(), R.style.LMIAlertDialogTheme ).create();
            alert.setTitle( "Wipe device preferences" );
            alert.setMessage( "Are you sure to wipe ?" );
            alert.setCancelable( false );
            
            alert.setButton( AlertDialog.BUTTON_POSITIVE, "Yes",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Removes the device id, login credentials, local device key and
                            // device-properties hash, then confirms with a toast. It sets result
                            // code 1002 with no intent.
                            MainController mainController = MainController.getInstance();
                            mainController.removePreference("deviceid");
                            mainController.clearLoginCredentials();
                            mainController.removePreference("devicekeylocal");
                            mainController.removePreference("DevicePropertiesStateHash");
                            Toast toast = Toast.makeText(getPreferenceScreen().getContext(), "Device credentials wiped.", Toast.LENGTH_SHORT);
                            toast.show();
                            DebugConfigurationFragment.this.activity.setResult( 1002, null );
                        }
                    } );
            alert.setButton( AlertDialog.BUTTON_NEGATIVE, "No",
                    new DialogInterface.OnClickListener()
                    {
                        // Empty on purpose: the button only dismisses the dialog.
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {

                        }
                    } );
            alert.show();
            
            
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences preferences, String key )
    {
        try
        {
            log.trace( "onSharedPreferenceChanged key:" + key, FileLogger.ZONE_S + FileLogger.ZONE_U );
            boolean summariesUpdated = false;
            // Keys without a widget on this screen, such as writes made by onCreate's clear, are
            // ignored.
            Preference preference = getPreferenceScreen().findPreference( key );
            if( null != preference )
            {
                String value = null;
                if( preference instanceof ListPreference )
                {
                    // A missing value is read as an empty string.
                    value = preferences.getString( key, "" );
                    saveChangedValue( key, value );
                    summariesUpdated = true;
                }
                else if( preference instanceof CheckBoxPreference )
                {
                    // The checkbox state is read from the widget rather than from the
                    // SharedPreferences argument.
                    value = Boolean.valueOf( ((CheckBoxPreference)preference).isChecked() ).toString();
                    saveChangedValue( key, value );
                    summariesUpdated = true;
                }
                else if( preference instanceof VolumePreference )
                {
                    // A volume is saved but its summary is not refreshed, because summariesUpdated
                    // stays false. saveChangedValue sets the summary of an edit text itself.
                    value = preferences.getInt( key, 0 ) + "";
                    saveChangedValue( key, value );
                }
                else if( preference instanceof EditTextPreference )
                {
                    value = ((EditTextPreference)preference).getText();
                    saveChangedValue( key, value );
                }

                // Update the summary
                if( summariesUpdated )
                {
                    preference.setSummary( summaryFor( preference ) );
                }
            }
        }
        catch( Exception ex )
        {
            // Any failure while handling the change is sent to the crash reporter instead of being
            // rethrown.
            CrashReporter.reportCrash( ex );
        }
    }

    @Override
    public void onCreatePreferences( Bundle savedInstanceState,
                                     String rootKey )
    {
        setPreferenceScreen( buildPreferenceScreen() );
        PreferenceGroup preferenceCategory = null;
        Preference preference = null;
        for( int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++ )
        {
            // Every top-level child must be a group, or this cast throws. Only the direct children
            // of each category get a summary.
            preferenceCategory = (PreferenceGroup)getPreferenceScreen().getPreference( i );
            for( int j = 0; j < preferenceCategory.getPreferenceCount(); j++ )
            {
                preference = preferenceCategory.getPreference( j );
                preference.setSummary( summaryFor( preference ) );
            }
        }
        // Runs after the summaries are set, on the whole screen.
        clearIconSpace( getPreferenceScreen() );
    }
}

package app.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import app.errors.UiDispatcher;
import app.prefs.SecurePreferences;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Base for controllers that hold the current context and the preferences bound from it. Until
 * setContext gets a non-null context, prefs is null: getPreference returns null, getPreferenceOr
 * returns the default, and setPreference only logs.
 */
public abstract class BaseController
{
    /**
     * Cached result of checkPreviousCrash, filled by setCrashFlag before it writes the flag. Null
     * means not cached, so the next check reads the store again.
     */
    private static Boolean  crashFlag  = null;
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("ControllerBase");

    /**
     * Dispatcher used to run actions on the attached activity.
     */
    private UiDispatcher helper;
    protected SecurePreferences prefs;
    /**
     * The current context (activity).
     */
    protected Context context = null;

    protected BaseController(UiDispatcher helper)
    {
        // A null dispatcher is replaced, so getHelper never returns null.
        this.helper = helper != null? helper : new UiDispatcher();
    }

    /**
     * WARN: This method won't work in the BaseController constructor, because it needs fully initialized
     *       Preference handling.
     *
     * @return the stored "previous_crash" flag (cleared once read as true),
     *         or null if the preferences are not initialized yet
     */
    protected static Boolean checkPreviousCrash()
    {
        // try to query
        if (crashFlag != null)
        {
            // Once setCrashFlag has cached the value, this keeps returning what was stored before
            // this run wrote its own flag.
            return crashFlag;
        }

        // A null return here is treated as "too early": no instance has been created with a
        // context yet.
        SecurePreferences prefs = SecurePreferences.getInstance(null);
        if (prefs == null)
        {
            if (FileLogger.consoleEnabled)
            {
                log.error("Too early, there is no preferences singleton initialized with a context.", FileLogger.ZONE_T);
            }
            return null;
        }

        Boolean key = (Boolean) prefs.get("previous_crash");
        // A true flag is removed from the store as it is read.
        if (key)
        {
            // delete if true
            clearCrashFlag();
        }

        return key;
    }

    protected static void clearCrashFlag()
    {
        SecurePreferences.getInstance(null).remove("previous_crash");
        // Dropping the cache makes the next check read the store again.
        crashFlag = null;
    }

    protected static void setCrashFlag()
    {
        // read the previous value before overwriting it
        if (crashFlag == null)
        {
            // Must run before the write below. Otherwise the flag this run writes would be read
            // back as a previous crash.
            crashFlag = checkPreviousCrash();
        }

        SecurePreferences prefs = SecurePreferences.getInstance(null);
        if (prefs == null)
        {
            log.error("No context, can not write preferences.", FileLogger.ZONE_T);
            return;
        }

        prefs.set("previous_crash", Boolean.TRUE);
    }
    
    public Context getContext()
    {
        return context;
    }

    public Context getApplicationContext()
    {
        return context != null ? this.context.getApplicationContext() : null;
    }

    public AppCompatActivity getAppCompatActivity()
    {
        if (this.context instanceof AppCompatActivity)
        {
            return (AppCompatActivity)this.context;
        }

        return null;
    }

    /**
     * Get preference value.
     *
     * @param   name String   name of the preference value.
     * @return  value of the preference, or null
     */
    @Deprecated
    public Object getPreference(String name)
    {
        if (prefs != null)
        {
            return prefs.get(name);
        }

        return null;
    }

    /**
     * Get preference value or default.
     *
     * @param   name String   name of the preference value.
     * @param   defaultValue  value returned when the preference is missing
     * @return  value of the preference, or defaultValue
     */
    public Object getPreferenceOr(String name, Object defaultValue)
    {
        // A stored null counts as missing and yields defaultValue.
        if (prefs != null)
        {
            Object pref = prefs.get(name);
            if (pref != null)
            {
                return pref;
            }
        }

        return defaultValue;
    }

    public Resources getResources()
    {
        return this.context != null? this.context.getResources() : null;
    }

    public UiDispatcher getHelper()
    {
        return helper;
    }

    /**
     * Removes the preference.
     *
     * @param  name   String   name of the value.
     */
    public void removePreference(String name)
    {
        prefs.remove(name);
    }

    public void runOnActivity(Runnable action)
    {
        // When the context is null or not an Activity, for example an application context, the
        // action is dropped without running.
        if (this.context != null && this.context instanceof Activity)
        {
            getHelper().runOnUi((Activity) this.context, action);
        }
    }
    
    /**
     * Attach an activity to the Controller.
     * 
     * @param activity the activity to attach
     */
    public void attachActivity(AppCompatActivity activity)
    {
        setContext(activity);
    }

    /**
     * Sets the context and do some common initialization.
     * @param context the new context
     */
    public void setContext(Context context)
    {
        this.context = context;
        if (context != null)
        {
            // Preferences are bound once, from the application context. Later context changes keep
            // the same instance.
            if (this.prefs == null)
            {
                this.prefs = SecurePreferences.getInstance(context.getApplicationContext());
            }
        }    
    }

    /**
     * Set preference value
     *
     * @param   name String   name of the preference value.
     * @param   value Object   value to set
     */
    public void setPreference(String name, Object value)
    {
        if (prefs != null)
        {
            prefs.set(name, value);
        }
        else
        {
            log.error("Preferences is null!", FileLogger.defaultZones);
        }
    }

    public void ensureActivity(AppCompatActivity c) 
    {
        // Attaches only when no context is set; an existing context is never replaced here.
        if (getContext() == null)
        {
            attachActivity(c);
        }
    }
}

/*
 * Shows a HostConnectFragment built from all of the intent extras, and closes when there are none.
 * As fragments attach, the outgoing one is asked to validate its passcode and the incoming one has
 * its input cleared before it becomes the current fragment. Keys go to the current fragment when
 * it is a View.OnKeyListener, and menu items go to it before Up finishes the activity. onStart
 * finishes the activity unless the main controller reports isReady.
 */
package com.mivilin.ignition.android.ui.screen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.mivilin.ignition.android.util.FileLogger;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.dialog.HostConnectFragment;
import app.dialog.RsaInputValidator;

public class HostLoginActivity extends FragmentHolderActivity
{
    private static final FileLogger.TagLogger LOG5 = FileLogger.createTagLogger("HostLoginActivity");

    /**
     * Null until the first fragment attaches; the key and menu handlers allow for that through
     * their instanceof and null checks.
     */
    Fragment fragment = null;

    @Override
    public void onAttachFragment(Fragment frag)
    {
        // The outgoing fragment is validated before the new fragment's input is cleared.
        if (fragment != null && fragment instanceof RsaInputValidator)
            ((RsaInputValidator) fragment).isValidPasscode("onAttachFragment()");

        // Clear input when the fragment is brought to the foreground.
        if (frag != null && frag instanceof RsaInputValidator)
            ((RsaInputValidator) frag).clearInput();

        // fragment is assigned after super.onAttachFragment, so the check above still refers to the previous
        // fragment.
        super.onAttachFragment(frag);
        fragment = frag;
    }

    // ****************************************************************************************************
    // Activity lifecycle.
    // ****************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG5.logBanner(savedInstanceState == null ? "CREATING HOST LOGIN ACTIVITY" : "RECREATING HOST LOGIN ACTIVITY");
        try
        {
            // Errors from base creation are logged and reported, and the extras are still checked
            // below.
            enableCustomActionBar();
            super.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            LOG5.errorWithThrowable("Error - onCreate()", e, FileLogger.ZONE_U);
            CrashReporter.reportCrash(e);
        }

        // Get the data from the intent, data details required for the host login screen.
        Bundle data = getIntent().getExtras();

        // Sanity check - must have data.
        if (data != null && !data.isEmpty())
        {
            // On recreation the fragment manager restores the existing fragment and back stack.
            if (savedInstanceState != null)
                return;
            Fragment newFragment = new HostConnectFragment();
            newFragment.setArguments(data);
            // The tag and the back stack name are both FragmentEmptyPage. Because of the back
            // stack entry, Back first removes this fragment before it closes the activity.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, newFragment, "FragmentEmptyPage").addToBackStack("FragmentEmptyPage").commit();
        }
        else finish();
    }



    @Override
    public void onDestroy()
    {
        LOG5.logBanner("DESTROYING HOST LOGIN ACTIVITY");
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            // When fragment is null or not an OnKeyListener, the key is reported as handled
            // without reaching the default handling. Exceptions are reported and return false.
            if (fragment instanceof View.OnKeyListener && !((View.OnKeyListener) fragment).onKey(fragment.getView(), keyCode, event))
                return super.onKeyDown(keyCode, event);
            else
                return true;
        }
        catch (Exception e)
        {
            CrashReporter.reportCrash(e);
            return false;
        }
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        try
        {
            // Key releases follow the same rule as presses.
            if (fragment instanceof View.OnKeyListener && !((View.OnKeyListener) fragment).onKey(fragment.getView(), keyCode, event))
                return super.onKeyUp(keyCode, event);
            else
                return true;
        }
        catch (Exception e)
        {
            CrashReporter.reportCrash(e);
            return false;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        if (fragment != null)
        {
            result = fragment.onOptionsItemSelected(item);
        }

        // The Up button closes this activity unless the fragment has already handled it.
        if (!result && (item.getItemId() == android.R.id.home))
        {
            finish();
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }



    @Override
    protected void onResume()
    {
        LOG5.logBanner("RESUMING HOST LOGIN ACTIVITY");
        super.onResume();
    }



    @Override
    protected void onStart()
    {
        LOG5.logBanner("STARTING HOST LOGIN ACTIVITY");
        try
        {
            super.onStart();

            // Unlike the extra security screen, this one requires isReady rather than
            // isInitialized; otherwise it closes right after starting.
            if (!MainController.getInstance().isReady())
            {
                finish();
                return;
            }
        }
        catch (Exception e)
        {
            // A failure in the base onStart or in the check is logged and reported, and the
            // activity stays open.
            LOG5.errorWithThrowable("Error - onStart()", e, FileLogger.ZONE_U);
            CrashReporter.reportCrash(e);
        }
    }



    @Override
    public void onStop()
    {
        LOG5.logBanner("STOPPING HOST LOGIN ACTIVITY");
        super.onStop();
    }
}

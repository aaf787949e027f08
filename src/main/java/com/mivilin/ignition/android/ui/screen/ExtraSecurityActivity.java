/*
 * Shows an ExtraSecurityFragment built from all of the intent extras, and finishes at once when
 * there are none. onAttachFragment asks the previously attached fragment to validate its passcode,
 * clears the input of the new one and then records the new one as current. Key events go to that
 * fragment when it implements View.OnKeyListener. Menu selections go to it before the Up button
 * closes the activity, and onStart closes the screen if the main controller is not initialized.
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
import app.dialog.ExtraSecurityFragment;
import app.dialog.RsaInputValidator;

public class ExtraSecurityActivity extends FragmentHolderActivity
{
    private static final FileLogger.TagLogger LOG4 = FileLogger.createTagLogger("ExtraSecurityActivity");

    /**
     * The most recently attached fragment. onAttachFragment reads it before overwriting it, so
     * during that call it still holds the previous fragment.
     */
    Fragment fragment = null;

    @Override
    public void onAttachFragment(Fragment frag)
    {
        // Runs on the outgoing fragment before the incoming one has its input cleared.
        if (fragment != null && fragment instanceof RsaInputValidator)
            ((RsaInputValidator) fragment).isValidPasscode("onAttachFragment()");

        // Clear input when the fragment is brought to the foreground.
        if (frag != null && frag instanceof RsaInputValidator)
            ((RsaInputValidator) frag).clearInput();

        super.onAttachFragment(frag);
        fragment = frag;
    }

    // ****************************************************************************************************
    // Activity lifecycle.
    // ****************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG4.logBanner(savedInstanceState == null ? "CREATING EXTRA SECURITY ACTIVITY" : "RECREATING EXTRA SECURITY ACTIVITY");
        try
        {
            // Errors from base creation are logged and reported, and the extras are still read
            // below.
            enableCustomActionBar();
            super.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            LOG4.errorWithThrowable("Error - onCreate()", e, FileLogger.ZONE_U);
            CrashReporter.reportCrash(e);
        }

        // Get the data from the intent, data details required for the extra security screen.
        Bundle data = getIntent().getExtras();

        // Sanity check - must have data.
        if (data != null && !data.isEmpty())
        {
            Fragment newFragment = new ExtraSecurityFragment();
            newFragment.setArguments(data);
            // Skipped on recreation, when the fragment manager restores the fragment it had. The
            // back stack entry makes Back pop the fragment before it closes the activity.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, newFragment, "FragmentExtraSecurity").addToBackStack("FragmentEmptyPage").commit();
        }
        else finish();
    }



    @Override
    public void onDestroy()
    {
        LOG4.logBanner("DESTROYING EXTRA SECURITY ACTIVITY");
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            // When fragment is null or not an OnKeyListener, the condition is false and the key is
            // reported as handled without reaching the default handling. Exceptions are reported
            // and return false.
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
        LOG4.logBanner("RESUMING EXTRA SECURITY ACTIVITY");
        super.onResume();
    }



    @Override
    protected void onStart()
    {
        LOG4.logBanner("STARTING EXTRA SECURITY ACTIVITY");
        try
        {
            super.onStart();

            // This check runs after super.onStart; without an initialised controller the activity
            // closes (the sign-in that waits for the code has one, not yet a ready session).
            if (!MainController.getInstance().isInitialized())
            {
                finish();
                return;
            }
        }
        catch (Exception e)
        {
            LOG4.errorWithThrowable("Error - onStart()", e, FileLogger.ZONE_U);
            CrashReporter.reportCrash(e);
        }
    }



    @Override
    public void onStop()
    {
        LOG4.logBanner("STOPPING EXTRA SECURITY ACTIVITY");
        super.onStop();
    }
}

/*
 * Hosts a BgaListFragment for one remote host. The host is chosen by the ID in the "selectedhost"
 * intent extra and looked up in the connection controller's current computer list; if no host
 * matches, the activity finishes. onAttachFragment keeps a reference to the fragment. Key presses
 * and menu selections go to the fragment first and fall back to the activity's defaults when it
 * declines. On destroy the fragment is asked to schedule a host load, and onStart closes the
 * screen if the main controller is not initialized.
 */
package com.mivilin.ignition.android.ui.screen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.util.FileLogger;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.dialog.BgaListFragment;

public class BGAActivity extends FragmentHolderActivity {
    private static final FileLogger.TagLogger LOG3 = FileLogger.createTagLogger("BGAActivity");

    /**
     * Set in onAttachFragment rather than onCreate, so it also points at a fragment restored after
     * recreation.
     */
    BgaListFragment bgaFragment = null;

    @Override
    public void onAttachFragment(Fragment frag) {
        super.onAttachFragment(frag);

        if (frag instanceof BgaListFragment) {
            bgaFragment = (BgaListFragment) frag;
        }
    }


    // ****************************************************************************************************
    // Activity lifecycle.
    // ****************************************************************************************************



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG3.logBanner(savedInstanceState == null ? "CREATING THE RC BGA ACTIVITY" : "RECREATING RC BGA ACTIVITY");

        try
        {
            // A failure here is logged and reported, and onCreate carries on, so the host lookup
            // below still runs.
            enableCustomActionBar();
            super.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            LOG3.errorWithThrowable("Error - onCreate()", e, FileLogger.ZONE_U);
            CrashReporter.reportCrash(e);
        }

        // Get the ID of the remote host from the intent data.
        Long lHostID = getIntent().getLongExtra("selectedhost", -1L);

        // Find the host in the current computer list.
        Host ahost = null;
        // -1 is the ID used when the extra is missing. A missing controller or list leaves ahost
        // null, which finishes the activity.
        SiteConnectionController x = MainController.getInstance().getConnectionController(false);
        ComputerList _cl = (x != null)? x.getCurrentComputerList2(): null;
        if(_cl != null)
        {
            ahost = _cl.getHostByID(lHostID);
        }

        // Sanity check - must have a host object.
        if (ahost != null) {
            Bundle bundle = new Bundle();

            // The fragment receives the Host object itself, not just its ID, together with the
            // standalone flag.
            bundle.putSerializable("selectedhost", ahost);
            bundle.putBoolean("standAloneMode", true);

            BgaListFragment frag = new BgaListFragment();
            frag.setArguments(bundle);


            // Added only on first creation. On recreation the fragment manager restores the
            // earlier fragment, and the one built above goes unused.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag, "BGAFragment").addToBackStack("BGAFragment").commit();
        } else {
            finish();
        }
    }



    @Override
    public void onDestroy()
    {
        LOG3.logBanner("DESTROYING RC BGA ACTIVITY");

        if (bgaFragment != null) {
            // The fragment gets this request before the activity's own teardown in
            // super.onDestroy.
            bgaFragment.scheduleHostLoad();
        }

        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            // The fragment sees the key first, and the default handling runs only when onKey
            // returns false. Any exception is reported and the key counts as unhandled.
            if(!bgaFragment.onKey(bgaFragment.getView(), keyCode, event))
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
            // Key releases take the same path as presses, through the fragment's onKey.
            if(!bgaFragment.onKey(bgaFragment.getView(), keyCode, event))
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

        if (bgaFragment != null) {
            result = bgaFragment.onOptionsItemSelected(item);
        }

        // The Up button closes this activity unless the fragment has already handled it.
        if (!result && (item.getItemId() == android.R.id.home)) {
            finish();
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume()
    {
        LOG3.logBanner("RESUMING RC BGA ACTIVITY");
        super.onResume();
    }



    @Override
    protected void onStart()
    {
        LOG3.logBanner("STARTING RC BGA ACTIVITY");
        try
        {
            super.onStart();

            // Checked after super.onStart; without an initialized main controller the screen
            // closes instead of staying open.
            if (!MainController.getInstance().isInitialized())
            {
                finish();
                return;
            }
        }
        catch (Exception e)
        {
            LOG3.errorWithThrowable("Error - onStart()", e, FileLogger.ZONE_U);
            CrashReporter.reportCrash(e);
        }
    }


    @Override
    public void onStop()
    {
        LOG3.logBanner("STOPPING RC BGA ACTIVITY");
        super.onStop();
    }
}

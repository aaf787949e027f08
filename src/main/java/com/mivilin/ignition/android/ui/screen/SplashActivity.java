/*
 * Shows a splash layout and, 1200 ms after each resume, starts MainActivityProxy and finishes,
 * using a background thread that onPause cancels by clearing the shared field.
 */
package com.mivilin.ignition.android.ui.screen;

import android.content.Intent;
import android.os.Bundle;

import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

public class SplashActivity extends OrientedActivity
{
    private final int splashDelayMs = 1200;
    /**
     * Volatile so the waiting thread sees the null written by onPause, or the newer thread written
     * by a later onResume. Comparing against this field is how a stale thread knows to stop.
     */
    private volatile Thread splashThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before setContentView, so the splash layout is inflated with this theme.
        setTheme(R.style.Theme_MiviLin_Splash);

        setContentView(R.layout.screen_splash);
    }

    @Override
    protected void onPause()
    {
        splashThread = null;

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        splashThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // An interrupt only ends the wait early; the check below still decides whether
                    // to continue.
                    Thread.sleep(splashDelayMs);
                } catch (InterruptedException e)
                {
                }

                // Only continue if this thread was not cancelled or replaced meanwhile.
                if (splashThread != null && equals(splashThread))
                {
                    // Start the main activity.
                    Intent newIntent = new Intent(SplashActivity.this, MainActivityProxy.class);
                    startActivity(newIntent);

                    // Finish this activity, as we don't need it anymore.
                    finish();
                }
            }
        };
        splashThread.start();
    }
}

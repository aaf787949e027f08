package com.mivilin.ignition.android.rc.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivilin.ignition.android.AppController;
import com.mivilin.ignition.android.errorhandling.ErrorReporter;
import com.mivilin.ignition.android.logging.AppLog;
import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.net.NetworkSession;
import com.mivilin.ignitionpro.android.R;

/**
 * This class represents a Linux remote control activity based on a WebView.
 */
public class LinuxRemoteControlActivity extends AppCompatActivity
{
    // ------------------------------------------- Private constants ----------
    private static final AppLog.LogWriter logger = AppLog.getLogger("LinuxRemoteControlActivity");

    // ------------------------------------------- Private properties ---------
    private long hostId = 0;
    private boolean remoteControlStarted = false;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Bundle containing the activity's previously
     * saved state.  (If the activity has never
     * existed before <em>savedInstanceState</em>
     * is null).
     */
    // ********** APPLICATION LIFECYCLE - onCreate (public)
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Only the log text differs between a fresh start and a recreation from saved state.
        if (savedInstanceState == null)
        {
            logger.info("CREATING THE LINUX RC ACTIVITY");
        }
        else
        {
            logger.info("RECREATING THE LINUX RC ACTIVITY");
        }

        // Any exception thrown during setup is reported and swallowed. The activity then stays
        // open in whatever state it had reached, for example with no page loaded.
        try
        {
            super.onCreate(savedInstanceState);

            // super.onCreate must run before this early exit because Android requires it even when
            // the activity finishes at once. Without an initialized controller, nothing below is
            // set up and the remote control is never reported as started.
            if (! AppController.getInstance().isInitialized())
            {
                finish();
                return;
            }
            // Defaults to 0 when the extra is missing. onDestroy uses it to end the session and to
            // look up the host version.
            hostId = getIntent().getLongExtra("SelectedHost", 0);

            // if app lock flag is enabled we disable taking screenshots
            final boolean lockEnabled = (Boolean) AppController.getInstance().getPreference("appLock", Boolean.FALSE);

            // The preference defaults to false when unset. FLAG_SECURE keeps the remote screen out
            // of screenshots and the recent-apps preview.
            if (lockEnabled)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            setContentView(R.layout.screen_rc_linux); //load the activity layout

            // set the activity title from the host description
            getSupportActionBar().a(
                    getIntent().getStringExtra("HostDescription") +
                            " - " + AppController.getInstance().getLocalizedText(532));
            getSupportActionBar().b(true);

            // The layout loaded above must contain this id. Otherwise webView is null and the next
            // call throws into the catch.
            final WebView webView = findViewById(R.id.linux_webview);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
                {
                    logger.debug("Loading URL: " + request.getUrl(), AppLog.CATEGORY_WEB);
                    // Returning false keeps every navigation, including redirects, inside this
                    // WebView instead of handing it to another app. The override only adds
                    // logging.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    logger.debug("Finished loading URL: " + url, AppLog.CATEGORY_WEB);
                }

                @Override
                public void onReceivedError(final WebView view, final WebResourceRequest request,
                                            final WebResourceError error)
                {
                    // Load errors are only logged. The page is neither retried nor closed.
                    logger.info("Error: " + error + " during request: " + request, AppLog.CATEGORY_WEB);
                }
            });

            // Clear cache and history
            webView.clearCache(true);
            // Together with LOAD_NO_CACHE below, each session starts with no earlier pages or
            // cached content.
            webView.clearHistory();

            final WebSettings settings = webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setLoadsImagesAutomatically(true);
            settings.setJavaScriptEnabled(true);
            // Lets the loaded page's scripts open windows without a user gesture.
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportZoom(true);
            settings.setDisplayZoomControls(true);

            // Use a default WebChromeClient
            webView.setWebChromeClient(new WebChromeClient() {});
            // If the intent has no extras, this throws. The catch below reports it, and
            // onRemoteControlStarted is skipped.
            webView.loadUrl(getIntent().getExtras().getString("ConnectURL"));

            // This is reached only when every setup step above succeeded. onDestroy calls
            // onRemoteControlEnded with the same hostId.
            AppController.getInstance().onRemoteControlStarted();
            remoteControlStarted = true;
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Post-activity creation callback
     *
     * @see android.app.Activity#onPostCreate(android.os.Bundle).
     */
    // ********** APPLICATION LIFECYCLE - onPostCreate (protected)
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Like the other lifecycle overrides, a failure in super is reported, not rethrown, so it
        // cannot crash the app.
        try
        {
            super.onPostCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     *
     * @see android.app.Activity#onStart().
     */
    // ********** APPLICATION LIFECYCLE - onStart (protected)
    @Override
    protected void onStart()
    {
        logger.info("STARTING THE LINUX RC ACTIVITY");

        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when the activity resumes.
     *
     * @see android.app.Activity#onResume().
     */
    // ********** APPLICATION LIFECYCLE - onResume (protected)
    @Override
    protected void onResume()
    {
        logger.info("RESUMING THE LINUX RC ACTIVITY");

        try
        {
            super.onResume();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when the activity has finished resuming.
     *
     * @see android.app.Activity#onPostResume().
     */
    // ********** APPLICATION LIFECYCLE - onPostResume (protected)
    @Override
    protected void onPostResume()
    {
        try
        {
            super.onPostResume();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when an item in the options menu has been selected.
     *
     * @param item The selected menu item
     * @return Return false to allow normal menu processing to proceed, true to
     * consume it here.
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem).
     */
    // ********** UI EVENTS - onOptionsItemSelected (public)
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result;

        result = false;

        switch (item.getItemId())
        {
            // Only the home item is handled here. Other items return false so normal menu
            // processing continues.
            case android.R.id.home:
                finish();
                result = true;
                break;
        }

        return result;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish()
    {
        logger.info("FINISHING THE RC ACTIVITY");
        // call super.finish as soon as possible
        super.finish();
    }

    /**
     * Save instance state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        logger.info("SAVING THE RC ACTIVITY");
        try
        {
            super.onSaveInstanceState(outState);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     *
     * @see android.app.Activity#onPause().
     */
    // ********** APPLICATION LIFECYCLE - onPause (protected)
    @Override
    protected void onPause()
    {
        logger.info("PAUSING THE LINUX RC ACTIVITY");

        try
        {
            super.onPause();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when the activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one.
     *
     * @see android.app.Activity#onStop().
     */
    // ********** APPLICATION LIFECYCLE - onStop (protected)
    @Override
    protected void onStop()
    {
        logger.info("STOPPING THE LINUX RC ACTIVITY");

        try
        {
            super.onStop();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     *
     * @see android.app.Activity#onDestroy().
     */
    // ********** APPLICATION LIFECYCLE - onDestroy (public)
    @Override
    public void onDestroy()
    {
        logger.info("DESTROYING THE LINUX RC ACTIVITY");

        try
        {
            final WebView webView = findViewById(R.id.linux_webview);
            if (webView != null)
            {
                webView.stopLoading();
                webView.destroy();
            }

            // super runs next, and the end-of-session bookkeeping follows it.
            super.onDestroy();

            if (! remoteControlStarted)
            {
                return;
            }

            final AppController appController = AppController.getInstance();
            final NetworkSession session = appController.getSession(false);
            // This is called before the session is used, so it still runs if the lookups below
            // throw. If they do throw, the tracking event is not sent.
            appController.onRemoteControlEnded(hostId);

            // Track disconnection
            final Bundle props = new Bundle();
            // These values are fixed for every Linux session end.
            props.putBoolean(LMITrackHelper.PROP_AUTO_LOGIN, false);
            props.putString(LMITrackHelper.PROP_LOGIN_TYPE, "Local");
            props.putString(LMITrackHelper.PROP_REMOTE_OS, "Linux");

            // Stays empty when there is no computer list or no host with this id, for example when
            // hostId is 0.
            String hostVersion = "";
            ComputerList hosts;
            hosts = session.getComputerList();
            if (hosts != null)
            {
                final Host host = hosts.getHostByID(hostId);
                if (host != null)
                {
                    hostVersion = host.getHostVersion();
                }
            }
            props.putString(LMITrackHelper.PROP_HOST_VERSION, hostVersion);
            LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_RC_END).addProperties(props).send();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called to process touch screen events.
     *
     * @see android.app.Activity#dispatchTouchEvent
     */
    // ********** UI EVENTS - dispatchTouchEvent (public)
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
        // When super throws, the event is reported as not handled.
        boolean result = false;

        try
        {
            result = super.dispatchTouchEvent(event);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        return result;
    }

    /**
     * Called when a new hardware key event occurs.
     *
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent).
     */
    // ********** UI EVENTS - dispatchKeyEvent (public)
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        boolean result = false;

        try
        {
            result = super.dispatchKeyEvent(event);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        return result;
    }

    /**
     * Called when the screen is touched.
     *
     * @see android.app.Activity#onTouchEvent.
     */
    // ********** UI EVENTS - onTouchEvent (public)
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        try
        {
            result = super.onTouchEvent(event);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }

        return result;
    }

    /**
     * Called when configuration was changed, e.g. device rotated.
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration).
     */
    // ********** UI EVENTS - onConfigurationChanged (public)
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * This is called when the overall system is running low on memory.
     */
    // ********** UI EVENTS - onLowMemory (public)
    @Override
    public void onLowMemory()
    {
        // Only logs. Nothing is released here.
        logger.warn("WARNING! System is running low on memory!", AppLog.CATEGORY_SYSTEM + AppLog.CATEGORY_MEMORY);
    }
}

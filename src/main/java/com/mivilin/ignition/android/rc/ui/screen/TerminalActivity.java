/*
 * Hosts a WebView that opens the terminal web page given by the intent's "ConnectURL" extra. On
 * the first navigation it rewrites a /term URL to /xterm, and from then on it fetches the xterm
 * .js requests itself through OkHttp so it can read their response headers. Headers prefixed
 * "Lmi-" fill the host version, terminal name and OS fields. onDestroy combines those fields with
 * the host from the current computer list to log the host out and send the EVENT_RC_END tracking
 * event. onResume offers a special-keys keyboard dialog once per activity instance, and onClick
 * handles its buttons; most lifecycle and input callbacks send superclass exceptions to the crash
 * reporter.
 */
package com.mivilin.ignition.android.rc.ui.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import app.events.ErrorMessage;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;

import app.crash.CrashReporter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity to host a WebView with appropriate settings to view a linux or mac
 * terminal window via the builtin web based application.
 */
public class TerminalActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
    private static final FileLogger.TagLogger LOG = FileLogger.createTagLogger("TerminalActivity");
    /**
     * Bundle key under which keyboardPromptShown is saved and restored when the activity is
     * recreated.
     */
    private static String STATE_KEY = TerminalActivity.class.getSimpleName() + ":aaa";

    /**
     * Read from the "selectedhost" extra, 0 when absent; used for usage registration, for logout
     * and for the computer-list lookup in onDestroy.
     */
    private long hostId = 0;
    /**
     * Set before the keyboard prompt is considered, so onResume offers it at most once per
     * activity instance; the saved-state round trip keeps a recreated activity from prompting
     * again.
     */
    private boolean keyboardPromptShown = false;

    /**
     * The fields from here on are filled from "Lmi-" response headers while xterm scripts are
     * intercepted; null means the header was never seen, and onDestroy then falls back to host
     * data or leaves the property out.
     */
    private String hostVersion = null;
    private String termName = null;
    private String remoteOs = null;
    private String remoteOsArch = null;
    private String remoteOsVersion = null;

    /**
     * A failing key dispatch is reported and the event is treated as not handled (false) instead
     * of crashing the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * Same guard as for key events: a failing touch dispatch is reported and the event counts as
     * not consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /**
     * The home button, a failed terminal load and an uninitialized controller all end the activity
     * through here.
     */
    @Override
    public void finish() {
        LOG.logBanner("FINISHING THE TERMINAL ACTIVITY");
        super.finish();
    }

    /**
     * The dialog built in onResume routes all three buttons here; the preference written for the
     * neutral button is the one onResume checks, so later instances skip the prompt.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int buttonType) {
        // Neutral (message 228, the "never again" label) stores the "never offer again" preference
        // (it was stored for negative). Positive opens a Play Store search. Negative only
        // dismisses the dialog.
        if (buttonType == DialogInterface.BUTTON_NEUTRAL)
            MainController.getInstance().setPreference("linuxSoftKeyboardsNeverOfferAgain", true);
        else if (buttonType == DialogInterface.BUTTON_POSITIVE)
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/search?q=special%20keys%20keyboard&c=apps")));
    }

    /**
     * Reports a failing superclass configuration change instead of letting it crash.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Any exception in the setup below is reported and swallowed, which leaves the activity open
     * with whatever was set up before the failure.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LOG.logBanner((savedInstanceState == null ? "CREATING" : "RECREATING") + " THE TERMINAL ACTIVITY");

        try {
            super.onCreate(savedInstanceState);

            // Exits before any preference or message lookup; finish still leads to onDestroy,
            // which then runs its logout and tracking with hostId still 0.
            if (!MainController.getInstance().isInitialized()) {
                finish();
                return;
            }

            // The theme is applied before setContentView so the inflated layout uses it.
            setTheme(R.style.Theme_MiviLin);

            // The title shown in the action bar comes from the "HostDescription" extra.
            hostId = getIntent().getLongExtra("selectedhost", 0);

            // check security settings
            if ((Boolean) MainController.getInstance().getPreferenceOr("appLock", false))
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);

            setContentView(R.layout.screen_terminal);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Enabling the custom-view flag and clearing the title flag makes the custom
                // layout replace the default title.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setCustomView(R.layout.custom_actionbar);
                TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.ab_title);
                title.setText(getIntent().getStringExtra("HostDescription"));
            }

            WebView wv = (WebView) findViewById(R.id.terminal_webview);
            wv.setWebViewClient(new WebViewClient() {
                // Becomes true once a /term navigation has been swapped for /xterm. Until then
                // shouldInterceptRequest passes everything through; afterwards
                // shouldOverrideUrlLoading stops rewriting.
                private boolean redirected = false;

                /**
                 * Checks if the url points to /term and rewrites it to point
                 * to /xterm instead.
                 */
                private String rewriteTermUrl(String url) {
                    // Matching is case-insensitive and covers both the page itself (ending in
                    // /term) and anything below it (containing /term/).
                    if (!url.toLowerCase().endsWith("/term") && !url.toLowerCase().contains("/term/"))
                        return url;

                    int termIdx = url.toLowerCase().indexOf("/term");
                    return url.substring(0, termIdx) + "/xterm" + url.substring(termIdx + 5);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    LOG.debug("Finished loading URL: " + url, FileLogger.ZONE_R);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    LOG.error("Error: " + error + " during request: " + request, FileLogger.ZONE_R);

                    // Only failures of the terminal page or its resources close the activity and
                    // post an ErrorMessage; errors on other URLs are just logged.
                    final String url = request.getUrl().toString();
                    if (url.contains("/xterm") || url.endsWith("/term.html")) {
                        // Handle all errors for /xterm and /term.html
                        finish();

                        MainFlows.Companion.postEvent(new ErrorMessage(MainController.getInstance().getRawMessage(479)));
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                  WebResourceRequest request) {
                    // Returning null lets the WebView load the resource normally, which is what
                    // happens for every request before the redirect.
                    if (!redirected)
                        return null;

                    try {
                        final String url = request.getUrl().toString();
                        final String fixedUrl = rewriteTermUrl(url);

                        // Only .js files under /xterm are fetched here; every other request falls
                        // through to the null return.
                        if (redirected && fixedUrl.contains("/xterm")) {
                            // Intercept and manually serve xterm script resources
                            // so appropriate response headers can be read
                            if (fixedUrl.endsWith(".js")) {
                                LOG.debug("Intercepting request: " + fixedUrl
                                        + (fixedUrl.equals(url) ? " " : " (instead of the original: " + url) + " (TERM)",
                                        FileLogger.ZONE_R);

                                // A new client is built for each intercepted script. The default
                                // client keeps no cookies, hence the explicit Cookie header taken
                                // from the WebView's cookie store.
                                final OkHttpClient shachou = new OkHttpClient.Builder().build();
                                Request.Builder requestBuilder = new Request.Builder().url(fixedUrl);

                                // The WebView's request headers are copied so the server gets the
                                // same request; header() replaces rather than appends, so each
                                // name carries one value.
                                for (String k : request.getRequestHeaders().keySet())
                                    requestBuilder = requestBuilder.header(k, request.getRequestHeaders().get(k));
                                requestBuilder = requestBuilder.header("Cookie", CookieManager.getInstance().getCookie(fixedUrl));

                                // Blocks the WebView worker thread calling this method until the
                                // response arrives.
                                final Response response = shachou.newCall(requestBuilder.build()).execute();

                                // OkHttp follows redirects, so a different final URL means the
                                // script was redirected; the WebView then fetches it again itself,
                                // and that response's headers go unread.
                                if (!response.request().url().toString().equalsIgnoreCase(fixedUrl)) {
                                    // On redirect, let the WebView handle the redirected url by itself
                                    response.close();
                                    return null;
                                }

                                // response.header(h) yields the last value for a name, so the map
                                // passed to the WebView holds one value per header name.
                                final Map<String, String> map = new HashMap<>();
                                for (String h : response.headers().names()) {
                                    final String v = response.header(h);
                                    if (h.toLowerCase().startsWith("lmi-")) {
                                        // Log all LMI-specific response headers
                                        LOG.debug("LMI-specific response header found: " + h
                                                + " = " + v + " (TERM)", FileLogger.ZONE_R);

                                        // Handle specific LMI headers that carry important
                                        // data (e.g. remote OS or term name)
                                        if (h.equalsIgnoreCase("Lmi-Host-Version"))
                                            hostVersion = v;
                                        else if (h.equalsIgnoreCase("Lmi-Term-Name"))
                                            termName = v;
                                        else if (h.equalsIgnoreCase("Lmi-Os-Name"))
                                            remoteOs = v;
                                        else if (h.equalsIgnoreCase("Lmi-Os-Arch"))
                                            remoteOsArch = v;
                                        else if (h.equalsIgnoreCase("Lmi-Os-Version"))
                                            remoteOsVersion = v;
                                    }
                                    map.put(h, v);
                                }

                                // The fallbacks apply only when a header is missing; a present
                                // content-type is passed on unchanged.
                                final String mime = response.header("content-type", "text/html");
                                final String enc = response.header("content-encoding", "utf-8");
                                final WebResourceResponse resourceResp =
                                        new WebResourceResponse(mime, enc, response.body().byteStream());
                                // WebResourceResponse rejects an empty reason phrase, so 200
                                // always gets "OK" and other codes get the server's message or
                                // "OK" when it is blank. A 404 with "Not Found" keeps that phrase;
                                // a 404 with an empty message gets "OK".
                                final int code = response.code();
                                try {
                                    resourceResp.setStatusCodeAndReasonPhrase(code, code == 200
                                            ? "OK" : TextUtils.isEmpty(response.message())
                                            ? "OK" : response.message());
                                } catch (RuntimeException e) {
                                    // Closing releases the body stream before rethrowing; the
                                    // outer catch then logs the error and returns null, so the
                                    // WebView loads the script itself.
                                    response.close();
                                    throw e;
                                }

                                resourceResp.setResponseHeaders(map);
                                // The body stream now belongs to the WebView, which reads it, so
                                // the response is not closed here.
                                return resourceResp;
                            }
                        }
                    } catch (Exception any) {
                        // Any failure while fetching falls back to normal WebView loading, so an
                        // interception error never blocks the script.
                        LOG.errorWithThrowable("Cannot intercept HTTP request.", any, FileLogger.ZONE_R);
                    }

                    return null;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Only the first rewritable navigation is redirected. Every later navigation,
                    // including further /term URLs, loads unchanged.
                    if (!redirected) {
                        final String url = request.getUrl().toString();
                        final String fixedUrl = rewriteTermUrl(url);
                        if (!fixedUrl.equalsIgnoreCase(url)) {
                            // Load the rewritten /xterm URL instead of the original /term one
                            LOG.debug("Instead of original (" + url + ") loading URL: " + fixedUrl + " (TERM)",
                                    FileLogger.ZONE_R);
                            // Loading the rewritten URL and returning true cancels the original
                            // /term navigation.
                            view.loadUrl(fixedUrl);
                            redirected = true;
                            // We are loading the new URL
                            return true;
                        } else
                            LOG.debug("Loading original URL: " + url + " (TERM)", FileLogger.ZONE_R);
                    }

                    // Let the web view load the URL itself
                    return false;
                }
            });

            // Dropping the cache and history, together with LOAD_NO_CACHE below, makes each
            // session fetch its resources from the network.
            wv.clearCache(true);
            wv.clearHistory();
            final CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are refused for this WebView, and flush writes the current
            // cookie state to storage.
            cookieManager.setAcceptThirdPartyCookies(wv, false);
            cookieManager.flush();

            WebSettings wvs = wv.getSettings();
            wvs.setCacheMode(WebSettings.LOAD_NO_CACHE);
            wvs.setLoadsImagesAutomatically(true);
            wvs.setJavaScriptEnabled(true);
            wvs.setJavaScriptCanOpenWindowsAutomatically(true);
            wvs.setDatabaseEnabled(true);
            wvs.setAllowContentAccess(true);
            wvs.setDomStorageEnabled(true);

            // Zoom and both kinds of zoom controls are all turned off.
            wvs.setSupportZoom(false);
            wvs.setDisplayZoomControls(false);
            wvs.setBuiltInZoomControls(false);

            // getExtras() is null when the intent has no extras; the resulting exception is caught
            // and reported, leaving an empty WebView.
            wv.loadUrl(getIntent().getExtras().getString("ConnectURL"));
            MainController.getInstance().runLocalization2();
            // Paired with hostLogout2 in onDestroy under the same activity name.
            MainController.getInstance().registerHostUsage(hostId, TerminalActivity.class.getSimpleName());
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onDestroy() {
        LOG.logBanner("DESTROYING THE TERMINAL ACTIVITY");

        try {
            super.onDestroy();

            // The connection controller is fetched first and used only if a header value is
            // missing.
            final MainController mainCtrl = MainController.getInstance();
            final SiteConnectionController connCtrl = mainCtrl.getConnectionController(false);
            // Logout runs before the tracking properties are built, so a failure while assembling
            // the event cannot skip it.
            mainCtrl.hostLogout2(hostId, TerminalActivity.class.getSimpleName());

            final Bundle params = new Bundle();
            params.putBoolean(LMITrackHelper.PROP_AUTO_LOGIN, false);
            params.putString(LMITrackHelper.PROP_LOGIN_TYPE, "Local");

            Host h = null;
            // The computer-list lookup happens only when either header value is missing; h stays
            // null if the list or the host is absent.
            if (hostVersion == null || remoteOs == null) {
                // If host version or remote os is not available try to get it
                // from the current computer list
                final ComputerList list = connCtrl.getCurrentComputerList2();
                if (list != null)
                    h = list.getHostByID(hostId);
            }

            // Prefer host version and OS from the response headers
            params.putString(LMITrackHelper.PROP_HOST_VERSION, hostVersion != null
                    ? hostVersion : (h != null ? h.getHostVersion() : ""));
            // A header value wins. Otherwise the default is "Linux", replaced by "Mac" for a Mac
            // host or "Win" for a host that is neither Mac nor Linux; with no host the default
            // stays. The host version falls back to the host's version, or "" when h is null.
            if (remoteOs != null)
                params.putString(LMITrackHelper.PROP_REMOTE_OS, remoteOs);
            else {
                params.putString(LMITrackHelper.PROP_REMOTE_OS, "Linux");

                if (h != null) {
                    if (h.isMac())
                        params.putString(LMITrackHelper.PROP_REMOTE_OS, "Mac");
                    else if (!h.isLinux())
                        params.putString(LMITrackHelper.PROP_REMOTE_OS, "Win");
                }
            }

            // Set these from the response headers if they are available
            if (remoteOsVersion != null)
                params.putString(LMITrackHelper.PROP_REMOTE_OS_VERSION, remoteOsVersion);
            // Arch, version and terminal name have no fallback and are left out when no header
            // supplied them.
            if (remoteOsArch != null)
                params.putString(LMITrackHelper.PROP_REMOTE_OS_ARCH, remoteOsArch);
            if (termName != null)
                params.putString(LMITrackHelper.PROP_REMOTE_TERM_NAME, termName);

            // The assembled properties are copied into a new EVENT_RC_END event, which is sent
            // right away.
            LMITrackHelper.TrackEvent event = LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_RC_END);
            event.properties.putAll(params);
            event.send();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onLowMemory() {
        // Only logs the warning; nothing is released.
        LOG.warning("WARNING! System is running low on memory!", FileLogger.ZONE_U + FileLogger.ZONE_S);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the activity;
        // other items return false for default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        LOG.logBanner("PAUSING THE TERMINAL ACTIVITY");
        try {
            super.onPause();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onPostCreate(savedInstanceState);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onPostResume() {
        try {
            super.onPostResume();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so a restored true suppresses the prompt in the
        // next onResume; a missing key keeps the current value.
        keyboardPromptShown = savedInstanceState.getBoolean(STATE_KEY, keyboardPromptShown);
    }

    @Override
    protected void onResume() {
        LOG.logBanner("RESUMING THE TERMINAL ACTIVITY");

        try {
            super.onResume();

            // Setting the flag first means a failure while building the dialog is not retried on
            // the next resume.
            if (!keyboardPromptShown) {
                keyboardPromptShown = true;

                // Prompt user to install special keyboard
                if (!(Boolean) MainController.getInstance().getPreferenceOr(
                        "linuxSoftKeyboardsNeverOfferAgain", false)) {

                    // The activity itself is the listener for every button, so all choices are
                    // handled in onClick.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                            R.style.LMIAlertDialogTheme);

                    final MainController mainCtrl = MainController.getInstance();
                    builder.setTitle(mainCtrl.getRawMessage(381));
                    builder.setMessage(mainCtrl.getRawMessage(241));
                    builder.setPositiveButton(mainCtrl.getRawMessage(121), this);
                    builder.setNegativeButton(mainCtrl.getRawMessage(21), this);
                    builder.setNeutralButton(mainCtrl.getRawMessage(228), this);

                    builder.create().show();
                }
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LOG.logBanner("SAVING THE TERMINAL ACTIVITY");

        try {
            super.onSaveInstanceState(outState);
            // Stored after the superclass call so the flag travels with the rest of the saved
            // state.
            outState.putBoolean(STATE_KEY, keyboardPromptShown);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onStart() {
        LOG.logBanner("STARTING THE TERMINAL ACTIVITY");

        try {
            super.onStart();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    protected void onStop() {
        LOG.logBanner("STOPPING THE TERMINAL ACTIVITY");

        try {
            super.onStop();
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Same guard as dispatchTouchEvent: an exception is reported and the event counts as not
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
            return false;
        }
    }
}

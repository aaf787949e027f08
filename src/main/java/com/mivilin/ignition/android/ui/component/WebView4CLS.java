/*
 * Hosts a login flow in a WebView: it tracks page loads, takes login parameters from a redirect
 * URL, and reports each load's start, progress and result to a LoginFragment found under a stored
 * fragment tag. PageClient drives the loading flag: onPageStarted sets it and records pendingUrl
 * for the first start that is not a javascript: or data: URL, and onPageFinished, onReceivedError
 * or onReceivedSslError report a result and clear it. getParameterValue reads values first from
 * jsParams filled on a redirect match, then from the last finished URL's query. Some links are
 * handed to an external browser instead of loading in place, and fragment notices are sent only
 * while the view is visible.
 */
package com.mivilin.ignition.android.ui.component;

import static com.mivilin.ignition.android.util.FileLogger.INFO;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_W;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.dialog.LoginFragment;
import app.errors.AppInfo;
import com.mivilin.ignition.android.util.FileLogger;

public class WebView4CLS extends WebView {

    protected static FileLogger.TagLogger log = FileLogger.createTagLogger("WebView4CLS");
    /**
     * When true, configureSettings exposes a JsHtmlBridge as HTMLOUT and onPageFinished sends each
     * page's HTML to it.
     */
    private static boolean debugJsBridge = false;
    /**
     * Path keywords that make shouldOverrideUrlLoading open a link externally; matching ignores
     * case.
     */
    private static final List<String> skipUrlKeywords =
                                Arrays.asList("terms", "conditions", "privacy");
    private long lastLoadTime = 0;

    private String parentFragmentTag = null;
    /**
     * Set by loadUrl for every non-javascript: URL it is asked to load.
     */
    private String lastStartedUrl = null;
    /**
     * First URL of the current load, set by onPageStarted when a load begins.
     */
    private String pendingUrl = null;
    /**
     * URL of the last page whose finish was accepted by onPageFinished; getLastUrlParameter reads
     * its query.
     */
    private String lastLoadedUrl = null;

    /**
     * Maps the lower-cased first URL of a load to the URL it finished on, so after a redirect
     * chain the key is the start and the value the end.
     */
    private HashMap<String, String> cachedValues = new HashMap<>();

    /**
     * True from the start of a load until a result is reported; volatile so reads from other
     * threads see the latest value.
     */
    protected volatile boolean loading = false;
    /**
     * Starts at -1; in this class only restoreState changes it.
     */
    private int contentHeight = -1;
    /**
     * Parameters taken from the connection controller when a finished URL matches its redirect
     * prefix; cleared and refilled on each match.
     */
    private HashMap<String, String> jsParams = new HashMap<>();

    /**
     * Set when a finished URL contains registration.aspx, cleared on login.aspx or after a
     * successful redirect; passed through to handleLoadResult.
     */
    private boolean registrationPage = false;

    public WebView4CLS(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configureSettings();
    }

    private String getLastUrlParameter(String paramName) {
        return this.getUrlParameter(paramName, lastLoadedUrl);
    }

    /**
     * Returns the decoded value of the first query pair whose key equals paramName exactly, with
     * case counting. Example: for "id" and a URL ending "?a=1&id=x%20y" the pairs are "a=1" and
     * "id=x%20y", giving "x y". A null URL, one without '?', or a matching pair with no value part
     * such as "id=" or "id" gives null; a decoding error is logged and also gives null.
     */
    private String getUrlParameter(String paramName, String urlString) {
        String ret = null;
        if (urlString != null && urlString.indexOf("?") > -1) {
            try {
                String queryParts = urlString.substring(urlString.indexOf("?") + 1);
                String[] parts = queryParts.split("&");
                boolean found = false;
                for (String part : parts) {
                    String[] keyValue = part.split("=");
                    if (keyValue[0].equals(paramName) && keyValue.length > 1) {
                        found = true;
                        ret = URLDecoder.decode(keyValue[1]);
                        break;
                    }
                }
                if (!found) {
                    ret = null;
                }
            } catch (Exception e) {
                log.error("getParameter(" + paramName + "," + urlString + ") " + e.toString(), ZONE_W + INFO);
            }
        }
        return ret;
    }

    /**
     * Installs the page and chrome clients that drive the loading state, then enables JavaScript
     * and cookies while turning off form and password saving, caching, multiple windows,
     * script-opened windows, wide viewport and zoom.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        this.setWebViewClient(new PageClient());
        this.setWebChromeClient(new ChromeClient());
        // Set cookie policies.
        CookieManager.getInstance().setAcceptCookie(true);
        // Set rendering policies.
        this.getSettings().setSaveFormData(false);
        this.getSettings().setSavePassword(false);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setSupportMultipleWindows(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setUseWideViewPort(false);
        this.getSettings().setLoadWithOverviewMode(false);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setSupportZoom(false);
        // Additional settings for debugging.
        if(debugJsBridge) {
            this.addJavascriptInterface(new JsHtmlBridge(this), "HTMLOUT");
        }
    }

    /**
     * Removes every cookie only when the flag is true; with false it does nothing.
     */
    public static void clearCookies(boolean iClearLeftovers) {
        if (iClearLeftovers) {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    public int getContentHeightByJavaScript() {
        return contentHeight;
    }

    public String getLastFinallyLoadedURL() {
        return lastLoadedUrl;
    }

    public String getLastLoadedStartURL() {
        return lastStartedUrl;
    }

    /**
     * Always null here; getParameterValue consults it last, so a subclass override can add a
     * further source.
     */
    public String getFallbackParameter(String name) {
        return null;
    }

    @Override
    public void loadUrl(String url) {
        if( url != null ) {
            // javascript: calls also trigger page start and finish events,
            // so they are not stored as the last started URL.
            if( !url.toLowerCase().startsWith("javascript:") ) {
                this.lastStartedUrl = url;
            }
        }
        super.loadUrl(url);
    }

    /**
     * The key is lower-cased to match how onPageFinished stores keys; a null key throws.
     */
    public String getCachedValue(String key) {
        if (cachedValues != null) {
            return cachedValues.get(key.toLowerCase());
        } else {
            return null;
        }
    }

    /**
     * Looks in jsParams, then, only if iTryLastLoadedURL is true, in the last finished URL's
     * query, then in getFallbackParameter. Example: "loginsessionid" absent from jsParams with a
     * last URL ending "?loginsessionid=abc" gives "abc"; with the flag false the result is null.
     */
    public String getParameterValue(String name, boolean iTryLastLoadedURL) {
        String ret = jsParams.get(name);
        if (ret == null && iTryLastLoadedURL) {
            ret = getLastUrlParameter(name);
        }
        if (ret == null && iTryLastLoadedURL) {
            ret = getFallbackParameter(name);
        }
        return ret;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Reads back the keys written by saveState before WebView restores its history; pendingUrl,
     * jsParams and registrationPage are not in the bundle and keep their current values.
     */
    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        if (inState != null) {
            // Absent keys give Bundle defaults: null strings, false for loading and 0 for
            // contentHeight.
            parentFragmentTag = inState.getString("wv4cls_parentFragmentTag");
            lastStartedUrl = inState.getString("wv4cls_lastStartedUrl");
            lastLoadedUrl = inState.getString("wv4cls_lastSuccessfullyLoadedUrl");
            loading = inState.getBoolean("wv4cls_loading");
            contentHeight = inState.getInt("wv4cls_contentHeight");
        }
        return super.restoreState(inState);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        if (outState != null) {
            outState.putString("wv4cls_parentFragmentTag", parentFragmentTag);
            outState.putString("wv4cls_lastStartedUrl", lastStartedUrl);
            outState.putString("wv4cls_lastSuccessfullyLoadedUrl", lastLoadedUrl);
            outState.putBoolean("wv4cls_loading", loading);
            outState.putInt("wv4cls_contentHeight", contentHeight);
        }
        return super.saveState(outState);
    }

    public void setParentFragmentTag(String tag) {
        this.parentFragmentTag = tag;
    }

    /**
     * Empty here; clearSessionData calls it once for each of its two parameter names, so an
     * override can react.
     */
    public void onParamCleared(String url, String paramName) {

    }

    /**
     * Clears history, the shown page, the cache including disk files and form data, then reports
     * two parameter names as cleared.
     */
    public void clearSessionData(String url) {
        this.clearNavigationHistory();
        this.clearView();
        this.clearCache(true);
        this.clearFormData();
        this.onParamCleared(url, "lmierrorticket");
        this.onParamCleared(url, "loginsessionid");
    }

    public void clearNavigationHistory() {
        this.clearHistory();
    }

    private class PageClient extends WebViewClient {

        /**
         * Returns true when url starts with the controller's redirect URL, and then replaces
         * jsParams with pairs from the controller's flat array laid out name, value, name, value.
         * The bound length-2 drops a trailing unpaired entry: with 5 entries it reads indexes 0-1
         * and 2-3 and skips 4. Empty or null names are skipped, null values are stored. With no
         * controller it returns false and leaves jsParams untouched.
         */
        private boolean loadRedirectParams(String url) {
            boolean redirectUrl = false;
            SiteConnectionController controller =
                                               MainController.getInstance().getConnectionController(false);
            if (controller != null) {
                String waitforUrl = controller.getRedirectUrl();
                redirectUrl = (waitforUrl != null && url.startsWith(waitforUrl));
                if (redirectUrl) {
                    jsParams.clear();
                    String[] params = controller.getLoginParameters(url);
                    if (params != null) {
                        for (int i = 0; i <= params.length - 2; i = i + 2) {
                            String paramName = params[i + 0];
                            String paramValue = params[i + 1];
                            if (paramName != null && paramName.length() > 0) {
                                jsParams.put(paramName, paramValue);
                            }
                        }
                    }
                }
            }
            return redirectUrl;
        }

        /**
         * Gives a newline followed by localized message 41 with %ERRORCODE replaced by the ticket;
         * a null or empty ticket gives an empty string.
         */
        private String buildErrorMessage(String errorTicket) {
            String errorMsg = "";
            if (errorTicket != null && errorTicket.length() > 0) {
                MainController.getInstance().getLocalizationHandler().getMessage(47);
                errorMsg = "\n"
                            + MainController.getInstance().getLocalizationHandler().getMessage(41);
                errorMsg = errorMsg.replace("%ERRORCODE", errorTicket);
            }
            return errorMsg;
        }

        /**
         * Only while this view is visible, finds the fragment under parentFragmentTag in the
         * current fragment manager and, if it is a LoginFragment, reports page progress; a missing
         * manager or fragment means no notice.
         */
        private void notifyFragmentLoaded() {
            if( WebView4CLS.this.getVisibility() == View.VISIBLE  ) {
                FragmentManager manager = MainController.getInstance().getCurrentFragmentManager();
                Fragment frag = manager != null ?
                                manager.findFragmentByTag(WebView4CLS.this.parentFragmentTag) :
                                null;
                if (frag != null && frag instanceof LoginFragment) {
                    ((LoginFragment) frag).reportPageProgress();
                }
            }
        }

        /**
         * Same lookup and visibility rule as notifyFragmentLoaded, announcing the start of a new
         * load.
         */
        private void notifyFragmentStarted(String url) {
            if( WebView4CLS.this.getVisibility() == View.VISIBLE  ) {
                FragmentManager manager = MainController.getInstance().getCurrentFragmentManager();
                Fragment frag = manager != null ?
                                manager.findFragmentByTag(WebView4CLS.this.parentFragmentTag) :
                                null;
                if (frag != null && frag instanceof LoginFragment) {
                    ((LoginFragment) frag).onPageLoadStarted(url);
                }
            }
        }

        /**
         * Same lookup and visibility rule, passing the load result flags and message unchanged to
         * the LoginFragment.
         */
        private void notifyFragmentFinished(
                           boolean iSuccess, boolean iRedirect, boolean iRegistration, String iMessage,
                           boolean iDisplayCheckConnection, boolean iDisplaySettings) {
            if( WebView4CLS.this.getVisibility() == View.VISIBLE  ) {
                FragmentManager manager = MainController.getInstance().getCurrentFragmentManager();
                Fragment frag = manager != null ?
                                manager.findFragmentByTag(WebView4CLS.this.parentFragmentTag) :
                                null;
                if (frag != null && frag instanceof LoginFragment) {
                    ((LoginFragment) frag).handleLoadResult(
                                           iSuccess, iRedirect, iRegistration, iMessage,
                                           iDisplayCheckConnection, iDisplaySettings);
                }
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            log.trace("doUpdateVisitedHistory(...," + url + "," + isReload + ")", ZONE_W + INFO);
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            log.trace("doFormResubmission(...," + dontResend + "," + resend + ")", ZONE_W + INFO);
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            log.trace("onLoadResource(...," + url + ")", ZONE_W + INFO);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log.trace("onPageFinished(...," + url + ")", ZONE_W + INFO);
            super.onPageFinished(view, url);
            // Only a finish during an active load counts; javascript: finishes and finishes after
            // a result was already reported are ignored.
            if (loading && !url.toLowerCase().startsWith("javascript:")) {
                // Check for the login page.
                if (url.toLowerCase().contains("login.aspx")) {
                    registrationPage = false;
                }
                // Check for registration page too.
                if (url.toLowerCase().contains("registration.aspx")) {
                    registrationPage = true;
                }
                try {
                    // A URL that java.net.URL rejects goes to the catch below and is reported as
                    // success with the check-connection flag set.
                    URL urlObj = new URL(url);
                    log.debug(urlObj.toString() + " is a valid URL.", ZONE_W + INFO);
                    lastLoadedUrl = url;
                    // Records the first URL of this load against the URL it ended on, so
                    // getCachedValue can resolve where a start URL led.
                    if (cachedValues != null && pendingUrl != null) {
                        cachedValues.put(pendingUrl.toLowerCase(), lastLoadedUrl);
                    }

                    // In offline mode no redirect parameters are read and a plain success is
                    // reported.
                    if( !AppInfo.isOfflineMode() ) {
                        boolean redirect = loadRedirectParams(url);
                        log.debug(urlObj.toString() + " is a valid redirect URL.", ZONE_W + INFO);

                        // The ticket lookup also reads this page's query, since lastLoadedUrl was
                        // set just above.
                        String message = buildErrorMessage(getParameterValue("lmierrorticket", true));
                        String sessionId = getParameterValue("loginsessionid", true);
                        // A redirect counts as successful only when the URL matched the redirect
                        // prefix and a non-empty loginsessionid is found; a match without a
                        // session id is reported as an ordinary success.
                        boolean successfulRedirect = redirect && sessionId != null && sessionId.length() > 0;
                        notifyFragmentFinished(true, successfulRedirect, registrationPage, message, false, false);
                        if (successfulRedirect) {
                            registrationPage = false;
                        }
                        if (debugJsBridge) {
                            WebView4CLS.this.loadUrl(
                                    "javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        }
                    } else {
                        notifyFragmentFinished(true, false, false, "", false, false);
                    }
                } catch (Exception e) {
                    log.error("Exception in onPageFinished(): " + e.toString(), ZONE_W + INFO);
                    notifyFragmentFinished(true, false, false, "", true, false);
                }
                // Cleared last, so further finish events are ignored until onPageStarted begins a
                // new load.
                loading = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            log.trace("onPageStarted(...," + url + ",...)", ZONE_W + INFO);
            // A start during an active load, such as a redirect, or for a javascript: or data: URL
            // only reports progress. Example: A redirects to B: start(A) sets loading and
            // pendingUrl A, start(B) only reports progress, finish(B) caches A to B.
            if( (loading) || (url.toLowerCase().startsWith("javascript:")) ||
                (url.toLowerCase().startsWith("data:"))) {
                notifyFragmentLoaded();
            } else {
                loading = true;
                pendingUrl = url;
                notifyFragmentStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            log.trace("onReceivedError(...," + errorCode + "," + description + "," + failingUrl + ")",
                      ZONE_W + INFO);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A null failing URL is ignored too.
            if (failingUrl == null || failingUrl.toLowerCase().startsWith("javascript:")) {
                // Failed javascript: calls are ignored.
                return;
            }
            // Reported as failure with the check-connection flag; the ticket comes from the last
            // finished URL, since the failing URL is not recorded.
            notifyFragmentFinished(
                    false, false, false,
                    buildErrorMessage(getParameterValue("lmierrorticket", true)),
                    true, false);
            loading = false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            log.trace("onReceivedHttpAuthRequest(...,...," + host + "," + realm + ")", ZONE_W + INFO);
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            log.trace("onReceivedLoginRequest(...,...," + realm + "," + account + "," + args + ")", ZONE_W + INFO);
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            log.error("onReceivedSslError(...,...," + error.toString() + " (" + error.getPrimaryError() + ")", ZONE_W + INFO);
            if (loading) {
                // A security error happened: the load is reported as failed and,
                // unless the certificate date is invalid, the installed Chrome and
                // WebView versions are logged.
                String errorMessage = "";
                // A certificate date error gets message 186; any other SSL error gets message 343
                // plus a log of two installed package versions, where a missing package throws and
                // is ignored.
                if (error.getPrimaryError() == SslError.SSL_DATE_INVALID) {
                    errorMessage = MainController.getInstance().getLocalizationHandler().getMessage(186);
                } else {
                    errorMessage = MainController.getInstance().getLocalizationHandler().getMessage(343);
                    try {
                        PackageInfo packageInfo = view.getContext().getPackageManager().
                                getPackageInfo("com.android.chrome", 0);
                        if (packageInfo != null) {
                            log.warning("Version of com.android.chrome: " + packageInfo.versionName + "(" + packageInfo.versionCode + ")", INFO);
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        PackageInfo packageInfo = view.getContext().getPackageManager().
                                getPackageInfo("com.google.android.webview", 0);
                        if (packageInfo != null) {
                            log.warning("Version of com.google.android.webview: " + packageInfo.versionName + "(" + packageInfo.versionCode + ")", INFO);
                        }
                    } catch (Exception ex) {
                    }
                }
                // The failure is reported with both the check-connection and settings flags set.
                notifyFragmentFinished(false, false, false, errorMessage, true, true);
                loading = false;
            }
            // Runs whether or not a load was active; for WebViewClient the default handling
            // cancels the request.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Logs only; the base method is not called.
            log.trace("onScaleChanged(...," + oldScale + "," + newScale, ZONE_W + INFO);
            log.debug("Simply skip scaling.", ZONE_W + INFO);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            log.trace("onTooManyRedirects(...," + cancelMsg + "," + continueMsg, ZONE_W + INFO);
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            log.trace("onUnhandledKeyEvent(...," + event.getKeyCode(), ZONE_W + INFO);
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            log.trace("shouldInterceptRequest(...," + url, ZONE_W + INFO);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            log.trace("shouldOverrideKeyEvent(...," + event.getKeyCode(), ZONE_W + INFO);
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.trace("shouldOverrideUrlLoading(...," + url, ZONE_W + INFO);
            boolean openExternally = false;
            try {
                // First, check the url to see if this is a link or action
                // which needs to open elsewhere (an external browser for example).
                // There are some keywords which a non-empty URL should be checked against.
                URL urlObj = new URL(url);
                String path = urlObj.getPath();
                String externalUrl = url;
                // On a path match the full URL is opened unchanged, query included.
                for (String keyword : skipUrlKeywords) {
                    if (path.toLowerCase().contains(keyword.toLowerCase())) {
                        openExternally = true;
                        break;
                    }
                }
                if (!openExternally) {
                    String query = urlObj.getQuery();
                    String[] params = query != null ? query.split("&") : new String[0];
                    if (query != null) {
                        String links = "";
                        // Every action= pair and trackingid= pair is left out of links; the rest
                        // are joined with '&'.
                        for (int i = 0; i < params.length; i++) {
                            String param = params[i];
                            if (param.toLowerCase().startsWith("action=")) {
                                if (param.toLowerCase().equals("action=openexternally")
                                        && !AppInfo.isOfflineMode()) {
                                    openExternally = true;
                                }
                            } else if (!param.toLowerCase().startsWith("trackingid=")) {
                                if (links.length() > 0 && !links.endsWith("&")) {
                                    links = links + "&";
                                }
                                links = links + param;
                            }
                        }
                        if (openExternally) {
                            // Example: a URL ending "p?a=1&action=openexternally&trackingid=9&b=2"
                            // is opened as "p?a=1&b=2".
                            externalUrl = url.indexOf("?") > -1 ?
                                  url.substring(0, url.indexOf("?") + 1) + links :
                                  url;
                        }
                    }
                }
                if (openExternally) {
                    // Open the link in an external browser.
                    log.debug("shouldOverrideUrlLoading openexternally: " + externalUrl, ZONE_W + INFO);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                    // NEW_TASK lets startActivity work even when the view's context is not an
                    // Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WebView4CLS.this.getContext().startActivity(i);
                    return true;
                }
            } catch (Exception e) {
                log.debug(e.toString(), ZONE_W + INFO);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            log.debug("JavaScript console message (line nr.: " + lineNumber + ", sourceID: " + sourceID + ") = " + message, ZONE_W + INFO);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Only user-initiated popups get a window: a fresh plain WebView handed back through
            // the transport message; other requests are refused by returning false.
            if( isUserGesture ) {
                WebView newWebView = new WebView(WebView4CLS.this.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            log.debug("JavaScript alert (from " + url + ") = " + message, ZONE_W + INFO);
            // The alert is reported as an app message without a ticket and confirmed at once, so
            // the page script continues and no dialog is shown.
            MainController.getSettings().reportMessageWithTicket(
                    "JavaScript alert: " + message, null);
            result.confirm();
            return true;
        }
    }
}

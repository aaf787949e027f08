/*
 * Shows a page from the connection's interrupt-page URL in a web view inside a dialog, sized to
 * its content on large screens. onCreateView inflates the layout, configures the web view, appends
 * a lang query parameter through setPageUrl and loads the page. A layout listener on the web part
 * records its height and posts relayout, which calls resizeWebView to choose the sizes of the web
 * view and its border. Link clicks in the page go through InterruptWebClient, whose "action" query
 * parameter decides whether to close the dialog, open the link outside, or load it in place. Page
 * loads and in-place navigation are reported to MainFlows together with the dialog's tag and
 * creation time.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.debugconfig.DeviceUtils;

import com.mivilin.ignition.android.ui.component.WebView4InterruptPage;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.Locale;

/**
 * A implementation of a fragment that displays a dialog containing the interrupt page.
 */
public class InterruptPageDialogFragment extends KeyDismissDialogFragment {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("DialogFragmentInterruptPage");

    private LinearLayout webPartLayout = null;
    private FrameLayout contentLayout = null;
    private WebView4InterruptPage webView = null;
    private LinearLayout webViewBorder = null;

    private String pageUrl;
    /**
     * Pixel height of the web-part layout from its last layout pass, or -1 before the first one;
     * the layout listener writes it and resizeWebView reads it.
     */
    private volatile int measuredHeight = -1;
    private Handler handler = null;

    /**
     * Creation time in milliseconds, passed to MainFlows with every load and navigation report.
     */
    private long openedAt;

    /**
     * Compares one localized message with its English text. If they differ, a translation is
     * active and the device language is used. Otherwise English is used, unless the device
     * language already starts with "en". Example: device "de" with German text → "de"; device "fr"
     * whose text equals the English one → "en". If either message is null, only the "en" prefix
     * test decides.
     */
    private String pickLanguage() {
        String texten = MainController.getInstance().getLocalizationHandler().getMessageForLanguage(44,
                "en");
        String textdx = MainController.getInstance().getLocalizationHandler().getMessage(44);
        String lang    = Locale.getDefault().getLanguage();

        if ((texten != null) && (textdx  != null) && !texten.equals(textdx)) {
            return lang;
        }
        if (lang.startsWith("en")) {
            return lang;
        }

        return "en";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Closes itself at once when the main controller is not initialized, since the page URL
        // and the language both come from it.
        if (!MainController.getInstance().isInitialized()) {
            dismiss();
        }
    }

    /**
     * A null URL leaves pageUrl unchanged. Otherwise lang is appended unless the URL already has
     * it, joined by "?" or "&" depending on whether a query exists. Example: "/page" →
     * "/page?lang=de"; "/page?x=1" → "/page?x=1&lang=de"; "/page?lang=fr" is kept as it is.
     * runLocalization2 is called before pickLanguage reads the localized messages.
     */
    public void setPageUrl(String url) {
        if (url != null) {
            MainController.getInstance().runLocalization2();
            Uri uri = Uri.parse(url);
            if ((uri != null) && (uri.getQueryParameter("lang") == null)) {
                String par = "?";
                if (uri.getQuery() != null)
                    par = "&";
                par += "lang=" + pickLanguage();
                url = url + par;
            }
            pageUrl = url;
        }
    }

    /**
     * Entry point for the runnable posted by the layout listener; resizeWebView does not read its
     * configuration argument.
     */
    public void relayout() {
        resizeWebView(getResources().getConfiguration());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is chosen once: translucent on large screens, the black theme otherwise. The
        // Handler binds to the thread running onCreate, and the layout listener posts relayouts
        // through it.
        int style = (MainController.getInstance().isLargeScreen()) ?
                R.style.InterruptionPageTranslucent : android.R.style.Theme_Black;
        setStyle(2, style);
        handler = new Handler();
        openedAt = System.currentTimeMillis();
    }

    @SuppressLint("NewApi")
    public void resizeWebView(Configuration configuration) {
        // Does nothing until onCreateView has assigned the views, so early relayout calls are
        // harmless.
        if ((contentLayout == null) || (webView == null)) {
            return;
        }

        int webViewHeightCalculated = 405;
        int webViewWidthCalculated  = 460;

        // Small screens, and any exception while measuring, leave matchParent true: the web view
        // then fills its parent and the border collapses to 0 x 0.
        boolean matchParent = true; //small screen
        if (MainController.getInstance().isLargeScreen()) { //large screen
            try {
                Display display = DeviceUtils.getDisplay(MainController.getInstance()
                        .getAppCompatActivity());
                DisplayMetrics dm = DeviceUtils.getDisplayMetrics(display);
                // scale is the display dpi divided by 130, times 0.8. Example: density 2.0 → 320
                // dpi → scale ≈ 1.969, giving a width of 906 and a minimum height of 798 from the
                // base sizes 460 and 405.
                float dpi = dm.density * 160;
                float scale = (dpi / 130) * 0.8f;
                webViewWidthCalculated = Math.round(460 * scale);
                // The height comes from, in order: the last measured web-part height, the content
                // layout's current height, and the full display height if that is still 0.
                int height = (measuredHeight != -1) ? measuredHeight : contentLayout.getHeight();
                if (height == 0) {
                    height = display.getHeight();
                }
                int width  = display.getWidth();
                // A fixed size is used only when the scaled width fits in 80% of the display
                // width. With width 906, a 1280-pixel display qualifies (limit 1024), but a
                // 1080-pixel one (limit 864) falls back to filling the parent.
                if (webViewWidthCalculated <= (width * 0.8f)) {
                    matchParent = false;
                    int minHeight = Math.round(405 * scale);
                    int maxHeight = Math.round(height * 0.8f);
                    // Lifting maxHeight to at least minHeight keeps the clamp below in a valid
                    // range even on short screens.
                    maxHeight = Math.max(maxHeight, minHeight);
                    // getContentHeight is in CSS pixels, so it is multiplied by the density and
                    // the vertical padding is added before comparing with the pixel limits.
                    // Example with min 798 and max 1200: content 500 → 798, 1000 → 1000, 1500 →
                    // 1200.
                    int contentHeight = Math.round(webView.getContentHeight() * dm.density)
                            + webView.getPaddingTop() + webView.getPaddingBottom();
                    log.debug("Content height by the webview is: " + contentHeight,
                            FileLogger.DEBUG + FileLogger.ZONE_W);
                    // min_height <= content_height <= max_height
                    if ((contentHeight < minHeight) && (minHeight <= maxHeight)) {
                        webViewHeightCalculated = minHeight;
                        log.debug("We use the minimum height: " + webViewHeightCalculated,
                                FileLogger.DEBUG + FileLogger.ZONE_W);
                    } else if (contentHeight > maxHeight) {
                        webViewHeightCalculated = maxHeight;
                        log.debug("We use the maximum height: " + webViewHeightCalculated,
                                FileLogger.DEBUG + FileLogger.ZONE_W);
                    } else {
                        webViewHeightCalculated = contentHeight;
                        log.debug("We use this content height.", FileLogger.DEBUG + FileLogger.ZONE_W);
                    }
                }
            } catch (Exception e) {
                log.error("Error during measuring screen dimensions and calculate size for the webview: "
                        + e.toString(), FileLogger.DEBUG + FileLogger.ZONE_W);
            }
        }

        if (matchParent) {
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            webViewBorder.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        } else {
            // The border gets the same size as the web view so it frames it exactly.
            webView.setLayoutParams(new LinearLayout.LayoutParams(webViewWidthCalculated, webViewHeightCalculated));
            webViewBorder.setLayoutParams(new LinearLayout.LayoutParams(webViewWidthCalculated, webViewHeightCalculated));
        }

        // requestLayout starts another layout pass. The listener reposts relayout only if the
        // measured height changed, so the cycle stops once the height settles.
        contentLayout.requestLayout();
        contentLayout.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features have to be requested before the dialog's content view is set, which
        // happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_interrupt_page, container, false);

        contentLayout = (FrameLayout) view.findViewById(R.id.interrupt_content);
        webPartLayout = (LinearLayout) view.findViewById(R.id.interrupt_webpart);
        // track the height of the webPartLayout
        webPartLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                if (measuredHeight != height) {
                    measuredHeight = height;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            relayout();
                        }
                    });
                }
            }
        });

        webView = (WebView4InterruptPage) view.findViewById(R.id.interrupt_webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript and DOM storage are enabled for the page, and caching is turned off so each
        // opening fetches the page again.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new InterruptWebClient());

        webViewBorder = (LinearLayout) view.findViewById(R.id.interrupt_webview_border);
        // The border starts with the same visibility as the web view.
        webViewBorder.setVisibility(webView.getVisibility());

        SiteConnectionController coco = MainController.getInstance().getConnectionController(false);
        // With no connection controller, nothing is loaded. A null URL from its callbacks leaves
        // pageUrl as it was before, and it is loaded only if it is not null.
        if (coco != null) {
            setPageUrl(coco.getCallbacks().getInterruptPageURL());

            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            }
        }
        DeviceUtils.applyDialogLayout(getActivity(), getDialog());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * state tells onPageFinished whether a URL override has happened since the last page start.
     * onPageStarted sets it to loading and shouldOverrideUrlLoading to navigated, and the loaded
     * event is reported only in the loading state.
     */
    private class InterruptWebClient extends WebViewClient {
        private final int stateLoading    = 1;
        private final int stateNavigated  = 2;

        private int state = stateLoading;

        /**
         * Maps the action value without regard to case: "dismiss" → 5, "openexternally" → 6,
         * anything else or null → -1.
         */
        private int parseAction(String url) {
            int number = -1;
            if (url == null) {
                return number;
            }

            if (url.equalsIgnoreCase("dismiss")) {
                number = 5;
            } else if (url.equalsIgnoreCase("openexternally")) {
                number = 6;
            }

            return number;
        }

        private void openExternally(String url) {
            // Only http and https links are handed to an external viewer through ACTION_VIEW.
            // Other schemes are dropped, and the dialog still closes afterwards.
            if (url.startsWith("https://") || url.startsWith("http://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }

        /**
         * Loads the link in the same web view and reports the navigation to MainFlows with the
         * dialog's tag and creation time; the dialog stays open.
         */
        private void loadInternally(WebView webview, String url) {
            webview.loadUrl(url);
            MainFlows.Companion.onInterruptPageNavigated(false, 8,
                                    getTag(), openedAt, 400);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (state == stateLoading) {
                MainFlows.Companion.onInterruptPageLoaded(getTag(), openedAt);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {
            state = stateLoading;
        }

        /**
         * Every path returns true, so the web view never follows a link by itself. Example: a link
         * with ?action=Dismiss closes the dialog; ?action=openexternally opens an http(s) link
         * outside and then closes; a link without the parameter loads in place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            state = stateNavigated;
            int actionId = parseAction(Uri.parse(url).getQueryParameter("action"));
            log.debug("InterruptWebClient url=" + url + " query=" +
                                    Uri.parse(url).getQueryParameter("action"),
                    FileLogger.DEBUG + FileLogger.ZONE_W);
            log.debug("InterruptWebClient action id = " + actionId,
                    FileLogger.DEBUG + FileLogger.ZONE_W);

            switch (actionId) {
                case 5:
                    break;
                case 6:
                    openExternally(url);
                    break;
                default:
                    loadInternally(webview, url);

                    log.debug("InterruptWebClient:: No query parameter, open page internally. url=" + url,
                            FileLogger.DEBUG + FileLogger.ZONE_W);
                    return true;
            }

            // Reached only for actions 5 and 6.
            getDialog().dismiss();
            return true;
        }
    }
}

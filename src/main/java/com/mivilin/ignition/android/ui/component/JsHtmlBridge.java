package com.mivilin.ignition.android.ui.component;

import android.webkit.JavascriptInterface;

import com.mivilin.ignition.android.util.FileLogger;

class JsHtmlBridge {
    private WebView4CLS webView;

    public JsHtmlBridge(WebView4CLS webView) {
        this.webView = webView;
    }

    /**
     * Called from page script through the JavaScript interface, not on the UI thread.
     */
    @JavascriptInterface
    public void showHTML(String html) {
        WebView4CLS.log.debug("HTML content: " + html, FileLogger.ZONE_W + FileLogger.INFO);

        String modifiedHtml = html.replace("initial-scale=1.0,user-scalable=no", "initial-scale=1.0;maximum-scale=1.0;user-scalable=no;");
        // Reloads only when the viewport string was found and replaced, on the web view's own
        // thread. Load failures are logged, not thrown.
        if (!modifiedHtml.equals(html)) {
            webView.post(new Runnable() {
                public void run() {
                    try {
                        webView.loadData(modifiedHtml, "text/html", "UTF-8");
                    } catch(Exception e) {
                        WebView4CLS.log.error(e.toString(), FileLogger.ZONE_W + FileLogger.INFO);
                    }
                }
            });
        }
    }
}

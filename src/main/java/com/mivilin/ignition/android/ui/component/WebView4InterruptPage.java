/*
 * Plain WebView subclass adding nothing beyond the standard layout-inflation constructor.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebView4InterruptPage extends WebView {
    public WebView4InterruptPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

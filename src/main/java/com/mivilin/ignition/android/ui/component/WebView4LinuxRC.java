/*
 * Supplies a WebView whose soft-keyboard connection asks for raw typing, with no suggestions,
 * auto-complete or auto-correct; every constructor just forwards to the matching WebView one, and
 * only the input-connection hook adds behaviour.
 */
package com.mivilin.ignition.android.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class WebView4LinuxRC extends WebView {

    public WebView4LinuxRC(Context context)
    {
        super(context);
    }

    public WebView4LinuxRC(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WebView4LinuxRC(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument WebView constructor exists only from Lollipop on, so the annotation marks
     * that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebView4LinuxRC(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    public WebView4LinuxRC(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing)
    {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The super call runs first so WebView fills outAttrs; changing the flags afterwards keeps
        // them from being overwritten.
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        // Disable suggestions, auto-complete and auto-correct for keyboard input
        outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Clearing with AND-NOT removes just these flags and keeps the input class and other bits.
        outAttrs.inputType &= (~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        outAttrs.inputType &= (~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        return ic;
    }
}

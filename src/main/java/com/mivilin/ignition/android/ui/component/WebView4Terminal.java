/*
 * WebView that changes only the keyboard hints it reports: it keeps the WebView's own input
 * connection but asks the keyboard for no suggestions, autocorrect or autocomplete.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class WebView4Terminal extends WebView {
    public WebView4Terminal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Edited after super fills outAttrs, so these bits override whatever the focused field
        // requested; other type bits stay as set.
        outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        outAttrs.inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        return ic;
    }
}

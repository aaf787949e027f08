/*
 * Security code field that upper-cases input and lets single typed characters through only if they
 * are letters, digits or a dash at index 4. resetText fills it with four spaces and the dash and
 * puts the cursor at the start, and a paste first trims the clipboard text to 18 characters.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.util.AttributeSet;

import com.mivilin.ignition.android.util.FileLogger;

import app.crash.CrashReporter;

public class EditTextSecurityCode extends EditTextCustom {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("EditTextSecurityCode");
    private static final char groupSeparator = "-".charAt(0);

    public EditTextSecurityCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFilters();
    }

    private void applyFilters() {
        try {
            // AllCaps runs first, so the code filter sees upper-cased text; a failure while
            // setting filters is reported, not thrown.
            setFilters(new InputFilter[]{new InputFilter.AllCaps(), new SecurityCodeInputFilter()});
        } catch (Exception ex) {
            CrashReporter.reportCrash(ex);
        }
    }

    private static boolean isAlphanumeric(char ch) {
        return Character.isDigit(ch) || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    // Single typed characters must be alphanumeric, or the separator at position 4
    private class SecurityCodeInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            char fc;
            // Changes of other than one character, such as deletions and pastes, pass unchanged; a
            // single letter or digit is kept.
            if (end - start != 1 || EditTextSecurityCode.isAlphanumeric((fc = source.charAt(start)))) {
                return null;
            }
            // A dash is kept only at index 4, as in "ABCD-"; anywhere else it is dropped like any
            // other symbol.
            if (fc == EditTextSecurityCode.groupSeparator && dstart == 4) {
                return null;
            }
            return "";
        }
    }

    public void resetText() {
        String str = "";
        // Four spaces followed by the dash give a five-character placeholder with the separator at
        // index 4.
        while (str.length() < 4) {
            str = str + " ";
        }
        setText(str + "-");
        try {
            Selection.setSelection(getEditableText(), 0);
        } catch (Exception ex) {
        }
    }

    // Pasted text longer than 18 characters is cut to 18 before pasting
    @Override
    public boolean onTextContextMenuItem(int id) {
        CharSequence formattedCodeFormatted;
        if (id == android.R.id.paste) {
            try {
                ClipboardManager clipboardMan = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboardMan.getPrimaryClip();
                if (!(clip == null || (formattedCodeFormatted = clip.getItemAt(0).coerceToText(getContext())) == null || formattedCodeFormatted.length() <= 18)) {
                    // Overwrites the system clipboard with the first 18 characters, so the default
                    // paste below inserts the trimmed text.
                    clipboardMan.setPrimaryClip(ClipData.newPlainText("ignition formatted text", formattedCodeFormatted.subSequence(0, 18)));
                }
            } catch (Exception ex) {
                CrashReporter.reportCrash(ex);
            }
        }
        return super.onTextContextMenuItem(id);
    }
}

package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The in-app "copy to clipboard" target of the feedback share chooser: puts the shared text on the
 * clipboard and closes at once.
 */
public class CopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence text = intent != null ? intent.getCharSequenceExtra(Intent.EXTRA_TEXT) : null;
        if (text != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                CharSequence label = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
                clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
            }
        }
        finish();
    }
}

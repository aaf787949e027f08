/*
 * Edit-text preference for an integer within inclusive bounds. The dialog fills from the stored
 * int, falling back to value. The typed text is clamped to [minValue, maxValue] and stored as an
 * int rather than a string. The summary text comes from the app settings for this key and is
 * refreshed after each successful save.
 */
package com.mivilin.ignition.android.ui.component;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.mivilin.ignition.android.AppContext;

public class ValuePreference extends EditTextPreference {

    private final int maxValue;
    private final int minValue;
    /**
     * The fallback shown when nothing is persisted yet. It must be set through setValue before the
     * dialog binds.
     */
    private int value;
    private EditText editText;

    public ValuePreference(Activity activity, String key, final int minValue, final int maxValue) {
        super(activity);
        setKey(key);
        setPersistent(true);
        this.minValue = minValue;
        this.maxValue = maxValue;
        editText = getEditText();
        updateSummary();
        // The default DigitsKeyListener accepts digits only, with no sign or decimal point.
        editText.setKeyListener(new DigitsKeyListener());
    }

    /**
     * Values outside the range are clamped: with bounds 1 and 100, "250" gives 100 and "0" gives
     * 1. Empty or too-large text makes parseInt throw NumberFormatException.
     */
    private int parseClamped(String s) {
        int res = Integer.parseInt(s);
        if( res < minValue )
            res = minValue;
        else if( res > maxValue )
            res = maxValue;
        return res;
    }

    /**
     * The summary comes from the app settings for this preference's key, not from the stored
     * number.
     */
    private final void updateSummary() {
        AppContext ac = AppContext.getInstance();
        String def = ac.getSettings().getSummary(getKey());
        setSummary(def);
    }

    /**
     * value needs to be set prior to dialog bind
     * @param v
     */
    public void setValue(Integer v) {
        this.value = v;
    }
    
    /* (non-Javadoc)
     * @see android.preference.EditTextPreference#onBindDialogView(android.view.View)
     */
    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Uses the persisted int, or value if none is stored.
        final String initialValue = Integer.toString(getPersistedInt(value));
        editText.setText(initialValue);
        editText.setSelection(initialValue.length());
        // The field is made at least 300 pixels wide.
        if( editText.getWidth() < 300 ) {
            editText.setWidth(300);
        }
    }

    /* (non-Javadoc)
     * @see android.preference.Preference#persistString(java.lang.String)
     */
    @Override
    public boolean persistString(String value) {
        boolean retVal;
        try {
            // Stores an int, so other code must read this key with getPersistedInt. Any parse
            // failure makes the save return false instead of throwing, and the summary is
            // refreshed only when the write succeeds.
            retVal = persistInt(parseClamped(value));
            if( retVal ) {
                updateSummary();
            }
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }
}

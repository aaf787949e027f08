/*
 * Provides one character cell of a passcode: an edit text that never takes focus itself and, on
 * touch-down, hands itself to its PasscodeRelayer, which marks it as the current cell and brings
 * up the keyboard. Text reaches the cell from the relayer, which also calls setFocusedBackground
 * to highlight the active cell.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.mivilin.ignitionpro.android.R;

public class PasscodeLetter extends AppCompatEditText {
    private PasscodeRelayer relayer;

    public PasscodeLetter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRelayer(PasscodeRelayer relayer) {
        try {
            this.relayer = relayer;
            int flags = InputType.TYPE_CLASS_TEXT;
            try {
                // The no-suggestions flag is looked up by reflection and silently left out when
                // the field is not present on the running platform.
                flags |= InputType.class.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS").getInt(null);
            } catch (Exception e) {
            }
            ;
            setInputType(flags);
            // Input is upper-cased and capped at two characters.
            setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(2) });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Unwraps the Bundle built by onSaveInstanceState; any other state object is passed
        // through unchanged.
        super.onRestoreInstanceState(state instanceof Bundle ? ((Bundle) state).getParcelable("instanceState") : state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (relayer != null) {
                relayer.setPasscodeLetter(this);
                relayer.showKeyboard();
            }
        }

        // Every touch is consumed, so the base edit text's own caret and selection handling never
        // runs.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            super.setEnabled(true);
        } else {
            super.setEnabled(false);
        }

        // Focus is turned off whatever the enabled value, so keyboard input stays with the
        // relayer.
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public void setFocusedBackground(boolean focused) {
        setBackgroundResource(focused ? R.drawable.passcode_letter_focused : R.drawable.passcode_letter_selector);
    }
}

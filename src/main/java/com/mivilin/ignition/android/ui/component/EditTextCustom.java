/*
 * Text field that can be marked non-predictive from XML, which strips a set of input type bits and
 * adds the no-suggestions flag, and that treats a typed tab or newline as a move to the next
 * enabled field. onTextChanged keeps a snapshot of the last accepted text and selection, restores
 * it when such a character arrives, then moveFocusToNext searches downward from the grandparent
 * view.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextCustom extends AppCompatEditText {
    private boolean nonPredictive = false;
    private int savedSelectionEnd;
    private int savedSelectionStart;
    private CharSequence savedText;

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributesFromXML(attrs);
        applyInputType();
    }

    private void setAttributesFromXML(AttributeSet attrs) {
        // Read from the custom namespace; an absent attribute means false.
        this.nonPredictive = attrs.getAttributeBooleanValue("http://schemas.mivilin.com/android", "isNonPredictive", false);
    }

    private void applyInputType() {
        if (this.nonPredictive) {
            // Clears a fixed mask of input type bits, then adds the no-suggestions flag looked up
            // by name; if the lookup throws, only the mask is applied.
            int newInputType = getInputType() & ~0x190b1;
            try {
                newInputType |= InputType.class.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS").getInt(null);
            } catch (Exception ex) {
            }
            setInputType(newInputType);
        }
        setTypeface(Typeface.DEFAULT);
    }

    // A typed tab or newline restores the previous text and moves focus to the next field
    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean textIsDirty = false;
        int end = start + count;
        int i = start;
        while (true) {
            if (i >= end) {
                break;
            } else if (s.charAt(i) == '\t' || s.charAt(i) == '\n') {
                textIsDirty = true;
                break;
            } else {
                i++;
            }
        }
        if (textIsDirty) {
            // Copied first because setText runs this method again, which overwrites the saved
            // selection with the new cursor.
            int selectionStart = this.savedSelectionStart;
            int selectionEnd = this.savedSelectionEnd;
            setText(this.savedText);
            setSelection(selectionStart, selectionEnd);
            moveFocusToNext();
            return;
        }
        this.savedText = s.toString();
        this.savedSelectionStart = getSelectionStart();
        this.savedSelectionEnd = getSelectionEnd();
    }

    private void moveFocusToNext() {
        // Search starts from the grandparent and moves down (130 is FOCUS_DOWN), skipping disabled
        // views until none is found or it comes back to this field.
        ViewParent layoutParent = getParent().getParent();
        if (layoutParent != null) {
            View nextView = this;
            do {
                View foundView = layoutParent.focusSearch(nextView, 130);
                if (foundView != null) {
                    nextView = foundView;
                } else {
                    return;
                }
            } while (!nextView.isEnabled() && nextView != this);
            nextView.requestFocus();
        }
    }
}

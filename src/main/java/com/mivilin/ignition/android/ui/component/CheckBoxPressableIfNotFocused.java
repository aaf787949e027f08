/*
 * Check box that takes focus when touched and handles two keys itself: space toggles it, and Enter
 * moves focus to the next enabled view below it. Both keys are consumed on down and up, so the
 * default CheckBox key handling never sees them.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;

public class CheckBoxPressableIfNotFocused extends CheckBox {

	public CheckBoxPressableIfNotFocused(Context context) {
		super(context);
	}

	public CheckBoxPressableIfNotFocused(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxPressableIfNotFocused(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    /**
     * Searches downward from the check box through its grandparent, skipping disabled views. The
     * search stops at the first enabled view, at a null result, or if it wraps back to this view.
     * It requires the check box to have a parent.
     */
    private void moveFocusForward() {
        View candidate = this;

        ViewParent vpParent = getParent().getParent();
        if( vpParent != null ) {
            do {
                candidate = vpParent.focusSearch(candidate, View.FOCUS_DOWN);
                if( candidate == null )
                    break; 
            } while( !candidate.isEnabled() && candidate != this);

            if(candidate != null)
                candidate.requestFocus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_SPACE:
        	// Toggles only on key down, so one press changes the state once even though the up
        	// event is consumed as well.
        	if( event.getAction() == KeyEvent.ACTION_DOWN ) {
        		setChecked(!this.isChecked());
        	}
        	return true;

        case KeyEvent.KEYCODE_ENTER:
            if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                // Simulate pressing the Tab or Arrow down key which moves the focus
                moveFocusForward();
            }
            return true;

        default:
            return super.dispatchKeyEvent(event);
        }
    }

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Taking focus first lets a single touch both focus and toggle the check box.
	    if( !isFocused() )
	        requestFocus();

	    return super.onTouchEvent(ev);
	}
}

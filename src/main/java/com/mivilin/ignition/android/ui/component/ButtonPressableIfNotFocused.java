/*
 * Button that takes focus when touched, before normal touch handling runs.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class ButtonPressableIfNotFocused extends Button {

	public ButtonPressableIfNotFocused(Context context) {
		super(context);
	}

	public ButtonPressableIfNotFocused(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonPressableIfNotFocused(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Taking focus first lets a single touch both focus and press the button.
	    if( !isFocused() )
	        requestFocus();

        return super.onTouchEvent(ev);
	}
}

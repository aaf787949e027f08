/*
 * List view that lets one key or touch gesture at a time through. touchConsumed is set on a key
 * down or touch down, then causes later key, trackball and intercepted child touch events to be
 * swallowed until the matching release or a window focus change. Touch locking can be turned off
 * through AppContext. Instance state saves the first visible position, its top offset and the
 * current vertical fling velocity, and restoring posts runnables that scroll back and resume the
 * fling. The velocity tracker exists only while the view is attached to a window.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListView;
import android.widget.Scroller;

import com.mivilin.ignition.android.AppContext;

public class ListViewCustom extends ListView {

    /**
     * True while a key or touch is in progress; it blocks other input until the matching release.
     */
    private boolean touchConsumed = false;
    /**
     * The key whose down event set the lock. Its release in onKeyPreIme clears the lock; 0 means
     * none.
     */
    private int lockKeyCode = 0;
    /**
     * Obtained on attach and recycled on detach, so it is null whenever the view is detached.
     */
    private VelocityTracker velocityTracker = null;

    public ListViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCustom(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ListView#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if( !isFocused() )
            requestFocus();

        // While locked, this intercepts every touch so children receive nothing.
        return touchConsumed || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean retval = true;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Left and right are reported as handled but do nothing, so they never reach ListView
            // or move focus.
            break; // cancel these
        default:
            retval = super.dispatchKeyEvent(event);
        }
        return retval;
    }


    /* (non-Javadoc)
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume the key combos matching the conditions
        boolean retval;
        
        // While locked, any further key down is swallowed, including repeats of the locking key.
        if( touchConsumed ) {
            retval = true;
        } else {
            if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                touchConsumed = true;
                lockKeyCode = keyCode;
            }
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key up clears the lock, not only the locking key.
        touchConsumed = false;
        lockKeyCode = 0;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean retval = true;
        // The lock clears only on the up of the key that set it. While locked, pre-IME handling is
        // skipped and the event is reported as handled.
        if( event.getAction() == KeyEvent.ACTION_UP && lockKeyCode == keyCode ) {
            touchConsumed = false;
            lockKeyCode = 0;
            invalidate();
        }
        if( !touchConsumed )
            retval = super.onKeyPreIme(keyCode, event);

        return retval;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    	// The state must be the Bundle from onSaveInstanceState, and the keys must match those
    	// used there.
    	Bundle b = (Bundle)state;
    	Parcelable listViewState = b.getParcelable("aaa");
        super.onRestoreInstanceState(listViewState);
    	final int position = b.getInt("aab"); 
    	final int topPosition = b.getInt("aac"); 
    	float lastFlingVelocity = b.getFloat("aad");
	    
    	final Handler handler = new Handler();
    	final Scroller scroller = new Scroller(getContext());
    	final FlingRunnable flingRunnable = new FlingRunnable(this, scroller, lastFlingVelocity);
    	// Posted with no delay, so the scroll runs after the current message, once restoring has
    	// finished.
    	handler.postDelayed(new ScrollRunnable(this, position, topPosition, handler, flingRunnable), 0); 
    }

    @Override
    public Parcelable onSaveInstanceState() {
    	Parcelable superp = super.onSaveInstanceState();
    	Bundle b = new Bundle();
    	b.putParcelable("aaa", superp);
    	// The first visible position and its top offset let the list come back to the same pixel
    	// position; the offset is 0 when no rows exist.
    	b.putInt("aab", getFirstVisiblePosition());
    	View v = getChildAt(0);
    	b.putInt("aac", v != null ? v.getTop() : 0);
    	
        float yvelocity = 0;
        if( velocityTracker != null ) {
            velocityTracker.computeCurrentVelocity(1000);	// pixels per second
            // 0 is saved when no tracker exists, that is, while detached.
            yvelocity = velocityTracker.getYVelocity();
        }
	    b.putFloat("aad", yvelocity);
    	return b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Track the yvel
        if( velocityTracker != null )
            velocityTracker.addMovement(ev);

        boolean retval = super.onTouchEvent(ev);

        if( ev.getAction() == MotionEvent.ACTION_UP ) {
        	setListClickable(true);
        }

        // Unless locking is disabled, a touch down locks the list and always reports the event as
        // handled, so the rest of the gesture is delivered here. Up, cancel and outside release
        // the lock.
        if( !AppContext.getInstance().isTouchLockDisabled() ) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchConsumed = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                touchConsumed = false;
                invalidate();
                break;
            }
        }

        return retval;
    }

    public void setListClickable(boolean clickable) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tracker is obtained only if missing, so repeated attaches do not leak trackers.
        if( velocityTracker == null )
            velocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        if( velocityTracker != null ) {
            // Recycled and set to null so that onTouchEvent and onSaveInstanceState skip it.
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball input is swallowed while locked.
        return touchConsumed || super.onTrackballEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A change in window focus drops the lock, so a release that was delivered elsewhere
        // cannot leave the list stuck.
        touchConsumed = false;
        lockKeyCode = 0;
        super.onWindowFocusChanged(hasWindowFocus);
    }

}

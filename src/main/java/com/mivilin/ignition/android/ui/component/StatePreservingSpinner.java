/*
 * Tracks an open drop-down in restorePending: performClick sets it, and setSelection or the window
 * regaining focus clears it. The flag is stored beside the base state in a Bundle. After a restore
 * with the flag set, attach and layout post a performClick, which sets the flag again until a
 * selection or window focus clears it. Touches take focus before the base handles them.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSpinner;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Spinner that opens its drop-down again after the instance state is
 * restored if it was open when the state was saved.
 */
public class StatePreservingSpinner extends AppCompatSpinner {
    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("StatePreservingSpinner");

    private boolean restorePending = false;
    private Handler handler = new Handler();

    public StatePreservingSpinner(Context context) {
        super(context);
    }

    public StatePreservingSpinner(Context context, AttributeSet set) {
        super(context, set);
    }

    public StatePreservingSpinner(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (restorePending) {
            // Posted with no delay so the click runs after attachment has finished.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performClick();
                }
            }, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Exceptions from the base detach are logged as warnings instead of being thrown.
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            logger.warning(e.toString(), FileLogger.ZONE_W + FileLogger.ZONE_K);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
            if (restorePending) {
                // Each layout while the flag is set posts another click, 100 ms later; exceptions
                // here are logged like those in onDetachedFromWindow.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performClick();
                    }
                }, 100);

            }
        } catch (Exception e) {
            logger.warning(e.toString(), FileLogger.ZONE_W + FileLogger.ZONE_K);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle written by onSaveInstanceState, with the same keys.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("aaa"));
        restorePending = bundle.getBoolean("aab");
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("aaa", super.onSaveInstanceState());
        bundle.putBoolean("aab", restorePending);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus is requested before the base handles the touch.
        if (!isFocused()) {
            requestFocus();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            // Regaining window focus clears the flag, so a later save records it as false.
            restorePending = false;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean performClick() {
        // Marks the drop-down as opened before calling the base click.
        restorePending = true;
        return super.performClick();
    }

    @Override
    public void setSelection(int position) {
        // Choosing an item ends any pending reopen.
        restorePending = false;
        super.setSelection(position);
    }

}

/*
 * Reserves space for the soft keyboard in landscape through its measured height. On the first
 * landscape measure it sums its own and each ancestor's top, adds the root's screen position, and
 * sets its height to 55% of the screen height plus the space from that point to the screen bottom;
 * that height is then kept. In portrait, or before the calculation succeeds, the height is the
 * suggested minimum.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

public class SoftKeyboardSpacer extends View {
    private int keyboardHeight;
    private boolean heightComputed;

    public SoftKeyboardSpacer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources res = getContext().getResources();

        // heightComputed makes this a one-time calculation; later measures reuse keyboardHeight as
        // it is.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !heightComputed) {
            int[] loc = new int[2];
            int top = getTop();

            View v = this;
            ViewParent parent = null;

            // Climbs until the parent is no longer a View, so v ends as the root and top is this
            // view's offset inside it.
            while (true) {
                parent = v.getParent();

                if (parent instanceof View) {
                    v = (View) parent;
                    top += v.getTop();
                } else {
                    break;
                }
            }

            v.getLocationOnScreen(loc);

            final int MAX_HEIGHT_PERCENTAGE = (int) (res.getDisplayMetrics().heightPixels * 0.55F);

            // A sum of zero is taken as not positioned yet; another layout is posted and the
            // height stays at the minimum meanwhile.
            if (top + loc[1] == 0) {
                // not laid out on screen yet, measure again later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                }, 0);
            } else {
                // Example: a 1080 px screen with the spacer at 600 leaves 480 below it, so the
                // height is 594 + 480 = 1074.
                int top2 = res.getDisplayMetrics().heightPixels - (top + loc[1]);

                if (top2 < 0) {
                    top2 = 0;
                }

                keyboardHeight = MAX_HEIGHT_PERCENTAGE + top2;

                heightComputed = true;
            }
        }

        if (keyboardHeight < getSuggestedMinimumHeight()) {
            keyboardHeight = getSuggestedMinimumHeight();
        }

        setMeasuredDimension(getSuggestedMinimumWidth(), keyboardHeight);
    }
}

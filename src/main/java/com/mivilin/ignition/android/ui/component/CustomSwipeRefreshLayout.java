/*
 * Swipe-to-refresh layout that asks a separately assigned view, set through setTargetView, whether
 * it can still scroll up, so a pull starts a refresh only when that view sits at its top.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivilin.ignition.android.util.FileLogger;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("SwipeRefreshLayout");
    private static volatile long lastUpdateTime = 0;
    private View targetView = null;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    /**
     * Returns false while no target view is set. Otherwise the result is
     * ViewCompat.canScrollVertically on the target with -1.
     */
    @Override
    public boolean canChildScrollUp() {
        View view = this.targetView;
        if (view == null) {
            return false;
        }
        // Direction -1 means upward, so a list scrolled down blocks the refresh gesture until it
        // is back at its first row.
        return ViewCompat.canScrollVertically(view, -1);
    }
}

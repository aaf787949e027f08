/*
 * ViewPager that catches any exception from the superclass child drawing order lookup, logs a
 * warning with the child count and index, and returns index 0 so drawing continues.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.mivilin.ignition.android.util.FileLogger;

public class CustomViewPager extends ViewPager {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("CustomViewPager");

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        try {
            return super.getChildDrawingOrder(childCount, i);
        } catch (Exception e) {
            FileLogger.TagLogger tagLogger = log;
            tagLogger.warning("WTF exception: " + e.getMessage() + " --- ChieldCount: " + childCount + " i: " + i, FileLogger.ZONE_U);
            // Returning 0 draws the child at index 0 for that slot rather than stopping the draw
            // pass.
            return 0;
        }
    }
}

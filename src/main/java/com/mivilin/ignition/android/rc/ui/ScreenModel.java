/*
 * Operations a screen model offers: current zoom, default scale, reset, release and scrolling by a
 * delta.
 */
package com.mivilin.ignition.android.rc.ui;

public interface ScreenModel {

    float getZoom();

    void reset();

    float getDefaultScale();

    void release();

    void scrollBy(float dx, float dy);
}

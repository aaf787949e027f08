/*
 * Zoom contract for a renderer: query minimum, fit, maximum and current scale, set a scale, step
 * by an integer count, and reach the screen model. ScreenRendererImpl clamps each set to [min,
 * max] and steps 0.1 per count.
 */
package com.mivilin.ignition.android.rc.ui;

public interface ZoomableRenderer {

    float getMinScale();

    void setScale(float scale);

    float getScale();

    void zoomOut(int diff);

    float getFitScale();

    float getMaxScale();

    void zoomIn(int diff);

    ScreenModel getModel();
}

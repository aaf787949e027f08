/*
 * GLSurfaceView that picks its EGL colour depth from the device RAM figure. Below 2560 it asks for
 * a 5-6-5 config; otherwise it asks for 8-8-8-8. Neither requests depth or stencil.
 */
package com.mivilin.ignition.android.rc.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;

import app.device.DeviceProperties;
import com.mivilin.ignition.android.util.FileLogger;

public class ScreenSurfaceView2 extends GLSurfaceView {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("ScreenViewBase");

    public ScreenSurfaceView2(final Context context) {
        this(context, (AttributeSet) null);
    }

    ScreenSurfaceView2(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        log.trace("constructor", FileLogger.ZONE_S + FileLogger.ZONE_Q);
        long heap = 0;
        String heapSize = DeviceProperties.getRamMb();
        // A missing, empty or non-numeric value counts as 0 and so gets 16-bit, while "3072" gets
        // 32-bit.
        if (!TextUtils.isEmpty(heapSize)) {
            try {
                heap = Long.parseLong(heapSize);
            } catch (NumberFormatException nfe) {
                heap = 0;
            }
        }
        if (heap < 2560L) {
            this.setEGLConfigChooser(5, 6, 5, 0, 0, 0); //16 bit
        } else {
            this.setEGLConfigChooser(8, 8, 8, 8, 0, 0); //32 bit
        }
    }
}

/*
 * Plain mutable holder with public fields; the no-argument constructor leaves all four at zero.
 */
package com.mivilin.ignition.android.rc.ui;

/**
 * Rectangle of the remote screen in pixels.
 */
public class RectData {
    public int x;
    public int y;
    public int width;
    public int height;

    public RectData() {
    }

    public RectData(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

/*
 * Declares what a remote-screen source exposes: size and count queries, name and key/value
 * settings, and lifecycle calls (start, flush, reset, close). It also covers region and update
 * transfer and cursor images. Of these, ScreenRendererImpl calls getWidth, getHeight and setLayer.
 */
package com.mivilin.ignition.android.rc.ui;

import app.cursor.CursorImage;

import java.nio.ByteBuffer;

/**
 * Source of remote screen data. ScreenRendererImpl reads getWidth as the remote display width and
 * getCount as its height. It passes the EGL config value, raised to at least 16, to setLayer.
 */
public interface NativeScreen {
    boolean isEnabled(final int screenNumber);
    int getCount();
    int getSize();
    int getCursorCount();
    int getOffset();
    int getIndex();

    void setQuality(final int quality);
    String[] getNames();
    void setNames(String[] names, int count);
    void writeBytes(byte[] data, int count);
    void start();
    void flush();
    void close();
    void setFlags(final int flags);
    void setListener(final int index, final CursorImage image);
    void setLayer(final int layer);

    /**
     * Takes the target buffer, the screen number and enabled flag, the screen size, a
     * left/top/right/bottom rectangle, pixel type, version, options and a lengths array, and
     * reports its outcome as a boolean.
     */
    boolean applyUpdate(java.nio.ByteBuffer screen, int screenNumber, boolean screenEnabled, int screenWidth, int screenHeight, int left, int top, int right, int bottom, int pixelType, int version, int options, int[] lengths);

    void fill(RectData rect, ByteBuffer data);

    boolean accept(CursorImage image);

    int[][] getBuffers(int numCursors, int bufferSize, int regionCount);

    void initRemoteScreen(ByteBuffer header, boolean force);
    void uploadRegion(ByteBuffer cursorData, boolean flipped, int offset, int width, int count);
    void reset();
    int getWidth();

    int getResolutionIndex();
    int getHeight();

    String[] getKeys();
    int[] getCursorRects();
    long getTimestamp(final int index);
    /**
     * Keys and values arrive as parallel arrays with a separate count; putInts takes the same
     * shape.
     */
    void putLongs(final String[] keys, final long[] values, final int count);
    void putInts(final String[] keys, final int[] values, final int count);
    String[] listNames();

    void applySettings();
}

/*
 * Holds a cursor shape whose pixels, size and hot spot are fixed at construction. Only the scale
 * can change afterwards, and it starts at 1.
 */
package app.cursor;

import java.nio.IntBuffer;

/**
 * Remote mouse cursor shape: ARGB pixels, size and hot spot, drawn at the given scale.
 */
public class CursorImage {
    /**
     * Kept as passed and not copied, so later changes the caller makes to the buffer show through
     * getPixels.
     */
    private final IntBuffer pixels;
    private final int hotX;
    private final int hotY;
    private final int width;
    private final int height;
    private int scale = 1;

    public CursorImage(IntBuffer pixels, int hotX, int hotY, int width, int height) {
        this.pixels = pixels;
        this.hotX = hotX;
        this.hotY = hotY;
        this.width = width;
        this.height = height;
    }

    public IntBuffer getPixels() {
        return pixels;
    }

    public int getHotX() {
        return hotX;
    }

    public int getHotY() {
        return hotY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScale() {
        return scale;
    }

    /**
     * No range check: zero or negative values are stored as given.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }
}

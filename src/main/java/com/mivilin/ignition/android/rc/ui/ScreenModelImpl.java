/*
 * Setup runs in order: setupGl after a new context drops the old texture names, initTextures
 * builds quads and one texture per tile, and only then does drawScene draw. updateRects hands over
 * the dirty tiles, and updateBaseTextures uploads at most eight of them per call. drawScene moves
 * the remote mouse by the finger delta, scrolls to keep it visible and draws each tile through
 * bufferCache at a quantized scale, then the cursor image. scale, scroll and view size are shared
 * by every call, and clampScroll is rerun whenever one of them changes.
 */
package com.mivilin.ignition.android.rc.ui;

import android.os.Bundle;

import app.cursor.CursorImage;
import app.cursor.GlDirectMouse;
import app.cursor.MouseController;
import app.flow.RemoteController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * GL model of the remote screen: the tile textures filled from the tile buffers of
 * RemoteScreenImpl, the view (scale and scroll) and the remote cursor. The tile quads come from
 * NativeScreen.getBuffers through a BufferCache. Scroll is the view centre relative to the
 * remote screen centre, in remote pixels, y down.
 */
public class ScreenModelImpl implements ScreenModel {

    /**
     * drawScene draws the direct-mouse widget only when the screen's cursor count equals this
     * value.
     */
    private static final int INPUT_MODE_MOUSE = 3;

    private final RemoteController remoteData;
    /**
     * Holds vertex buffers per tile and quantized scale; its vertices and scale range are
     * refreshed in setupGl, initTextures and computeFitScale.
     */
    private final BufferCache bufferCache = new BufferCache(null);
    private final IntBuffer texCoords;
    private GlDirectMouse mouse;

    /**
     * One quad per tile, row-major by columns; textures has the same length.
     */
    private int[][] vertices;
    private int[] textures;
    private int columns;
    private int rows;
    /**
     * tileSize comes from screen.getIndex and depth from screen.getSize; depth selects the pixel
     * format and type.
     */
    private int tileSize;
    private int depth;
    private int remoteWidth;
    private int remoteHeight;
    private RemoteScreenImpl.UpdateRect[] dirtyRects;

    private float scale = 1.0f;
    private float fitScale = 1.0f;
    private float maxScale = 3.0f;
    /**
     * Kept within plus or minus half the uncovered remote extent by clampScroll.
     */
    private float scrollX;
    private float scrollY;
    private int viewWidth;
    private int viewHeight;
    private float mouseY;

    private CursorImage cursor;
    private boolean cursorDirty;
    private int[] cursorTexture;
    private int cursorTextureSize;

    /**
     * Only these two flags are volatile; the flags are set here, while updateBaseTextures reads
     * baseUpdateSuspended.
     */
    private volatile boolean baseUpdateSuspended;
    private volatile boolean rendering;

    public ScreenModelImpl(RemoteController remoteData) {
        this.remoteData = remoteData;
        // Eight ints of four bytes hold four (s, t) pairs; GL client arrays need a direct buffer
        // in native order.
        ByteBuffer bb = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        texCoords = bb.asIntBuffer();
        // 0x10000 is 1.0 in 16.16 fixed point (GL_FIXED), so the corners (0,0), (0,1), (1,1),
        // (1,0) map the whole texture onto each quad in fan order.
        texCoords.put(new int[]{0, 0, 0, 0x10000, 0x10000, 0x10000, 0x10000, 0});
        texCoords.position(0);
    }

    @Override
    public float getZoom() {
        return scale;
    }

    @Override
    public void reset() {
        resetView();
    }

    public float getCurrentScale() {
        return scale;
    }

    public float getFitScale() {
        return fitScale;
    }

    public float getDefaultScale() {
        return 1.0f;
    }

    /** Scale at which the whole remote screen fits the view. */
    public float computeFitScale() {
        NativeScreen screen = remoteData.getScreen();
        int w = screen.getWidth();
        int h = screen.getHeight();
        // Before the viewport or remote size is known the previous fitScale is returned unchanged.
        // Example: view 1080x1920, remote 1920x1080 gives min(0.5625, 1.78) = 0.5625, below
        // maxScale 3.
        if (w > 0 && h > 0 && viewWidth > 0 && viewHeight > 0) {
            fitScale = Math.min(maxScale, Math.min((float) viewWidth / w, (float) viewHeight / h));
            bufferCache.setRange(fitScale, maxScale);
        }
        return fitScale;
    }

    /**
     * Only stores the values; fitScale changes on the next computeFitScale.
     */
    public void fitTo(int width, int height, float maxScale) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.maxScale = maxScale;
    }

    public void setZoom(float zoom) {
        this.scale = zoom;
        // A smaller zoom shows more of the remote screen and so shrinks the allowed scroll.
        clampScroll();
    }

    public void resetView() {
        scrollX = 0;
        scrollY = 0;
    }

    /** Moves the remote mouse to the view point x, y (from the top left). */
    public void panBy(float x, float y) {
        MouseController mc = remoteData.getSettings();
        if (mc == null || scale <= 0) {
            return;
        }
        // Offset from the view centre divided by scale, plus the remote centre and scroll, gives
        // the remote pixel. Example: view 1000 wide, scale 2, remote 1920, scrollX 100, x 700:
        // (700-500)/2 + 960 + 100 = 1160.
        float px = (x - viewWidth / 2f) / scale + remoteWidth / 2f + scrollX;
        float py = (y - viewHeight / 2f) / scale + remoteHeight / 2f + scrollY;
        mc.onMove(Math.round(px), Math.round(py));
        remoteData.setRenderingNeeded(true);
    }

    /** Scrolls the view by view pixels. */
    public void scrollBy(float dx, float dy) {
        if (scale <= 0) {
            return;
        }
        // View pixels become remote pixels: dx 100 at scale 2 scrolls 50.
        scrollX += dx / scale;
        scrollY += dy / scale;
        clampScroll();
        remoteData.setRenderingNeeded(true);
    }

    private void clampScroll() {
        if (scale <= 0) {
            return;
        }
        // Half the remote extent the view does not cover; remote 1920, view 1000, scale 1 gives
        // 460. When the view covers the whole width the limit is 0 and the screen stays centred.
        float maxX = Math.max(0, (remoteWidth - viewWidth / scale) / 2f);
        float maxY = Math.max(0, (remoteHeight - viewHeight / scale) / 2f);
        scrollX = Math.max(-maxX, Math.min(maxX, scrollX));
        scrollY = Math.max(-maxY, Math.min(maxY, scrollY));
    }

    /** Scrolls so that the remote mouse stays inside the view. */
    private void followMouse(MouseController mc) {
        if (scale <= 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Half the view size in remote pixels, to compare with the mouse offset from the remote
        // centre.
        float halfW = viewWidth / 2f / scale;
        float halfH = viewHeight / 2f / scale;
        float mx = mc.getX() - remoteWidth / 2f;
        float my = mc.getY() - remoteHeight / 2f;
        // Scroll moves only as far as needed to put the mouse on the nearest view edge; a mouse
        // already inside leaves it unchanged.
        if (mx < scrollX - halfW) {
            scrollX = mx + halfW;
        } else if (mx > scrollX + halfW) {
            scrollX = mx - halfW;
        }
        if (my < scrollY - halfH) {
            scrollY = my + halfH;
        } else if (my > scrollY + halfH) {
            scrollY = my - halfH;
        }
        // Clamping afterwards keeps following from scrolling past the remote edges.
        clampScroll();
    }

    public void restoreState(Bundle state) {
        if (state != null) {
            // A missing key keeps the current value; the keys must match saveState.
            scale = state.getFloat("scale", scale);
            scrollX = state.getFloat("scrollX", scrollX);
            scrollY = state.getFloat("scrollY", scrollY);
        }
    }

    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putFloat("scale", scale);
        b.putFloat("scrollX", scrollX);
        b.putFloat("scrollY", scrollY);
        return b;
    }

    public void setMouse(GlDirectMouse mouse) {
        this.mouse = mouse;
    }

    /** A new GL context: every texture and buffer is gone. */
    public void setupGl(GL10 gl) {
        // Old names belong to the lost context, so they are dropped, not deleted; null textures
        // make drawScene and updateBaseTextures skip until initTextures runs.
        textures = null;
        cursorTexture = null;
        cursorDirty = cursor != null;
        // Gives the cache the existing quads again so it rebuilds its buffers in the new context.
        if (vertices != null) {
            bufferCache.setVertices(vertices);
            bufferCache.setRange(fitScale, maxScale);
        }
        if (mouse != null) {
            mouse.init(gl, remoteData.getSettings());
        }
    }

    /** Asks for the tile textures to be set up for the current remote screen. */
    public void getCursorRects() {
        remoteData.initTextures();
    }

    /** Creates the tile textures and quads for the current remote screen. */
    public void initTextures(GL10 gl) {
        NativeScreen screen = remoteData.getScreen();
        remoteWidth = screen.getWidth();
        remoteHeight = screen.getHeight();
        tileSize = screen.getIndex();
        depth = screen.getSize();
        // Returns before any GL work, but the size fields above already hold the new values.
        if (remoteWidth <= 0 || remoteHeight <= 0 || tileSize <= 0) {
            return;
        }
        // Ceiling division: remote 1920x1080 with tile 256 gives 8 columns and 5 rows.
        columns = (remoteWidth + tileSize - 1) / tileSize;
        rows = (remoteHeight + tileSize - 1) / tileSize;
        vertices = screen.getBuffers(remoteWidth, remoteHeight, tileSize);
        bufferCache.setVertices(vertices);
        bufferCache.setRange(computeFitScale(), maxScale);

        // Deleting the previous names first keeps a second initTextures on the same context from
        // leaking textures.
        if (textures != null) {
            gl.glDeleteTextures(textures.length, textures, 0);
        }
        textures = new int[vertices.length];
        gl.glGenTextures(textures.length, textures, 0);
        for (int i = 0; i < textures.length; i++) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // Clamping to edge stops linear filtering from sampling past a tile's border.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            ByteBuffer tile = ((RemoteScreenImpl) screen).getTileBuffer(i);
            if (tile != null) {
                // Same lock as the upload in updateBaseTextures; rewind makes GL read from the
                // first byte.
                synchronized (tile) {
                    tile.rewind();
                    // Each texture is allocated at the full tile size, even at the right and
                    // bottom edges; a null tile buffer gets no image here.
                    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format(), tileSize, tileSize, 0, format(), type(), tile);
                }
            }
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        MouseController mc = remoteData.getSettings();
        if (mc != null) {
            mc.start(remoteWidth, remoteHeight);
        }
        // Rerun because the remote size may have changed.
        clampScroll();
    }

    private int format() {
        // Depth above 24 uses RGBA bytes, 17 to 24 RGB bytes, 16 or less RGB 565 shorts.
        return depth > 24 ? GL10.GL_RGBA : GL10.GL_RGB;
    }

    private int type() {
        return depth <= 16 ? GL10.GL_UNSIGNED_SHORT_5_6_5 : GL10.GL_UNSIGNED_BYTE;
    }

    public void onViewportChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        clampScroll();
    }

    /** Rectangles of the tiles updated since the last texture upload. */
    public void updateRects(RemoteScreenImpl.UpdateRect[] rects) {
        // Only the reference is kept; updateBaseTextures reads the array later.
        dirtyRects = rects;
    }

    /**
     * Uploads the updated tile buffers into their textures. Returns false when work is left for
     * the next round.
     */
    public boolean updateBaseTextures(GL10 gl) {
        // Read once so the whole pass works on one array even if updateRects replaces it.
        RemoteScreenImpl.UpdateRect[] rects = dirtyRects;
        // Nothing to do counts as finished.
        if (baseUpdateSuspended || rects == null || textures == null) {
            return true;
        }
        RemoteScreenImpl screen = (RemoteScreenImpl) remoteData.getScreen();
        int uploaded = 0;
        for (RemoteScreenImpl.UpdateRect rect : rects) {
            synchronized (rect) {
                if (rect.isEmpty()) {
                    continue;
                }
                // The ninth non-empty rect returns false before uploading and stays dirty.
                // Example: 12 dirty rects upload 8 and return false, then 4 and return true.
                if (uploaded >= 8) {
                    return false;
                }
                int index = rect.bufferIndex;
                ByteBuffer tile = screen.getTileBuffer(index);
                // A bad index or missing buffer is not uploaded but is still reset below, so that
                // update is dropped.
                if (tile != null && index >= 0 && index < textures.length) {
                    synchronized (tile) {
                        tile.rewind();
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[index]);
                        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, tileSize, tileSize, format(), type(), tile);
                    }
                    uploaded++;
                }
                rect.reset();
            }
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        return true;
    }

    /**
     * Draws the tiles, the remote cursor and, in mouse mode, the direct-mouse widget. dx and dy
     * are the finger moves since the last frame (view pixels, y up); they move the remote mouse.
     */
    public void drawScene(GL10 gl, float scale, float dx, float dy) {
        // The caller's scale replaces the field each frame, including any value set by setZoom.
        this.scale = scale;
        MouseController mc = remoteData.getSettings();
        if (mc != null && (dx != 0 || dy != 0) && scale > 0) {
            // Dividing by scale gives remote pixels; dy is subtracted because it is y up while
            // remote y is down. Example: dx 10, dy 10 at scale 2 moves the mouse +5 in x and -5 in
            // y.
            mc.onMove(Math.round(mc.getX() + dx / scale), Math.round(mc.getY() - dy / scale));
            followMouse(mc);
        }
        // The mouse still moves before any texture exists.
        if (textures == null || vertices == null) {
            return;
        }
        GL11 gl11 = (GL11) gl;
        // Snapping to the cache's scale steps lets buffers be reused; q then positions everything.
        float q = bufferCache.quantize(scale);
        // The part of the tile grid beyond the remote height, for example 1080 - 5*256 = -200,
        // folded into the y translation.
        float shift = remoteHeight - rows * tileSize;

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // x is negated and y is not because GL y points up while scroll y points down; multiplying
        // by q gives view pixels.
        gl.glTranslatef(-scrollX * q, (scrollY + shift) * q, 0);
        for (int i = 0; i < vertices.length; i++) {
            int row = i / columns;
            int col = i % columns;
            // Rows are flipped: with 5 rows, quad row 0 uses the texture of tile row 4.
            int texture = textures[(rows - 1 - row) * columns + col];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            // Unbinding first makes texCoords be read from client memory; the cached buffer is
            // then bound for the vertex pointer at offset 0.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoords);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferCache.getBuffer(gl, i, q));
            gl11.glVertexPointer(2, GL10.GL_FIXED, 0, 0);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        }
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        if (mc != null) {
            float mx = mc.getX() - remoteWidth / 2f - scrollX;
            float my = mc.getY() - remoteHeight / 2f - scrollY;
            // View pixels from the top; top 540 in a view 1080 high gives mouseY 0.5.
            float top = my * q + viewHeight / 2f;
            mouseY = viewHeight > 0 ? top / viewHeight : 0;
            drawCursor(gl, mx * q + viewWidth / 2f, top, q);
            if (mouse != null && remoteData.getScreen().getCursorCount() == INPUT_MODE_MOUSE) {
                mouse.draw(gl, -mx, my, 1.0f, q, viewWidth, viewHeight, 0);
            }
        }
    }

    private void drawCursor(GL10 gl, float x, float top, float q) {
        CursorImage c = cursor;
        if (c == null || c.getPixels() == null) {
            return;
        }
        int w = c.getWidth();
        int h = c.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Created lazily; a new name forces an upload below.
        if (cursorTexture == null) {
            cursorTexture = new int[1];
            gl.glGenTextures(1, cursorTexture, 0);
            cursorDirty = true;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, cursorTexture[0]);
        if (cursorDirty) {
            int size = 1;
            // Smallest power of two not below the larger side: 20x32 gives 32, 33 gives 64.
            while (size < Math.max(w, h)) {
                size <<= 1;
            }
            // A new direct buffer is zero-filled, so the padding stays fully transparent.
            ByteBuffer rgba = ByteBuffer.allocateDirect(size * size * 4);
            // Reading a duplicate leaves the cursor image's own buffer position alone.
            IntBuffer argb = c.getPixels().duplicate();
            argb.rewind();
            for (int row = 0; row < h; row++) {
                // Stops early if the pixel buffer holds fewer than w*h values.
                for (int col = 0; col < w && argb.hasRemaining(); col++) {
                    int p = argb.get();
                    int o = (row * size + col) * 4;
                    // ARGB int to R, G, B, A bytes: 0x80FF0000 becomes FF, 00, 00, 80.
                    rgba.put(o, (byte) (p >> 16));
                    rgba.put(o + 1, (byte) (p >> 8));
                    rgba.put(o + 2, (byte) p);
                    rgba.put(o + 3, (byte) (p >>> 24));
                }
            }
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, size, size, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba);
            cursorTextureSize = size;
            cursorDirty = false;
        }
        // image row 0 is its top: crop upside down so that it is drawn at the top
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, h, w, -h}, 0);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        int dw = Math.round(w * q);
        int dh = Math.round(h * q);
        int left = Math.round(x - c.getHotX() * q);
        // glDrawTexiOES takes window coordinates from the bottom, so the top-based position is
        // flipped. Example: view 1000 high, top 300, hotY 0, q 1, h 32 gives bottom 668.
        int bottom = Math.round(viewHeight - (top - c.getHotY() * q) - dh);
        ((GL11Ext) gl).glDrawTexiOES(left, bottom, 0, dw, dh);
        gl.glDisable(GL10.GL_BLEND);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }

    public void finishFrame(GL10 gl) {
        gl.glFlush();
    }

    /** Cursor y in the view, 0 at the top and 1 at the bottom. */
    public float getMouseY() {
        return mouseY;
    }

    public void onRenderingStarted() {
        rendering = true;
    }

    public void onRenderingStopped() {
        rendering = false;
    }

    public void setUpdateBaseTextureSuspended(boolean suspended) {
        baseUpdateSuspended = suspended;
    }

    public void setCursor(CursorImage cursor) {
        this.cursor = cursor;
        // Makes drawCursor upload the new image on the next frame.
        this.cursorDirty = true;
    }

    public void release() {
        // Drops references only; no GL names are deleted here.
        dirtyRects = null;
        vertices = null;
        textures = null;
        cursor = null;
        cursorTexture = null;
    }
}

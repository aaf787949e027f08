/*
 * Keeps GL vertex buffer objects that hold each vertex array pre-scaled at up to 13 scale levels,
 * so a caller gets a buffer whose coordinates already match a zoom. setVertices and setRange only
 * set flags. The next getBuffer on the GL thread acts on them: it regenerates the buffers and
 * refills the three fixed levels (min, 1.0, max). Other scales are matched within ±0.005, or else
 * uploaded into the least recently used of levels 3–12. quantize rounds a scale the same way those
 * uploads do, so repeated requests hit a cached level.
 */
package com.mivilin.ignition.android.rc.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class BufferCache {

    /**
     * Indexed [level][vertex array]; each entry is a GL buffer name sized to bufferSize bytes.
     */
    private int[][] buffers;

    private boolean needsBuffers;

    private boolean needsValues;

    /**
     * Scale factor currently uploaded per level. It is set to NaN after reallocation so that no
     * request matches a level that has not been filled.
     */
    private final float[] levels = new float[13];

    /**
     * Millisecond time of the last hit per level; it starts at 0, so unused levels are evicted
     * first.
     */
    private final long[] lastUsed = new long[13];

    private float minScale;

    private float maxScale;

    private int[][] vertexData;

    private final IntBuffer intBuffer;

    /**
     * 32 bytes, i.e. 8 ints: each vertexData row must hold at most 8 ints (4 x,y pairs), or
     * fillBuffer's put goes past the buffer's limit.
     */
    private final int bufferSize = 32;

    public BufferCache(final GL10 gl10ToSetupInitialBuffers) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
        buffer.order(ByteOrder.nativeOrder());
        intBuffer = buffer.asIntBuffer();
        intBuffer.position(0);
    }

    private void allocateBuffers(final GL10 gl) {
        final GL11 gl11 = (GL11) gl;
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                gl11.glDeleteBuffers(buffers[i].length, buffers[i], 0);
            }
        }
        this.buffers = new int[13][vertexData.length];
        for (int i = 0; i < 13; i++) {
            gl11.glGenBuffers(buffers[i].length, buffers[i], 0);
            for (int j = 0; j < vertexData.length; j++) {
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[i][j]);
                // Levels 0–2 are only rewritten after setRange, so they are marked static; the
                // rest are refilled on eviction.
                gl11.glBufferData(GL11.GL_ARRAY_BUFFER, this.bufferSize, null, (i < 3) ? GL11.GL_STATIC_DRAW : GL11.GL_DYNAMIC_DRAW);
            }
        }
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    }

    private static void fillBuffer(final IntBuffer buffer, final int[] vertices, final float factor) {
        for (int i = 0; i < vertices.length; i += 2) {
            // Scales and then truncates toward zero to a multiple of 65536: 98304 at factor 1.0
            // gives 65536, and -98304 gives -65536.
            buffer.put(i, (int) (vertices[i] * factor) / 65536 * 65536);
            buffer.put(i + 1, (int) (vertices[i + 1] * factor) / 65536 * 65536);
        }
    }

    private void uploadLevel(final GL10 gl, final float factor, final int level) {
        final GL11 gl11 = (GL11) gl;
        for (int i = 0; i < vertexData.length; i++) {
            fillBuffer(intBuffer, vertexData[i], factor);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[level][i]);
            gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, bufferSize, intBuffer);
        }
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        levels[level] = factor;
    }

    /**
     * setVertices must have run before the first call, because buffers stays null until then.
     */
    public int getBuffer(final GL10 gl, final int index, final float expectedScale) {
        if (needsBuffers) {
            allocateBuffers(gl);
            Arrays.fill(levels, Float.NaN);
            needsValues = true;
            needsBuffers = false;
        }
        if (needsValues) {
            uploadLevel(gl, minScale, 0);
            uploadLevel(gl, 1.0f, 1);
            uploadLevel(gl, maxScale, 2);
            needsValues = false;
        }
        // Levels 0-2 hold the minimum, 1.0 and maximum scale; the others are reused least recently used first.
        int cacheToUse = -1;
        int oldestCache = -1;
        long oldestTime = Long.MAX_VALUE;
        for (int i = 0; i < 13; i++) {
            // Half-open window: against level 1.0, a request of 1.004 matches and 1.005 does not.
            if (expectedScale >= levels[i] - 0.005f && expectedScale < levels[i] + 0.005f) {
                cacheToUse = i;
                break;
            } else if ((i >= 3) && (lastUsed[i] < oldestTime)) {
                oldestTime = lastUsed[i];
                oldestCache = i;
            }
        }
        if (cacheToUse < 0) {
            cacheToUse = oldestCache;
            // Example: 1.237 rounds to 1.24 and is written over the oldest of levels 3–12, which
            // on a fresh cache is level 3.
            uploadLevel(gl, Math.round(expectedScale / 0.01f) * 0.01f, cacheToUse);
        }
        lastUsed[cacheToUse] = System.currentTimeMillis();
        return buffers[cacheToUse][index];
    }

    public void setRange(float min, float max) {
        minScale = min;
        maxScale = max;
        needsValues = true;
    }

    void setVertices(int[][] newVertexData) {
        vertexData = newVertexData;
        needsBuffers = true;
    }

    /**
     * Exact fixed levels pass through untouched so they hit levels 0–2; any other value is
     * rounded, so 1.234 becomes 1.23.
     */
    float quantize(float value) {
        if ((value != minScale) && (value != maxScale) && (value != 1.0f)) {
            value = Math.round(value / 0.01f) * 0.01f;
        }
        return value;
    }
}

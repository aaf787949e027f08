package stubs.agent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for the remote computer's screen: one frame buffer per monitor (ARGB pixels, y from
 * the top) that the model draws into. It shows a desktop with a task bar and a text window; typed
 * characters appear as cells in the window, the left mouse button paints, the right one paints in
 * another colour. Rectangles of it are encoded as the remote-control SCREENDELTA rows that
 * RemoteScreenImpl.decodeDelta reads, and the whole screen as a PNG (the screenshot the
 * management dashboard loads).
 */
public final class Screen {

    public static final class Monitor {
        public final long id;
        public final String name;
        int width;
        int height;
        int[] pixels;
        /** Resolutions this monitor offers, as {width, height}. */
        final List<int[]> resolutions = new ArrayList<>();

        Monitor(long id, String name, int width, int height) {
            this.id = id;
            this.name = name;
            resolutions.add(new int[]{640, 480});
            resolutions.add(new int[]{800, 600});
            resolutions.add(new int[]{1024, 768});
            resize(width, height);
        }

        void resize(int w, int h) {
            width = w;
            height = h;
            pixels = new int[w * h];
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    static final int DESKTOP = 0xFF1E5A8C;
    static final int TASKBAR = 0xFF202020;
    static final int WINDOW = 0xFFF4F4F4;
    static final int TITLE = 0xFF3C7DC4;
    static final int PAINT_LEFT = 0xFFD02020;
    static final int PAINT_RIGHT = 0xFF20A040;

    final List<Monitor> monitors = new ArrayList<>();
    int active;
    final StringBuilder typed = new StringBuilder();
    int pointerX;
    int pointerY;
    int buttons;
    int scrolled;
    boolean capsLock;
    /** Virtual-key codes held down on the keyboard. */
    final java.util.Set<Integer> keysDown = new java.util.TreeSet<>();
    /** Union of the areas changed since the last take, {x, y, right, bottom}, or null. */
    private int[] dirty;

    Screen() {
        monitors.add(new Monitor(0x10001L, "Display 1", 800, 600));
        monitors.add(new Monitor(0x10002L, "Display 2", 640, 480));
        for (Monitor m : monitors) {
            drawDesktop(m);
        }
        dirty = null;
    }

    public synchronized Monitor current() {
        return monitors.get(active);
    }

    public synchronized List<Monitor> monitors() {
        return new ArrayList<>(monitors);
    }

    /** ARGB of a pixel of the current monitor, y from the top. */
    public synchronized int pixel(int x, int y) {
        Monitor m = current();
        return m.pixels[y * m.width + x];
    }

    /** Text typed into the window so far. */
    public synchronized String typedText() {
        return typed.toString();
    }

    public synchronized int[] pointer() {
        return new int[]{pointerX, pointerY, buttons};
    }

    public synchronized int scrolled() {
        return scrolled;
    }

    public synchronized java.util.Set<Integer> keysDown() {
        return new java.util.TreeSet<>(keysDown);
    }

    public synchronized boolean isCapsLock() {
        return capsLock;
    }

    // ---- drawing ----------------------------------------------------------------------------

    private void fill(Monitor m, int x, int y, int w, int h, int argb) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(m.width, x + w), y1 = Math.min(m.height, y + h);
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        for (int row = y0; row < y1; row++) {
            java.util.Arrays.fill(m.pixels, row * m.width + x0, row * m.width + x1, argb);
        }
        if (m == monitors.get(active)) {
            markDirty(x0, y0, x1, y1);
        }
    }

    private void markDirty(int x0, int y0, int x1, int y1) {
        if (dirty == null) {
            dirty = new int[]{x0, y0, x1, y1};
        } else {
            dirty[0] = Math.min(dirty[0], x0);
            dirty[1] = Math.min(dirty[1], y0);
            dirty[2] = Math.max(dirty[2], x1);
            dirty[3] = Math.max(dirty[3], y1);
        }
    }

    private int[] window(Monitor m) {
        return new int[]{m.width / 8, m.height / 8, m.width * 3 / 4, m.height / 2};
    }

    private void drawDesktop(Monitor m) {
        fill(m, 0, 0, m.width, m.height, DESKTOP);
        fill(m, 0, m.height - 28, m.width, 28, TASKBAR);
        fill(m, 4, m.height - 24, 40, 20, TITLE);
        int[] w = window(m);
        fill(m, w[0], w[1], w[2], w[3], WINDOW);
        fill(m, w[0], w[1], w[2], 22, TITLE);
        for (int i = 0; i < typed.length(); i++) {
            drawCell(m, i);
        }
    }

    private void drawCell(Monitor m, int index) {
        int[] w = window(m);
        int cols = Math.max(1, (w[2] - 16) / 8);
        int x = w[0] + 8 + (index % cols) * 8;
        int y = w[1] + 30 + (index / cols) * 12;
        char c = typed.charAt(index);
        // each character gets its own colour, so the cells show what was typed
        int color = c == ' ' ? WINDOW : 0xFF000000 | ((c * 0x9E3779B1) >>> 8);
        fill(m, x, y, 6, 10, color);
    }

    private void eraseCell(Monitor m, int index) {
        int[] w = window(m);
        int cols = Math.max(1, (w[2] - 16) / 8);
        fill(m, w[0] + 8 + (index % cols) * 8, w[1] + 30 + (index / cols) * 12, 6, 10, WINDOW);
    }

    private void paint(int x0, int y0, int x1, int y1, int color) {
        Monitor m = current();
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = steps == 0 ? x0 : x0 + (x1 - x0) * i / steps;
            int y = steps == 0 ? y0 : y0 + (y1 - y0) * i / steps;
            fill(m, x - 1, y - 1, 3, 3, color);
        }
    }

    // ---- input ------------------------------------------------------------------------------

    /**
     * Key packet: down or up of a virtual key; a down with a character code types it, a down of
     * VK_BACK (8) without one erases the last character.
     */
    synchronized void key(boolean down, int vk, int ch) {
        if (!down) {
            keysDown.remove(vk);
            return;
        }
        keysDown.add(vk);
        if (ch != 0) {
            type((char) ch);
        } else if (vk == 8) {
            type('\b');
        }
    }

    synchronized void toggleCapsLock() {
        capsLock = !capsLock;
    }

    /** A typed character (key down with a character code): shown in the window. */
    synchronized void type(char c) {
        Monitor m = current();
        if (c == '\b') {
            if (typed.length() > 0) {
                eraseCell(m, typed.length() - 1);
                typed.setLength(typed.length() - 1);
            }
            return;
        }
        typed.append(c);
        drawCell(m, typed.length() - 1);
    }

    /** Mouse packet: action 0 move, 1 button down, 2 button up, 4 wheel (x, y are the steps). */
    synchronized void mouse(int x, int y, int action, int key) {
        if (action == 4) {
            scrolled += y;
            return;
        }
        Monitor m = current();
        x = Math.max(0, Math.min(m.width - 1, x));
        y = Math.max(0, Math.min(m.height - 1, y));
        if (action == 1) {
            buttons |= key;
            paint(x, y, x, y, (key & 2) != 0 ? PAINT_RIGHT : PAINT_LEFT);
        } else if (action == 2) {
            paint(pointerX, pointerY, x, y, (buttons & 2) != 0 ? PAINT_RIGHT : PAINT_LEFT);
            buttons &= ~key;
            if (key == 0) {
                buttons = 0;
            }
        } else if (buttons != 0) {
            paint(pointerX, pointerY, x, y, (buttons & 2) != 0 ? PAINT_RIGHT : PAINT_LEFT);
        }
        pointerX = x;
        pointerY = y;
    }

    /** Makes another monitor the one shown; false when there is none with this id. */
    synchronized boolean selectMonitor(long id) {
        for (int i = 0; i < monitors.size(); i++) {
            if (monitors.get(i).id == id) {
                active = i;
                dirty = null;
                return true;
            }
        }
        return false;
    }

    /** Changes the resolution of the current monitor; false when it does not offer it. */
    synchronized boolean setResolution(int w, int h) {
        Monitor m = current();
        for (int[] r : m.resolutions) {
            if (r[0] == w && r[1] == h) {
                m.resize(w, h);
                drawDesktop(m);
                dirty = null;
                return true;
            }
        }
        return false;
    }

    /** Takes the area changed since the last call, {x, y, w, h}, or null when nothing changed. */
    synchronized int[] takeDirty() {
        int[] d = dirty;
        dirty = null;
        return d == null ? null : new int[]{d[0], d[1], d[2] - d[0], d[3] - d[1]};
    }

    // ---- encodings --------------------------------------------------------------------------

    /**
     * Encodes a rectangle of the current monitor as SCREENDELTA data: rows from the bottom of the
     * rectangle up (the frame buffer is a bottom-up DIB), each row as opcodes of 32-bit pixels:
     * 0x07 n + one pixel = n equal pixels, 0x0D n + n pixels = n pixels as they are (n <= 255).
     */
    synchronized byte[] encodeDelta(int x, int y, int w, int h) {
        Monitor m = current();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int row = y + h - 1; row >= y; row--) {
            int base = row * m.width;
            int i = x;
            int end = x + w;
            while (i < end) {
                int run = 1;
                while (i + run < end && run < 255 && m.pixels[base + i + run] == m.pixels[base + i]) {
                    run++;
                }
                if (run >= 3) {
                    out.write(0x07);
                    out.write(run);
                    writePixel(out, m.pixels[base + i]);
                    i += run;
                } else {
                    // literal pixels up to the next run of three
                    int n = 0;
                    while (i + n < end && n < 255 && !(i + n + 2 < end
                            && m.pixels[base + i + n] == m.pixels[base + i + n + 1]
                            && m.pixels[base + i + n] == m.pixels[base + i + n + 2])) {
                        n++;
                    }
                    out.write(0x0D);
                    out.write(n);
                    for (int k = 0; k < n; k++) {
                        writePixel(out, m.pixels[base + i + k]);
                    }
                    i += n;
                }
            }
        }
        return out.toByteArray();
    }

    /** B, G, R, A: an ARGB int in little-endian order. */
    private static void writePixel(ByteArrayOutputStream out, int argb) {
        out.write(argb);
        out.write(argb >> 8);
        out.write(argb >> 16);
        out.write(argb >>> 24);
    }

    /** The BITMAPINFOHEADER of the current monitor: 32 bits per pixel, bottom-up. */
    synchronized byte[] dibHeader() {
        Monitor m = current();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(40).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.putInt(40).putInt(m.width).putInt(m.height).putShort((short) 1).putShort((short) 32)
                .putInt(0).putInt(m.width * 4 * m.height).putInt(0).putInt(0).putInt(0).putInt(0);
        return b.array();
    }

    /** The current monitor as a PNG (8-bit RGB). */
    public synchronized byte[] png() {
        Monitor m = current();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < m.height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < m.width; x++) {
                int p = m.pixels[y * m.width + x];
                raw.write(p >> 16);
                raw.write(p >> 8);
                raw.write(p);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13);
        ihdr.putInt(m.width).putInt(m.height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(12 + data.length);
        b.putInt(data.length).put(t).put(data).putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }
}

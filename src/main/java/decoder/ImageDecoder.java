package decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Owner of the remote frame buffer: a bottom-up Windows DIB described by the header of the
 * SCREENINIT packet. The receiver writes deltas, moves, JPEG tiles and decoded video frames into
 * it, and the renderer copies rectangles of it into texture tiles.
 */
public final class ImageDecoder {

	private static final ImageDecoder instance = new ImageDecoder();

	private int width;
	private int height;
	private int bitCount;
	private int stride;
	private boolean headerValid;
	private int[] palette = new int[0];
	private byte[] bits = new byte[0];
	private ByteBuffer bitsBuffer = ByteBuffer.wrap(bits).order(ByteOrder.LITTLE_ENDIAN);

	public static ImageDecoder getInstance() {
		return instance;
	}

	/** Identifies size and depth of the bitmap; a change needs a new bitmap. */
	public synchronized int getFormat() {
		return headerValid ? (width * 31 + height) * 64 + bitCount : 0;
	}

	/**
	 * Reads a BITMAPINFOHEADER (with its color table, if any) from the start of header, as the
	 * native reader did (the receiver hands it over positioned after the decompressed bytes).
	 */
	public synchronized void loadHeader(ByteBuffer header) {
		ByteBuffer h = header.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		h.clear();
		int base = 0;
		headerValid = false;
		if (h.remaining() < 40) {
			return;
		}
		int size = h.getInt(base);
		width = h.getInt(base + 4);
		height = Math.abs(h.getInt(base + 8));
		bitCount = h.getShort(base + 14);
		int colorsUsed = h.getInt(base + 32);
		if (size < 40 || width <= 0 || height <= 0) {
			return;
		}
		switch (bitCount) {
			case 4: case 8: case 16: case 24: case 32:
				break;
			default:
				return;
		}
		stride = ((width * bitCount + 31) / 32) * 4;
		int colors = bitCount <= 8 ? (colorsUsed > 0 ? colorsUsed : 1 << bitCount) : 0;
		palette = new int[colors];
		for (int i = 0; i < colors && base + size + 4 * i + 3 < h.limit(); i++) {
			palette[i] = h.getInt(base + size + 4 * i);
		}
		headerValid = true;
	}

	public synchronized boolean isHeaderValid() {
		return headerValid;
	}

	/** Allocates a black bitmap for the current header. */
	public synchronized void resetBitmap() {
		int size = stride * height;
		if (bits.length != size) {
			bits = new byte[size];
			bitsBuffer = ByteBuffer.wrap(bits).order(ByteOrder.LITTLE_ENDIAN);
		} else {
			java.util.Arrays.fill(bits, (byte) 0);
		}
	}

	private void ensureBitmap() {
		if (bits.length != stride * height) {
			resetBitmap();
		}
	}

	public int getBitmapWidth() {
		return width;
	}

	public int getBitmapHeight() {
		return height;
	}

	/** Bytes per pixel; 0 for 4-bit pixels. */
	public int getSubsampling() {
		return bitCount / 8;
	}

	public int getPixelDepth() {
		return bitCount;
	}

	/** Bytes per row, DWORD aligned. */
	public int getStride() {
		return stride;
	}

	/** Offset of the pixel bits in the frame buffer. */
	public int getBaseOffset() {
		return 0;
	}

	public synchronized void copyWithin(int from, int to, int length) {
		ensureBitmap();
		System.arraycopy(bits, from, bits, to, length);
	}

	public void setByte(int pos, byte value) {
		bits[pos] = value;
	}

	/** Copies length bytes from the position of src to pos; steps src over them when advance. */
	public void copyBytes(ByteBuffer src, int pos, int length, boolean advance) {
		ensureBitmap();
		if (advance) {
			src.get(bits, pos, length);
		} else {
			src.duplicate().get(bits, pos, length);
		}
	}

	public void fillBytes(int pos, int count, byte value) {
		ensureBitmap();
		java.util.Arrays.fill(bits, pos, pos + count, value);
	}

	public void fillInts(int pos, int count, int value) {
		ensureBitmap();
		for (int i = 0; i < count; i++) {
			bitsBuffer.putInt(pos + 4 * i, value);
		}
	}

	/** ARGB of the pixel at x and y, y counted from the top. */
	private int pixel(int x, int y) {
		int row = (height - 1 - y) * stride;
		switch (bitCount) {
			case 32:
			case 24: {
				int p = row + x * (bitCount / 8);
				return 0xFF000000 | ((bits[p + 2] & 0xFF) << 16) | ((bits[p + 1] & 0xFF) << 8) | (bits[p] & 0xFF);
			}
			case 16: {
				int v = (bits[row + 2 * x] & 0xFF) | ((bits[row + 2 * x + 1] & 0xFF) << 8);
				int r = (v >> 10) & 0x1F, g = (v >> 5) & 0x1F, b = v & 0x1F;
				return 0xFF000000 | (r << 19) | (g << 11) | (b << 3);
			}
			case 8: {
				int i = bits[row + x] & 0xFF;
				return 0xFF000000 | (i < palette.length ? palette[i] : (i << 16) | (i << 8) | i);
			}
			default: {
				int b = bits[row + x / 2] & 0xFF;
				int i = (x & 1) == 0 ? b >> 4 : b & 0xF;
				return 0xFF000000 | (i < palette.length ? palette[i] : i * 0x111111);
			}
		}
	}

	private void setPixel(int x, int y, int argb) {
		int p = (height - 1 - y) * stride + x * 4;
		bits[p] = (byte) argb;
		bits[p + 1] = (byte) (argb >> 8);
		bits[p + 2] = (byte) (argb >> 16);
		bits[p + 3] = (byte) (argb >>> 24);
	}

	/**
	 * Copies the rectangle x, y, w, h (y from the top) into a texture tile whose rows run from the
	 * bottom up: RGB565 for a depth of 16 bits, RGB for 24, RGBA otherwise. The tile rows are
	 * tileStride pixels long; start is the pixel of the rectangle's bottom-left corner.
	 */
	public synchronized void drawTexture(ByteBuffer tile, int depth, int x, int y, int w, int h, int tileStride, int start) {
		if (!headerValid || bits.length != stride * height) {
			return;
		}
		int bytes = depth <= 16 ? 2 : (depth <= 24 ? 3 : 4);
		for (int row = 0; row < h; row++) {
			int sy = y + h - 1 - row;
			if (sy < 0 || sy >= height) {
				continue;
			}
			int p = (start + row * tileStride) * bytes;
			for (int col = 0; col < w && x + col < width; col++, p += bytes) {
				int c = pixel(x + col, sy);
				if (bytes == 2) {
					int v = ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F);
					tile.put(p, (byte) v);
					tile.put(p + 1, (byte) (v >> 8));
				} else {
					tile.put(p, (byte) (c >> 16));
					tile.put(p + 1, (byte) (c >> 8));
					tile.put(p + 2, (byte) c);
					if (bytes == 4) {
						tile.put(p + 3, (byte) 0xFF);
					}
				}
			}
		}
	}

	/**
	 * Decodes the JPEG tile of a packet 129 (data positioned at the packet start; its rectangle
	 * left, top, right, bottom at offset 16) from length bytes at offset start of data.
	 * Returns the number of rows written.
	 */
	public synchronized int decodeJpeg(ByteBuffer data, boolean force, int quality, int start, int length) {
		if (!headerValid || bitCount != 32 || length <= 0) {
			return 0;
		}
		ensureBitmap();
		ByteBuffer d = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		int base = d.position();
		int left = d.getInt(base + 16);
		int top = d.getInt(base + 20);
		byte[] jpeg = new byte[length];
		d.position(start);
		d.get(jpeg);
		Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, length);
		if (bmp == null) {
			return 0;
		}
		int w = Math.min(bmp.getWidth(), width - left);
		int h = Math.min(bmp.getHeight(), height - top);
		if (left < 0 || top < 0 || w <= 0 || h <= 0) {
			bmp.recycle();
			return 0;
		}
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bmp.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				setPixel(left + x, top + y, row[x]);
			}
		}
		bmp.recycle();
		return h;
	}

	private static int align(int value, int alignment) {
		return alignment <= 1 ? value : (value + alignment - 1) / alignment * alignment;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * Converts one rectangle of a decoded YUV 4:2:0 video frame (planar or semi-planar, planes
	 * aligned as given) into the bitmap; the frame covers the bitmap from left, top.
	 * Returns the number of rows written.
	 */
	public synchronized int decodeRect(ByteBuffer yuv, int size, boolean semiPlanar, int frameWidth, int frameHeight,
			int xAlignment, int yAlignment, int planeAlignment, int left, int top,
			int rectLeft, int rectTop, int rectWidth, int rectHeight, int bufWidth, int bufHeight) {
		if (!headerValid || bitCount != 32) {
			return 0;
		}
		ensureBitmap();
		int yStride = align(frameWidth, xAlignment);
		int ySize = align(yStride * align(frameHeight, yAlignment), planeAlignment);
		int cStride = semiPlanar ? yStride : yStride / 2;
		int cSize = cStride * (align(frameHeight, yAlignment) / 2);
		int base = yuv.position();
		int rows = 0;
		for (int y = rectTop; y < rectTop + rectHeight; y++) {
			int dy = top + y;
			if (y >= frameHeight || dy < 0 || dy >= height) {
				continue;
			}
			for (int x = rectLeft; x < rectLeft + rectWidth; x++) {
				int dx = left + x;
				if (x >= frameWidth || dx < 0 || dx >= width) {
					continue;
				}
				int yv = yuv.get(base + y * yStride + x) & 0xFF;
				int u, v;
				if (semiPlanar) {
					int c = base + ySize + (y / 2) * cStride + (x / 2) * 2;
					u = yuv.get(c) & 0xFF;
					v = yuv.get(c + 1) & 0xFF;
				} else {
					int c = (y / 2) * cStride + x / 2;
					u = yuv.get(base + ySize + c) & 0xFF;
					v = yuv.get(base + ySize + align(cSize, planeAlignment) + c) & 0xFF;
				}
				int c1 = yv - 16, d = u - 128, e = v - 128;
				int r = clamp((298 * c1 + 409 * e + 128) >> 8);
				int g = clamp((298 * c1 - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c1 + 516 * d + 128) >> 8);
				setPixel(dx, dy, 0xFF000000 | (r << 16) | (g << 8) | b);
			}
			rows++;
		}
		return rows;
	}
}

package app.receiver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Growable little-endian byte buffer holding incoming remote-control data: either a whole
 * channel frame (the receiver's read buffer) or one packet collected for a channel. The
 * position marks the start of the current packet; offsets given to the get/read methods are
 * relative to it. getLimit counts the bytes present from the position on.
 */
public final class TransportLimits {

	/** Size of one network read block. */
	public static final int BLOCK_SIZE = 1 << 16;

	private byte[] array;
	private ByteBuffer buffer;
	private int position = 0;
	private int limit = 0;
	private int packetId = 0;
	private int packetSize = 0;
	private int channel = 0;

	/** @param sizeBits the initial capacity is 2^sizeBits bytes */
	public TransportLimits(int sizeBits) {
		this(sizeBits, true);
	}

	/**
	 * @param sizeBits the initial capacity is 2^sizeBits bytes
	 * @param large whether the buffer is at least a block large
	 */
	public TransportLimits(int sizeBits, boolean large) {
		int size = 1 << sizeBits;
		if (large && size < BLOCK_SIZE) {
			size = BLOCK_SIZE;
		}
		allocate(size);
	}

	private void allocate(int size) {
		byte[] newArray = new byte[size];
		if (array != null) {
			System.arraycopy(array, 0, newArray, 0, limit);
		}
		array = newArray;
		buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Makes room for at least n more bytes after the present ones. */
	public void ensureCapacity(int n) {
		int needed = limit + Math.max(n, 0);
		if (needed > array.length) {
			int size = array.length;
			while (size < needed) {
				size *= 2;
			}
			allocate(size);
		}
	}

	/** Appends exactly n bytes read from the stream. */
	public void readFrom(InputStream in, int n) throws IOException {
		ensureCapacity(n);
		int done = 0;
		while (done < n) {
			int r = in.read(array, limit, n - done);
			if (r < 0) {
				throw new EOFException("Stream ended after " + done + " of " + n + " bytes");
			}
			limit += r;
			done += r;
		}
	}

	/** Moves n bytes from the position of this buffer to the end of dst. */
	public void transferTo(TransportLimits dst, int n) {
		dst.ensureCapacity(n);
		System.arraycopy(array, position, dst.array, dst.limit, n);
		dst.limit += n;
		position += n;
	}

	/** Reads an int at the position and steps over it. */
	public int readInt() {
		int v = buffer.getInt(position);
		position += 4;
		return v;
	}

	public int getInt(int offset) {
		return buffer.getInt(position + offset);
	}

	public int readInt(int offset) {
		return buffer.getInt(position + offset);
	}

	public long readLong(int offset) {
		return buffer.getLong(position + offset);
	}

	public short readShort(int offset) {
		return buffer.getShort(position + offset);
	}

	/** Reads a UTF-16LE string of at most chars characters, ending at the first 0 character. */
	public String readString(int offset, int chars) {
		StringBuilder sb = new StringBuilder();
		int start = position + offset;
		for (int i = 0; i < chars && start + 2 * i + 1 < limit; i++) {
			char c = buffer.getChar(start + 2 * i);
			if (c == 0) {
				break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public String getString(int offset, int chars) {
		return readString(offset, chars);
	}

	/** Packet type. */
	public int getType() {
		return packetId;
	}

	/** Channel the data came on. */
	public int getCode() {
		return channel;
	}

	/** Declared packet size, header included. */
	public int getLength() {
		return packetSize;
	}

	/** Bytes present from the packet start. */
	public int getRemaining() {
		return limit - position;
	}

	/** Start of the packet in getArray() and getBuffer(). */
	public int getOffset() {
		return position;
	}

	public byte[] getArray() {
		return array;
	}

	/** A view of the backing buffer, positioned at the packet start and limited to the present bytes. */
	public ByteBuffer getBuffer() {
		// a view: limiting the shared buffer itself made the absolute reads (getInt...) of the
		// packets after this one fail
		ByteBuffer view = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		view.limit(limit);
		view.position(position);
		return view;
	}

	public int getLimit() {
		return limit - position;
	}

	public void setLimit(int n) {
		limit = position + n;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPacketId() {
		return packetId;
	}

	public void setPacketId(int packetId) {
		this.packetId = packetId;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	/** Drops the content. */
	public void clear() {
		position = 0;
		limit = 0;
	}

	/** Drops the content and the packet header. */
	public void reset() {
		clear();
		packetId = 0;
		packetSize = 0;
	}

	public void release() {
		reset();
		allocate(16);
	}
}

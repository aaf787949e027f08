package app.receiver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Send buffer of one remote-control connection. Sender reserves a slot for each frame
 * (allocate) and fills it with little-endian fields; SenderConnection writes the frames out in
 * the order they were reserved, one per sendNext call. A slot goes out once all its bytes are
 * written, a later slot has been reserved or its writer had time enough to finish (fields left
 * unwritten are zero).
 */
public final class HostState {

	private static final class Slot {
		final int id;
		final byte[] data;
		final long created = System.currentTimeMillis();
		int written;

		Slot(int id, int size) {
			this.id = id;
			this.data = new byte[size];
		}

		boolean isComplete() {
			return written >= data.length || System.currentTimeMillis() - created > FILL_TIME_MS;
		}
	}

	/** Time after which a slot is sent even if not every byte was written. */
	private static final long FILL_TIME_MS = 20;

	private final int capacity;
	private final ArrayDeque<Slot> slots = new ArrayDeque<Slot>();
	private int nextId = 0;
	private int queuedBytes = 0;

	public HostState(int capacity) {
		this.capacity = capacity;
	}

	public int getCapacity() {
		return capacity;
	}

	/** Reserves a frame of the given size and returns its slot number. */
	public synchronized int allocate(int size) {
		Slot slot = new Slot(nextId++, size);
		slots.addLast(slot);
		queuedBytes += size;
		return slot.id;
	}

	private Slot find(int id, int offset, int length) {
		for (Slot s : slots) {
			if (s.id == id) {
				if (offset < 0 || offset + length > s.data.length) {
					throw new IndexOutOfBoundsException("Write at " + offset + " outside slot of " + s.data.length);
				}
				return s;
			}
		}
		return null;
	}

	public synchronized void writeInt(int value, int slot, int offset, int size) {
		Slot s = find(slot, offset, 4);
		if (s != null) {
			s.data[offset] = (byte) value;
			s.data[offset + 1] = (byte) (value >> 8);
			s.data[offset + 2] = (byte) (value >> 16);
			s.data[offset + 3] = (byte) (value >> 24);
			s.written += 4;
		}
	}

	public synchronized void writeLong(long value, int slot, int offset, int size) {
		Slot s = find(slot, offset, 8);
		if (s != null) {
			for (int i = 0; i < 8; i++) {
				s.data[offset + i] = (byte) (value >> (8 * i));
			}
			s.written += 8;
		}
	}

	public synchronized void writeByte(byte value, int slot, int offset, int size) {
		Slot s = find(slot, offset, 1);
		if (s != null) {
			s.data[offset] = value;
			s.written += 1;
		}
	}

	/** Writes the oldest complete frame to out; returns its size, or 0 when nothing was ready. */
	public int sendNext(OutputStream out) throws IOException {
		Slot s;
		synchronized (this) {
			s = slots.peekFirst();
			if (s == null || (!s.isComplete() && slots.size() < 2)) {
				return 0;
			}
			slots.removeFirst();
			queuedBytes -= s.data.length;
		}
		out.write(s.data);
		return s.data.length;
	}

	public synchronized void clear() {
		slots.clear();
		queuedBytes = 0;
	}
}

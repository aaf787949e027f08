package app.receiver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a deflate-compressed SCREENDELTA that may arrive in parts. Each part hands in the
 * compressed data from its start; the bytes inflated before are skipped.
 */
public class DeltaInflater {
	private Inflater inflater;
	private boolean more;

	/** Starts a new compressed stream. */
	public void setRawInput(ByteBuffer input) {
		close();
		setInput(input);
	}

	/** Continues the current stream with the data present so far. */
	public void setInput(ByteBuffer input) {
		ByteBuffer in = input.duplicate();
		if (inflater == null) {
			// zlib stream when it starts with a zlib header, raw deflate otherwise
			boolean zlib = in.remaining() >= 2
					&& (in.get(in.position()) & 0x0F) == 8
					&& (((in.get(in.position()) & 0xFF) << 8) | (in.get(in.position() + 1) & 0xFF)) % 31 == 0;
			inflater = new Inflater(!zlib);
		} else {
			in.position(in.position() + (int) Math.min(inflater.getBytesRead(), in.remaining()));
		}
		byte[] data = new byte[in.remaining()];
		in.get(data);
		inflater.setInput(data);
		more = false;
	}

	/** Inflates into the free space of out. */
	public void read(ByteBuffer out) throws IOException {
		if (inflater == null) {
			return;
		}
		try {
			byte[] tmp = out.hasArray() ? null : new byte[out.remaining()];
			while (out.hasRemaining() && !inflater.finished() && !inflater.needsInput()) {
				int n;
				if (tmp == null) {
					n = inflater.inflate(out.array(), out.arrayOffset() + out.position(), out.remaining());
					out.position(out.position() + n);
				} else {
					n = inflater.inflate(tmp, 0, out.remaining());
					out.put(tmp, 0, n);
				}
				if (n == 0 && inflater.needsDictionary()) {
					throw new IOException("Preset dictionary required");
				}
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		}
		more = !out.hasRemaining() && !inflater.finished() && !inflater.needsInput();
	}

	/** Whether output is left that did not fit into the last buffer. */
	public boolean hasMore() {
		return more;
	}

	/** Bytes inflated since the stream started. */
	public int getCount() {
		return inflater == null ? 0 : (int) inflater.getBytesWritten();
	}

	public void close() {
		if (inflater != null) {
			inflater.end();
			inflater = null;
		}
		more = false;
	}
}

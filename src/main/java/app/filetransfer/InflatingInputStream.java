package app.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

// Decompressing InputStream
public class InflatingInputStream extends InputStream implements ContentStream {
	WebDavConnection callback;
	boolean finishOnClose;
	SourceInputStream source;
	boolean compressed = false;
	int level = 0;

	Inflater inflater = new Inflater();
	byte[] outBuffer = new byte[65536]; // largest block that can be requested at once
	int outEnd = 0;
	int outPos = 0;
	byte[] inBuffer = new byte[1024 * 72 + 4]; // compressed input not yet consumed by the inflater
	int inCount = 0;

	private static TagLogger LOG = FileLogger.createTagLogger("FMInputStream");

	public InflatingInputStream(InputStream source, WebDavConnection callback, boolean finishOnClose) {
		this.source = new SourceInputStream(source);
		this.callback = callback;
		this.finishOnClose = finishOnClose;
	}

	// Try to set up the output buffer to have count bytes, decompressing more input if necessary
	// Return true if it could succeed
	private boolean fillOutput(int count) throws IOException {
		int size;

		// A single request can never exceed outBuffer, so asking for more than 65536 bytes at once
		// is treated as a protocol error, not a short read.
		if (count > outBuffer.length)
			throw new IOException("Stream-level protocol error: buffer size too small.");

		// Only positive levels are decompressed; compressed mode with level 0 or below always
		// fails here.
		if (level <= 0)
			throw new IOException("Android client doesn't support LZF compression for File Manager streams.");

		// do we have enough data in the original packet?
		size = outEnd - outPos;
		if (size >= count)
			return true;

		// move remaining data to the beginning
		if (size > 0 && outPos > 0) {
			int i;

			try {
				for (i = 0; i < size; i++) 
					outBuffer [i] = outBuffer [outPos + i];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new IOException("Buffer overflow while moving remaining uncompressed input data.");
			}
		}

		outEnd = size;
		outPos = 0;
		
		// Read until we have count bytes
		int toRead;

		while (count > outEnd) {
			// Read some input to inflate
			if (inCount == 0 || inflater.needsInput()) {
				// New input is read only when the inflater has none left or asks for more.
				// Otherwise leftover input is inflated again, for example after the output buffer
				// filled up. At least one byte is requested even when none are reported available,
				// capped by the free space in inBuffer.
				toRead = Math.max(1, source.bytesAvailable());
				toRead = source.readInto(inBuffer, inCount, Math.min(toRead, inBuffer.length - inCount));
			} else toRead = 0;

			// If no more data is coming, just return false
			if (toRead <= 0 && inCount <= 0) {
				// False only when nothing arrived and no leftover input remains; leftover bytes
				// are always tried first.
				LOG.error ("No compressed data received in timeout interval. [" + source.toString() + "]", FileLogger.ZONE_N);
				return false;
			}

			inCount += toRead; // new size of buffer, if we read anything

			// Inflate it as much as possible, starting a new block after a finished one
			if (inflater.finished())
				inflater.reset();
			inflater.setInput(inBuffer, 0, inCount);

			// A DataFormatException from inflate() is rethrown as an IOException
			try {
				// Append the newly inflated data
				size = inflater.inflate(outBuffer, outEnd, outBuffer.length - outEnd);
				outEnd += size;

				// Shift any remaining data to the beginning of buffer
				toRead = inflater.getRemaining();
				// getRemaining counts the unconsumed bytes at the end of the input. They move to
				// the front so the next setInput starts with them. For example, with inCount 100
				// and 30 remaining, bytes 70..99 go to 0..29 and inCount becomes 30.
				if (toRead > 0 && inCount > 0) {
					int i;
					
					try {
						for (i = 0; i < toRead; i++)
						    inBuffer [i] = inBuffer [inCount - toRead + i];
					} catch (ArrayIndexOutOfBoundsException e) {
						throw new IOException("Buffer overflow while inflating compressed input.");
					}
				}

				inCount = toRead;
			} catch (DataFormatException e) {
				throw new IOException("Decompression error.");
			}
			
		}

		// If all is good, we have count bytes
		return outEnd - outPos >= count;
	}

	/**
	 * If a connection callback was set, it finishes the request through it and
	 * returns true, otherwise either closes the underlying stream (if yes was
	 * passed for finishOnClose) and returns true, or does nothing and returns false.
	 */
	@Override
	public boolean finish() throws IOException {
		if (callback != null) {
			callback.finishRequest();
			return true;
		} else if (finishOnClose) {
			source.closeStream();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int available() throws IOException {
		synchronized (this) {
			// In compressed mode only the already decompressed bytes are available
			if (compressed)
				return outEnd - outPos;

			return source.bytesAvailable();
		}
	}

	//* implementing ContentStream
	@Override
	public int readBlock(byte[] buffer, int length) throws IOException {
		return read(buffer, 0, length);
	}

	/**
	 * Acts only while level is -1. It switches the mode and drops all buffered bytes, but leaves
	 * the inflater state as it is.
	 */
	public void resetState(final boolean compression) {
		synchronized (this) {
			// If there was no compression originally
			if (level == -1) {
				compressed = compression;
				outEnd = outPos = inCount = 0;
			}
		}
	}

	@Override
	public void close() throws IOException {
		finish();
	}

	/**
	 * Switching between two positive levels keeps buffered bytes but still restarts the inflater,
	 * which a fresh Deflater on the sending side needs.
	 */
	public void setCompressionLevel (int level) {
		synchronized (this) {
			// Nothing to do if the level doesn't change
			if (this.level == level)
				return;

			// Drop buffered data when compression is switched on or off
			if (level <= 0 || this.level <= 0)
				outEnd = inCount = outPos = 0;
			
			if (level > 0) {
				compressed = true;
				// start decompressing from a fresh state
				inflater.reset();
			} else compressed = false;
			this.level = level;
		}
	}

	@Override
	public void mark (int readLimit) {
		synchronized (this) {
			source.markStream (readLimit);
		}
	}
	
	@Override
	public boolean markSupported () {
		synchronized (this) {
			return source.supportsMark ();
		}
	}

	// Reads a 4-byte integer
	@Override
	public int read() throws IOException {
		// Returns a big-endian int built from four bytes, not a single byte. The read count is not
		// checked, so bytes left unfilled stay zero. 00 00 01 02 gives 258.
		byte[] buffer = new byte[4];
		read(buffer, 0, 4);
		ByteBuffer bbuf = java.nio.ByteBuffer.allocate(4).put(buffer);
		return bbuf.getInt(0);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int result, size;

		synchronized (this) {
			// If the stream is not compressed, read directly from the source
			if (!compressed)
				return source.readInto(buffer, byteOffset, byteCount);

			// Decompress at least one byte
			if (!fillOutput(1)) {
				// 0, not -1, signals that nothing could be decompressed.
				LOG.error("Failed to uncompress any data, so return 0 as the number of read bytes. [" + source.toString() + "]", FileLogger.ZONE_N);
				return 0;
			}

			// Only bytes already decompressed are returned, so a call may return fewer than
			// byteCount.
			size = outEnd - outPos;
			
			// Return to actually required size to read, if possible
			if (size > byteCount)
				size = byteCount;
			
			// We should copy only as much as we already have:
			try {
				System.arraycopy (outBuffer, outPos, buffer, byteOffset, size);
			} catch (Exception e) {
				throw new IOException("Buffer overflow while moving decompressed input data."); 
			}
			
			result = size;
			outPos += size;
		}
	
		return result;
	}

	@Override
	public void reset() throws IOException {
		synchronized (this) {
			// If we are in a compressed mode, we empty the output buffer
			if (compressed) {
				// Empty outbuffer
				outPos = outEnd = 0;
			}

			// Only decompressed output is discarded; leftover compressed input and the inflater
			// state are kept.
			source.resetStream();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		int size = 0;
		synchronized (this) {
			// If the stream is not compressed, let the source skip
			if (!compressed)
				return source.skipBytes(byteCount);

			// A zero or negative byteCount skips nothing and returns 0.
			long remaining = byteCount;

			// Decompress and drop data until enough bytes were skipped
			while (remaining > 0) {
				// Each pass demands a full chunk of at most 65536 bytes, so running out of data
				// throws instead of returning a short count. Skipping 100000 takes 65536, then
				// 34464.
				if (!fillOutput((int) Math.min(outBuffer.length, Math.min(Integer.MAX_VALUE, remaining)))) {
					throw new IOException("Cannot skip the required amount of bytes!");
				}

				size = outEnd - outPos;
				if (size == 0)
					break;
				if (size > remaining)
					size = (int) remaining;
				remaining -= size;
				outPos += size;
			}

			// Return bytes skipped
			return byteCount - remaining;
		}
	}
}

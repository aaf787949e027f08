package app.filetransfer;

import java.io.IOException;
import java.io.OutputStream;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

public abstract class CompressedOutputStream extends OutputStream implements ByteSink {
	WebDavConnection callback;
	boolean finishOnClose;
	DumpingOutputStream sink;
	boolean compressed = false;
	int level = 0;
	
	byte[] inBuffer = new byte[65538];
	int pendingCount = 0;
	int inCount = 0;
	byte[] outBuffer = new byte[72 * 1024 + 4];
	protected static TagLogger LOG = FileLogger.createTagLogger("FMOutputStream");

	public CompressedOutputStream(OutputStream sink, WebDavConnection callback, boolean finishOnClose) {
		this.sink = new DumpingOutputStream(sink);
		this.callback = callback;
		this.finishOnClose = finishOnClose;
	}
	
	// Creates the deflating implementation
	public static CompressedOutputStream create(OutputStream sink, WebDavConnection callback, boolean finishOnClose) {
		// The only implementation returned; whether data is compressed is decided later through
		// setCompressionLevel.
		return (CompressedOutputStream)new DeflatingOutputStream(sink, callback, finishOnClose);
	}
	
	// Make sure the next additionalSize bytes will fit into the buffer
	// If they will not fit, flush the buffer
	private void ensureCapacity(final long additionalSize) throws IOException {
		// The buffer is emptied whenever the new bytes would reach its length, so after this call
		// pendingCount is 0 or leaves room.
		if (pendingCount + additionalSize >= inBuffer.length)
			flushBuffer(true);
	}

	@Override
	// flush, then finish the request through the callback if one was given
	public boolean finish() throws IOException {
		// Buffered bytes go out before the request is finished or the sink is closed.
		flush();
		if (callback != null) {
			callback.finishRequest();
			return true;
		} else if (finishOnClose) {
			sink.close();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void writeBlock(byte[] data, int length) throws IOException {
		write(data, 0, length);
	}

	@Override
	public void close() throws IOException {
		finish();
	}

	// when turning compression on or off, flush
	public void setCompressionMode (final boolean compression) throws IOException {
		synchronized (this) {
			// if there was no compression originally!
			if (level == -1) {
				// Acts only while level is -1; buffered bytes are written in the old mode before
				// the switch.
				flushBuffer(true);
				compressed = compression;
			}
		}
	}

	protected abstract void flushBuffer(boolean doFlush) throws IOException ;

	// Flushes the buffered data and the underlying stream
	@Override
	public void flush() throws IOException {
		flushBuffer(true);
	}

	// set the level. It flushes if compression is switched on or off
	public abstract void setCompressionLevel (int level) throws IOException;

	// Writes a 4-byte integer
	@Override
	public void write(int oneByte) throws IOException {
		// Writes four big-endian bytes, not one byte. 258 is sent as 00 00 01 02, matching
		// InflatingInputStream.read().
		write(java.nio.ByteBuffer.allocate(4).putInt(oneByte).array(), 0, 4);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		synchronized (this) {
			// After a flush pendingCount is 0, so only a single write longer than 65538 bytes
			// fails the check below.
			ensureCapacity(byteCount);

			if (inBuffer.length < pendingCount + byteCount)
			{
				throw new IOException("Buffer is full. Buffer: " + inBuffer.length + ", offset: " + pendingCount + ", count: " + byteCount);
			}

			System.arraycopy(buffer, byteOffset, inBuffer, pendingCount, byteCount);
			pendingCount += byteCount;
		}
	}
}

/*
 * Adapts a native handle to a blocking InputStream with a timeout. Every read ends in
 * read(byte[],int,int), which has IgnitionRAEntry.nRead fill a reusable direct buffer, sleeps and
 * retries while it returns 0, then copies the bytes to the caller. read() turns a result still at
 * 0 after the wait into a SocketTimeoutException. The closed flag, set by close, makes later reads
 * return -1 and available return 0, and it ends a poll that is still waiting.
 */
package transport;

import com.mivilin.ignition.android.nativeif.IgnitionRAEntry;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class RAInputStream extends InputStream {
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("RAInputStream");
	long             handle;
	/**
	 * Milliseconds a read may keep polling; 0 means no limit. setTimeout can change it between
	 * reads.
	 */
	long             timeout;
	ByteBuffer      buffer = ByteBuffer.allocateDirect(65540);
	byte[]          oneByte = new byte[1];
   boolean         closed = false;

	public RAInputStream( long pHandle, long pTimeout ) {
		handle = pHandle;
		setTimeout( pTimeout );
	}

	public void setTimeout( long pTimeout ) {
		timeout = pTimeout;
	}

	@Override
	public int available() {
      if ( closed )return 0;
		return IgnitionRAEntry.nAvailable( handle );
	}

	@Override
	public void close() throws IOException {
		// Only marks the stream; the native handle is released by RASocketWrapper.close through
		// nClose.
		super.close();
		closed = true;
	}

	/**
	 * mark, markSupported, reset and skip keep InputStream's defaults: marks are unsupported,
	 * reset throws IOException, and skip reads and discards bytes through read(byte[],int,int).
	 */
	@Override
	public void mark(int readlimit) {
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return super.markSupported();
	}

	@Override
	public int read() throws IOException {
		// -1 at end of stream (it returned 0, so a closed stream read as endless zero bytes)
		int res = read( oneByte );
		if(res > 0) {
			// The mask returns byte 0xFF as 255 rather than -1, which would be taken as end of
			// stream.
			return oneByte[0] & 0xFF;
		}
		if(res < 0) {
			return -1;
		}
		// Reached when polling ended with 0 bytes, either because the timeout passed or because
		// the thread was interrupted.
		throw new SocketTimeoutException("Read timed out");
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		// this calls this.read(byte[],int,int)
		return super.read(buffer);
	}

	@Override
	public int read(byte[] abyte0, int i, int j) {
		// This check runs before the closed check, so an empty request returns 0 even on a closed
		// stream.
		if ( j == 0 )return 0;
      if ( closed )return -1;
		int capacity = buffer.capacity();
		// The buffer grows by doubling: a 100000-byte request turns 65540 into 131080.
		if ( j > capacity ) {
			do {
				capacity <<= 1;
			} while (capacity < j);
			buffer = ByteBuffer.allocateDirect( capacity );
		}
		long startTime = System.currentTimeMillis();
		boolean tryAgain;
		int res;
		// Serves both as the sleep between polls in ms and as the margin taken off the timeout. A
		// timeout of 5000 gives 50 ms and no retry after 4950 ms; a timeout of 1000 or 0 gives the
		// 20 ms floor.
		long maxCount = Math.max( timeout / 100, 20 );
		buffer.position( 0);
		do {
			res = IgnitionRAEntry.nRead( handle, buffer, j );
			// a timeout of 0 keeps polling until data arrives or the stream is closed
			tryAgain = ( ( res == 0 ) && ( ( timeout == 0 ) || ( System.currentTimeMillis() - startTime < (timeout - maxCount) ) ) && !closed );
			if ( tryAgain )try {
				Thread.sleep( maxCount );
			} catch (InterruptedException ex) {
				// Restores the interrupt flag and stops polling, so the call returns 0 and read()
				// reports a timeout.
				Thread.currentThread().interrupt();
				tryAgain = false;
			}
		} while( tryAgain );
		// Rewinds so the copy starts at the buffer's first byte.
		buffer.position( 0);
		// a negative result (end of stream) is returned as it is, with nothing to copy
		if ( res > 0 )buffer.get( abyte0, i, res );
		return res;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
	}

	@Override
	public long skip(long l) throws IOException {
		return super.skip(l);
	}
}

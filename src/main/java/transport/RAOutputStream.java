/*
 * Sends bytes to a native handle. Every write ends in write(byte[],int,int), which copies the
 * bytes into a reusable direct buffer, doubled when too small, and hands it to nWrite. flush
 * forwards to nFlush, and close leaves the handle to its owner.
 */
package transport;

import com.mivilin.ignition.android.nativeif.IgnitionRAEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class RAOutputStream extends OutputStream {
	long            handle;
	ByteBuffer      buffer         = ByteBuffer.allocateDirect( 65540 );
	byte[]          oneByte        = new byte[1];

	public RAOutputStream( long pHandle ) {
		handle = pHandle;
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public void flush() {
		IgnitionRAEntry.nFlush( handle );
	}

	@Override
	public void write(int bite) throws IOException {
		// The cast keeps the low 8 bits; write(byte[]) reaches the three-argument write through
		// OutputStream.
		oneByte[0] = (byte) bite;
		write( oneByte );
	}

	@Override
	public void write(byte[] abyte0) throws IOException {
		super.write(abyte0);
	}

	@Override
	public void write(byte[] abyte0, int i, int j) throws IOException {
		if ( j == 0 )return;
		int capacity = buffer.capacity();
		if ( j > capacity ) {
			do {
				capacity <<= 1;
			} while ( capacity < j );
			buffer = ByteBuffer.allocateDirect( capacity );
		}
		buffer.position( 0 );
		buffer.put( abyte0, i, j );
		buffer.position( 0 );
		// i is reused for the count nWrite reports; any value other than j, including a partial
		// write, raises IOException.
		i = IgnitionRAEntry.nWrite( handle, buffer, j );
		if ( i != j ) {
			throw new IOException( "Cannot write all the bytes (" + j + ") out (" + i + " bytes only)." );
		}
	}
}

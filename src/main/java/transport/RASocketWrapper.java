/*
 * Carries a connection over IgnitionRAEntry native handles. The constructor must obtain a nonzero
 * native context. connect then creates a socket in it under a pool id that a static map keeps per
 * host for all instances. Only after that do getInputStream and getOutputStream return streams,
 * each built once around the socket handle; before connect they return null. close hands the
 * context, pool and socket back through nClose and zeroes both handles.
 */
package transport;

import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.nativeif.IgnitionRAEntry;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashMap;

public class RASocketWrapper implements SocketWrapper {
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("RASocketWrapper");
	/**
	 * Maps each host to its pool id, is shared by every instance and is filled lazily by
	 * getCidPool; no code here removes entries.
	 */
	static HashMap<String,Long> poolIds          = new HashMap<String,Long>();
	long            context        = 0;
	long            socket         = 0;
	RAInputStream   input          = null;
	RAOutputStream  output         = null;
	long            timeout        = 0;
	String			host		   = null;

	public RASocketWrapper() throws IOException {
		if ( ( context = IgnitionRAEntry.nCreateRAContext() ) == 0 ) {
			throw new IOException( "Cannot create RA Context on native side." );
		}
	}

	public RASocketWrapper( FMHostParams pParam ) throws IOException {
		this();
		try {
			// Uses a fixed 5000 ms connect timeout; on failure, close releases the context before
			// the exception is rethrown.
			connect( pParam, 5000 );
		} catch ( IOException e ) {
			close();
			throw e;
		}
	}

	private long getCidPool( String pHost ) {
		if (! poolIds.containsKey( pHost )) {
			poolIds.put( pHost,   IgnitionRAEntry.nCreateMMCidPool() );
		}
		return poolIds.get( pHost ).longValue();
	}

	public OutputStream getOutputStream() {
		if ( ( output == null ) && ( socket != 0 ) ) {
			output = new RAOutputStream( socket );
		}
		return output;
	}

	public InputStream getInputStream() {
		if ( ( input == null ) && ( socket != 0 ) ) {
			// The stream takes the timeout current at creation; later setTimeout calls forward
			// changes to it.
			input = new RAInputStream( socket, timeout );
		}
		return input;
	}

	public void connect( FMHostParams pParams, int timeout ) throws IOException {
		if ( context == 0 ) throw new IOException( "RA Context wasn't created!" );
		host = pParams.getHost();
		// Only a timeout not yet set is taken, so setTimeout(3000) before connect(..., 5000) keeps
		// 3000.
		if ( this.timeout == 0 ) { this.timeout = timeout; }
		if ( ( socket = IgnitionRAEntry.nCreateRASocket( context, getCidPool( host ), pParams ) ) == 0 ) {
			throw new SocketException( "Cannot create RA Socket on native side." );
		}
	}

	public void handshake() {
	}

	public void close() {
		IgnitionRAEntry.nClose( context, getCidPool( host ), socket );
		socket = 0;
		context = 0;
	}

	public void setTimeout( int timeout ) {
		this.timeout = timeout;
		if ( input != null ) {
			input.setTimeout( timeout );
		}
	}

	public void setKeepAlive( boolean pKeepAlive ) {
	}

	@Override
	public void tryP2P() {
		log.debug("Trying P2P (aka XTCP) connection.", FileLogger.ZONE_N);
		IgnitionRAEntry.nTryP2P( context );
	}
}

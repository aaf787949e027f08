/*
 * Implements SocketWrapper over an SSLSocket from the default SSLSocketFactory, with SSL-prefixed
 * protocols and TLSv1.3 disabled. The no-argument constructor makes an unconnected socket for
 * connect to open. The FMHostParams constructor connects at once and tunes the buffer and traffic
 * class. Before either stream is handed out, and after an explicit handshake, verifyHost checks
 * the remembered host name against the session with the default HttpsURLConnection verifier, once
 * per wrapper; a mismatch closes the socket and throws SSLPeerUnverifiedException.
 */
package transport;

import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.util.FileLogger;

import app.receiver.TransportLimits;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketWrapper implements SocketWrapper {
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("SSLSocketWrapper");
	SSLSocket   socket;
	String      host;
	boolean     hostVerified = false;

	public SSLSocketWrapper() throws IOException {
		SSLSocketFactory factory = (SSLSocketFactory) (SSLSocketFactory.getDefault());
		socket = (SSLSocket) factory.createSocket();
		filterProtocols();
	}

	public SSLSocketWrapper( FMHostParams pParams ) throws IOException {
		SSLSocketFactory factory = (SSLSocketFactory) (SSLSocketFactory.getDefault());
		host = pParams.getHost();
		// This factory call already connects, so no separate connect is needed on this path.
		socket = (SSLSocket) factory.createSocket( pParams.getHost(), pParams.getPort() );
		filterProtocols();
		// Tuning is best effort: any failure is logged, and the connected socket keeps its
		// defaults.
		try {
			int tc = socket.getTrafficClass();
			int rbs = socket.getReceiveBufferSize();
			int sbs = socket.getSendBufferSize();
			log.debug( "MMM SSL Socket TC: "+tc+", RBS: "+rbs+", SBS: "+sbs, FileLogger.ZONE_R+FileLogger.ZONE_N);
			// Raises the receive buffer only when it is below twice BLOCK_SIZE; a larger default
			// is left alone.
			if (rbs <( 2* TransportLimits.BLOCK_SIZE) ) {
				socket.setReceiveBufferSize( 2 * TransportLimits.BLOCK_SIZE );
			}
			socket.setTrafficClass(16);// IPTOS_LOWDELAY
		} catch ( Exception ex ) { log.error( ex.toString(), FileLogger.ZONE_R ); }
	}

	private void filterProtocols() {
		if(( socket != null) && ( socket instanceof SSLSocket )) {
			String[] old = socket.getEnabledProtocols();
			ArrayList<String> newProts = new ArrayList<String>();
			for(String prot : old) {
				// For example, enabled {TLSv1, TLSv1.1, TLSv1.2, TLSv1.3} leaves {TLSv1, TLSv1.1,
				// TLSv1.2}, and SSLv3 is dropped by the prefix test.
				if(!prot.startsWith( "SSL" ) && !prot.equals( "TLSv1.3" )) {
					newProts.add( prot );
				}
			}
			String[] newArray = (String[])newProts.toArray( new String[newProts.size()]);
			socket.setEnabledProtocols( newArray );
		}
	}

	private void verifyHost() throws IOException {
		if ( hostVerified ) return;
		// getSession starts the handshake if none has been done. A null host, as after the
		// no-argument constructor without connect, always fails.
		SSLSession session = socket.getSession();
		if ( ( host == null ) || !HttpsURLConnection.getDefaultHostnameVerifier().verify( host, session ) ) {
			socket.close();
			throw new SSLPeerUnverifiedException( "Host name " + host + " does not match the server certificate." );
		}
		// Cached so later stream requests skip the check.
		hostVerified = true;
	}

	public OutputStream getOutputStream() throws IOException {
		verifyHost();
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		verifyHost();
		return socket.getInputStream();
	}

	public void connect( FMHostParams pParams, int timeout ) throws IOException {
		host = pParams.getHost();
		socket.connect( new InetSocketAddress( pParams.getHost(), pParams.getPort() ), timeout );
	}

	public void close() throws IOException {
		socket.close();
	}

	public void handshake() throws IOException {
		socket.startHandshake();
		verifyHost();
	}
	public void setTimeout( int timeout ) throws SocketException {
		// SO_TIMEOUT in ms bounds each blocking read; 0 waits without limit.
		socket.setSoTimeout( timeout );
	}

	public void setKeepAlive( boolean pKeepAlive ) throws SocketException {
		socket.setKeepAlive( pKeepAlive );
	}

	@Override
	public void tryP2P() {
		// We can't do P2P/XTCP in this case.
		log.debug("SSLSocketWrapper is in use that doesn't support P2P (aka XTCP) connection.", 
				   FileLogger.ZONE_N);
	}
}

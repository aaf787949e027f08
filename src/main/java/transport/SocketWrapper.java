/*
 * Contract shared by RASocketWrapper and SSLSocketWrapper. It lets callers connect, handshake,
 * exchange bytes through streams, set timeout and keep-alive, ask for P2P and close, without
 * knowing which transport is underneath.
 */
package transport;

import com.mivilin.ignition.android.model.FMHostParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public interface SocketWrapper {
	OutputStream getOutputStream() throws IOException;
	InputStream getInputStream() throws IOException;
	void connect( FMHostParams pParams, int timeout ) throws IOException;
	void close() throws IOException;
	void handshake() throws IOException;
	void setTimeout( int timeout ) throws SocketException;
	void setKeepAlive( boolean pKeepAlive ) throws SocketException;
	void tryP2P();
}

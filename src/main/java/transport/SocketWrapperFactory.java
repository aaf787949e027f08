/*
 * Picks the transport once, when the class loads. The static block sets useRaSocket false only for
 * a device string containing two fixed substrings. Both factory methods then build
 * RASocketWrapper, or SSLSocketWrapper for that device; the FMHostParams variant also connects.
 */
package transport;

import android.os.Build;
import android.text.TextUtils;

import com.mivilin.ignition.android.model.FMHostParams;

import java.io.IOException;

public class SocketWrapperFactory {
	private static final String deviceInfo;
	private static final boolean isProblematicDevice;

	public static final boolean useRaSocket;

	public static SocketWrapper createSocketWrapper() throws IOException {
		return useRaSocket ? new RASocketWrapper() : new SSLSocketWrapper();
	}

	public static SocketWrapper createSocketWrapper( FMHostParams pParam ) throws IOException {
		return useRaSocket ? new RASocketWrapper( pParam ) : new SSLSocketWrapper( pParam );
	}

	static {
		StringBuilder builder = new StringBuilder();
		builder.append( !TextUtils.isEmpty( Build.MANUFACTURER ) ? Build.MANUFACTURER + " " : "" );
		builder.append( !TextUtils.isEmpty( Build.BRAND ) ? Build.BRAND + " " : "" );
		builder.append( !TextUtils.isEmpty( Build.DEVICE ) ? Build.DEVICE + " " : "" );
		builder.append( !TextUtils.isEmpty( Build.MODEL ) ? Build.MODEL : "" );
		// Empty fields are skipped and trim drops a trailing space, so "abc", "abc", "x1" and ""
		// give "abc abc x1" before lowercasing.
		deviceInfo = builder.toString().trim().toLowerCase();
		isProblematicDevice = deviceInfo.contains( "samsung" ) && deviceInfo.contains( "j32" );
		useRaSocket = !isProblematicDevice;
	}
}

package stubs.nativeif;

import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.nativeif.IgnitionRAEntry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native RA transport behind IgnitionRAEntry (RASocketWrapper, RAInputStream,
 * RAOutputStream) under Robolectric: a plain TCP socket to the address host login handed over,
 * MMHOST/MMPORT when given (the remote-control task forces PORT to 443), else HOST/PORT; these
 * point at the host-agent stand-in. No TLS, no P2P. nRead returns 0 when no data arrived yet (the
 * stream polls), -1 at end of stream.
 */
@Implements(value = IgnitionRAEntry.class, isInAndroidSdk = false)
public class ShadowIgnitionRAEntry {

    /** How long one nRead waits for data before it reports 0. */
    private static final int POLL_MILLIS = 100;

    private static final Map<Long, Socket> sockets = new HashMap<>();
    private static long nextHandle = 1;

    @Resetter
    public static synchronized void reset() {
        for (Socket s : new ArrayList<>(sockets.values())) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        nextHandle = 1;
    }

    private static synchronized Socket socket(long handle) {
        return sockets.get(handle);
    }

    @Implementation
    protected static synchronized long nCreateRAContext() {
        return nextHandle++;
    }

    @Implementation
    protected static synchronized long nCreateMMCidPool() {
        return nextHandle++;
    }

    @Implementation
    protected static long nCreateRASocket(long mmContext, long cidPool, FMHostParams hparams) {
        String host = hparams.getMMHost();
        int port = hparams.getMMPort();
        if (host == null || host.isEmpty() || port <= 0) {
            host = hparams.getHost();
            port = hparams.getPort();
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setTcpNoDelay(true);
            s.setSoTimeout(POLL_MILLIS);
        } catch (IOException | RuntimeException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return 0;
        }
        synchronized (ShadowIgnitionRAEntry.class) {
            long handle = nextHandle++;
            sockets.put(handle, s);
            return handle;
        }
    }

    @Implementation
    protected static void nClose(long h, long sc, long s) {
        Socket socket;
        synchronized (ShadowIgnitionRAEntry.class) {
            socket = sockets.remove(s);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads up to nLen bytes into the buffer from index 0; 0 = nothing yet, -1 = closed. */
    @Implementation
    protected static int nRead(long buf, ByteBuffer h, int nLen) {
        Socket s = socket(buf);
        if (s == null) {
            return -1;
        }
        byte[] data = new byte[nLen];
        int n;
        try {
            n = s.getInputStream().read(data, 0, nLen);
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
        if (n > 0) {
            ByteBuffer to = h.duplicate();
            to.clear();
            to.put(data, 0, n);
        }
        return n;
    }

    /** Writes nLen bytes from index 0 of the buffer; returns the count, -1 on failure. */
    @Implementation
    protected static int nWrite(long buf, ByteBuffer h, int nLen) {
        Socket s = socket(buf);
        if (s == null) {
            return -1;
        }
        byte[] data = new byte[nLen];
        ByteBuffer from = h.duplicate();
        from.clear();
        from.get(data, 0, nLen);
        try {
            s.getOutputStream().write(data, 0, nLen);
            return nLen;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int nAvailable(long buf) {
        Socket s = socket(buf);
        try {
            return s != null ? s.getInputStream().available() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static void nFlush(long buf) {
        Socket s = socket(buf);
        if (s != null) {
            try {
                s.getOutputStream().flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** No peer-to-peer path here; the connection stays as it is. */
    @Implementation
    protected static void nTryP2P(long rawhandle) {
    }
}

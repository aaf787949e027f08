package stubs.nativeif;

import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.util.CertIterator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the native runtime behind NativeInterface under Robolectric: runtime init and
 * cleanup (nothing to set up, init succeeds), the ABI name (the JVM's os.arch), direct buffers
 * (malloc/free) and the byte copy and fill helpers. The image codecs (unJpeg2dib, yuv2dib,
 * newPartialDeltaUncompress, convertRect, setDibHeader) and fillByteBufferWithInt have no caller
 * in the app's Java code and keep Robolectric's default (no-op, zero result).
 */
@Implements(value = NativeInterface.class, isInAndroidSdk = false)
public class ShadowNativeInterface {

    @Implementation
    protected static void LMICleanup() {
    }

    @Implementation
    protected static boolean LMIInit(int major, int minor, int rev, int build, CertIterator certIter,
            String registryId, String backupRegistryId) {
        return true;
    }

    @Implementation
    protected static boolean LMIInitWithCertDBPath(int major, int minor, int rev, int build, String certDBPath,
            String registryId, String backupRegistryId) {
        return true;
    }

    @Implementation
    protected static String getAbi() {
        return System.getProperty("os.arch");
    }

    @Implementation
    protected static ByteBuffer malloc(int bytes) {
        return ByteBuffer.allocateDirect(bytes);
    }

    /** The buffer's memory goes with the garbage collector. */
    @Implementation
    protected static void free(ByteBuffer mem) {
    }

    /** Offsets are absolute, as in native memory; the buffers' positions and limits stay. */
    @Implementation
    protected static boolean copy(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int length) {
        try {
            ByteBuffer from = src.duplicate();
            from.clear();
            from.position(srcOffset);
            from.limit(srcOffset + length);
            ByteBuffer to = dst.duplicate();
            to.clear();
            to.position(dstOffset);
            to.put(from);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean copyarray2buffer(byte[] src, int srcOffset, ByteBuffer dst, int dstOffset, int length) {
        try {
            ByteBuffer to = dst.duplicate();
            to.clear();
            to.position(dstOffset);
            to.put(src, srcOffset, length);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean copybuffer2array(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset, int length) {
        try {
            ByteBuffer from = src.duplicate();
            from.clear();
            from.position(srcOffset);
            from.get(dst, dstOffset, length);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean fillByteBufferWithByte(ByteBuffer buf, int offset, int length, byte value) {
        try {
            for (int i = 0; i < length; i++) {
                buf.put(offset + i, value);
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

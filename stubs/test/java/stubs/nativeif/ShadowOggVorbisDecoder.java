package stubs.nativeif;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stands in for the native Ogg Vorbis decoder behind rc.sound.playback.OggVorbisDecoder under
 * Robolectric: there is no decoder, so no PCM comes out (the playback worker keeps waiting and
 * opens no audio track) and the compressed sound received from the host is dropped instead of
 * piling up in the decoder's input buffer.
 */
@Implements(className = "com.mivilin.ignition.android.rc.sound.playback.OggVorbisDecoder", isInAndroidSdk = false)
public class ShadowOggVorbisDecoder {

    private static long nextHandle = 1;

    @RealObject
    private Object decoder;

    @Resetter
    public static synchronized void reset() {
        nextHandle = 1;
    }

    @Implementation
    protected long create() {
        synchronized (ShadowOggVorbisDecoder.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void close(long handle) {
    }

    @Implementation
    protected int streamPCM(long handle, ByteBuffer buffer, int skip) {
        dropInput();
        return 0;
    }

    @Implementation
    protected int streamPCMArray(long handle, byte[] buffer, int skip) {
        dropInput();
        return 0;
    }

    @Implementation
    protected void memcpy(long handle, ByteBuffer buffer, long position, long length) {
    }

    private void dropInput() {
        ReflectionHelpers.callInstanceMethod(decoder, "clearBuffer");
    }
}

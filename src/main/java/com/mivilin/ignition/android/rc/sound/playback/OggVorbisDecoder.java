package com.mivilin.ignition.android.rc.sound.playback;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * This class is implemented to provide a hook-based decoding method for the Ogg Vorbis encoded
 * sound stream received from the host. Data is coming from a Java hook, thus it's a
 * non-seekable file in JNI terms, therefore seeking related functionality will not work.
 */
final class OggVorbisDecoder {

    private static final FileLogger.TagLogger log = FileLogger.createTagLogger( "OggVorbisDecoder" );

    private DecodeWindow window = new DecodeWindow();
    private volatile ByteBuffer pendingBuffer = null;
    /**
     * Starts at 16 KiB; StreamBuffer.write() enlarges it when incoming data does not fit.
     */
    private StreamBuffer streamBuffer = new StreamBuffer( 16 * 1024 );
    
    private final long handle;
    
	/**
	 * Instantiates a new OggVorbisDecoder, necessary to create a Java hook.
	 */
	public OggVorbisDecoder() {
		// Native decoder handle, passed to every native call until dispose() closes it.
		handle = create();
	}

	// native methods
	private native long create();
	private native void close( long handle );
	private native int streamPCM( long handle, ByteBuffer buffer, int skip );
	private native int streamPCMArray( long handle, byte[] buffer, int skip );
	private native void memcpy(long handle,  ByteBuffer buffer, long position, long length );

	/**
	 * Clear decoder internal input buffer.
	 */
	public void clearBuffer(){
		StreamBuffer buff = streamBuffer;
		if( null != buff )
			buff.clear2();
	}
	
	/**
	 * Closes the decoder instance and frees its resources.
	 */
	public void dispose() {
		try {
			// lets the checked exception raised by the native code be caught
			if( false )
				throw (OggDecodingException) null;
			close( handle );
		} catch (OggDecodingException e) {
			throw new RuntimeException( e );
		}
		// Later clearBuffer() and streamOgg() calls become no-ops, because both copy the field to
		// a local before the null check.
		streamBuffer = null;
	}
	
	/**
	 * Callback function used by native code, 
	 * 
	 * @param streamID native address of the destination buffer
	 * @param sampleSize size of single sample (bytes per sample )
	 * @param channels channels for stream
	 * @return the number of samples written to the buffer
	 */
	@SuppressWarnings("unused")
	public int readCallback( int streamID, int sampleSize, int channels ) {
		int countSamples = 0;
		try {
			// The window starts at native address streamID and spans channels * sampleSize bytes.
			window.setRange( streamID, channels * sampleSize );
			window.rewind();

			// Limit the request to 256 bytes, rounded down to whole samples.
			if( 256 < window.getLength() )
				window.setLength(256/sampleSize*sampleSize);
			
			// Blocks until write() fills the window. It returns false only on interrupt, and then
			// 0 samples are reported.
			if( streamBuffer.consumeBlocking( window ) ) {
				// Integer division drops a partial trailing sample. For example, sampleSize 6 caps
				// the window at 252 bytes, which gives 42 samples.
				countSamples = (int) window.getPosition() / sampleSize;
			}
		} catch( Exception ex ) {
			log.debugWithThrowable( "Error in sound decoding. (RCSound)", ex, FileLogger.ZONE_S );
		}

		return countSamples;
	}
	
	/**
	 * Callback function used by native code, 
	 * 
	 * @param streamID native address of the destination buffer
	 * @param sampleSize size of single sample (bytes per sample )
	 * @param channels channels for stream
	 * @return the number of samples written to the buffer
	 */
	@SuppressWarnings("unused")
	public long readCallback( long streamID, long sampleSize, long channels ) {
		// Same steps as the int overload, using long arithmetic throughout.
		long countSamples = 0;
		try {
			window.setRange( streamID, channels * sampleSize );
			window.rewind();

			// Limit the request to 256 bytes, rounded down to whole samples.
			if( 256 < window.getLength() )
				window.setLength(256/sampleSize*sampleSize);
			
			if( streamBuffer.consumeBlocking( window ) ) {
				countSamples = window.getPosition() / sampleSize;
			}
		} catch( Exception ex ) {
			log.debugWithThrowable( "Error in sound decoding. (RCSound)", ex, FileLogger.ZONE_S );
		}

		return countSamples;
	}
	
	@SuppressWarnings("unused")
	public void setFormatCallback( int sampleRate, int bitsPerSample, int channels ) {
        log.trace( "setFormatCallback audio stream format: "
        		+ "sampleRate: " + sampleRate + " bitDepth: "
                + bitsPerSample + " channels: " + channels + " (RCSound)" , FileLogger.ZONE_S );

        // setFormatSetter() must have been called first, since formatCallback starts as null.
        formatCallback.onFormat( sampleRate, bitsPerSample, channels );
	}

	/**
	 * Interface providing a callback for audio format setting.
	 */
	interface FormatCallback {
		/**
		 * Called once the stream format is known
		 * 
		 * @param sampleRate
		 * @param bitsPerSample
		 * @param channels
		 */
		void onFormat( int sampleRate, int bitsPerSample, int channels );
	}
	
	private FormatCallback formatCallback;

	public void setFormatSetter( FormatCallback callback ) {
		formatCallback = callback;
	}

	/**
	 * Compressed input either goes straight to a reader blocked in readCallback or into the ring.
	 * After dispose() it is dropped.
	 */
	public void streamOgg( ByteBuffer buffer ) {
		StreamBuffer buff = streamBuffer;
		if( null != buff )
			buff.write( buffer );
	}

	public int streamPCM( ByteBuffer buffer, int skip ) {
		return streamPCM( handle, buffer, skip );
	}
	
	public int streamPCM( byte[] buffer, int skip ) {
		return streamPCMArray( handle, buffer, skip );
	}
	
	/**
	 * Output region in native memory: start is its address, position counts the bytes copied so
	 * far, and length is its size in bytes.
	 */
	class DecodeWindow {

		private long start;
		private long position;
		private long length;

		private DecodeWindow() {
			start = 0;
			position = 0;
			length = 0;
		}

		private void setRange( long start, long length ) {
			this.start = start;
			this.position = 0;
			this.length = length;
		}

        public boolean hasRemaining(){
            return position < length;
        }

        public long getLength(){
            return length;
        }
        
        public void setLength( long len ){
            length = len;
        }

        public long getPosition() {
            return position;
        }

        /**
         * Copies all of other's remaining bytes or throws BufferOverflowException. A heap buffer
         * is only logged: nothing is copied and neither position moves.
         */
        public void copyFrom( ByteBuffer other ) {
        	final long len = other.remaining();
            final long relativeReadPosition = other.position();

            if( other.remaining() > remaining() ) {
                throw new BufferOverflowException();
            }
            if( !other.isDirect() ) {
            	log.error( "Not direct buffer. (RCSound)", FileLogger.ZONE_S );
            } else {
				memcpy( start + position,  other, relativeReadPosition, len );
				// Advance the source as a relative get would, so callers see the bytes as
				// consumed.
				other.position( (int) (relativeReadPosition + len) );
				position += len;
            }
        }

        public int remaining() {
            return (int) (length - position);
        }

        public void rewind(){
            position = 0;
        }

	}
}

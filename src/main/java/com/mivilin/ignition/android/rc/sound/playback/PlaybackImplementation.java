/*
 * Holds one decoder and its playback worker. start() discards any previous pair, then creates a
 * decoder, attaches a worker to it and starts the worker's thread. Encoded host data from write()
 * goes into the decoder's input buffer for the worker to drain. Muting also discards that buffered
 * input.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.ByteBuffer;

/**
 * Playback implementation.
 * Functionalities are:
 * 
 * - handle decoding and playing of audio stream.
 * - handle Muting
 */
final class PlaybackImplementation extends Playback {

    private PlaybackWorker worker;
    private OggVorbisDecoder decoder = null;
    private static final FileLogger.TagLogger log = FileLogger.createTagLogger( "PlaybackImplementation" );

    @Override
    public void stop() {
        if( null != worker ) {
            worker.stop2();
            worker = null;
        }

        // The worker thread disposes the decoder when its loop ends, so only the reference is
        // dropped here.
        if( null != decoder )
            decoder = null;
    }

    @Override
    public int getSampleRate() {
        return AudioTrack.getNativeOutputSampleRate( AudioManager.STREAM_MUSIC );
    }

    @Override
    public void start() {
        stop();
        try {
            decoder = new OggVorbisDecoder();
            worker = new PlaybackWorker( decoder );
            worker.start2();
        } catch( OutOfMemoryError ex ) {
            // After this failure both references stay null, which makes write and setMuted do
            // nothing.
            log.error( "Not enough memory for sound."
                    , FileLogger.ZONE_S + FileLogger.ZONE_P );
            decoder = null;
            worker = null;
        }
    }

    @Override
    public void setMuted( boolean muted ) {
        if( null != worker ) {
            worker.setMuted( muted );
            if( true == muted )
            	decoder.clearBuffer();
        }
    }

    @Override
    public void write( ByteBuffer buffer ) {
        
        if( null != decoder )
            decoder.streamOgg( buffer );
    }

}

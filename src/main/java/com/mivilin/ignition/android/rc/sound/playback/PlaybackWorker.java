/*
 * Plays decoded PCM through an AudioTrack on its own thread: run() repeatedly pulls PCM from the
 * decoder into one reused array and writes it to the track. onFormat(), reached through the
 * decoder's format callback, builds the track and resets the counters; the loop skips writes while
 * no track exists. The track starts only after a full buffer is queued. A notification marker
 * placed a short latency behind the written data pauses the track when playback catches up. Track
 * and marker state are shared under lock, and stop2() ends the loop, whose finally block releases
 * everything.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.flow.RemoteController;

import com.mivilin.ignition.android.util.FileLogger;

import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker class that takes decoded PCM data from the decoder and plays it,
 * it runs in a separate thread
 * 
 */
final class PlaybackWorker implements Runnable
    , OggVorbisDecoder.FormatCallback
    , AudioTrack.OnPlaybackPositionUpdateListener {

    private static final FileLogger.TagLogger log = FileLogger.createTagLogger("PlaybackWorker");

    private int latencyFrames = 0;
    private int minBufferFrames = 0;
    private int bufferBytes = 0;
    /**
     * writtenFrames estimates the frame index where queued audio ends, markerPosition is the frame
     * the track should notify at, and nextMarker is the playhead frame after which the marker is
     * refreshed.
     */
    private int markerPosition, nextMarker, writtenFrames;
    private int frameSize;

    private volatile boolean markerSet, markerReached, muted;

    private Thread thread = null;
    private AudioTrack track = null;
    private Object lock = new Object();
    private OggVorbisDecoder decoder = null;
    private volatile boolean playing = false;
    private volatile boolean stopRequested = false;
    private AtomicInteger bytesQueued = new AtomicInteger( 0 );

    // Cache channel values
    private static final int stereoChannel, monoChannel;

    static {
        // Reads the CHANNEL_OUT_* constants by reflection and falls back to the deprecated
        // CHANNEL_CONFIGURATION_* values if the lookup fails; leftValue holds the stereo value and
        // rightValue the mono one.
        int leftValue, rightValue;
        try {
            leftValue = AudioFormat.class.getField( "CHANNEL_OUT_STEREO" ).getInt( null );
            rightValue = AudioFormat.class.getField( "CHANNEL_OUT_MONO" ).getInt( null );
        } catch( Exception ex ) {
            // use pre-defined fallback values
            leftValue = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            rightValue = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        stereoChannel = leftValue;
        monoChannel = rightValue;
    }

    private byte[] pcmBuffer;

    /**
     * 
     * @param decoder Used decoder instance
     */
    public PlaybackWorker( OggVorbisDecoder decoder ) {
        this.decoder = decoder;
        decoder.setFormatSetter( this );
        pcmBuffer = new byte[30720];
    }

    // called from the worker thread once the notification marker was reached
    private void updateMarker() {
        // If the playhead is at or past markerPosition, no later write moved the marker forward,
        // so the queue has run dry. In that case the track is paused and playing, bytesQueued and
        // writtenFrames are reset, so run() waits for a full buffer again before restarting.
        // Otherwise the marker is re-armed.
        synchronized( lock ) {
            if( track != null && playing ) {
                int pos;
                try {
                    pos = track.getPlaybackHeadPosition();
                } catch( IllegalStateException ex ) {
                    // A track in a bad state is treated as fully played and takes the pause path
                    // below.
                    pos = Integer.MAX_VALUE;
                }

                if( pos >= markerPosition ) {
                    // There's no need to continue the stream:
                    // the audio driver played everything up to the marker
                    if( track.getState() == AudioTrack.STATE_INITIALIZED ) {
                        track.pause();
                    }

                    playing = false;
                    bytesQueued.set( 0 );
                    writtenFrames = 0;
                    markerSet = false;

                    return ;
                }

                nextMarker = pos + latencyFrames;
                track.setNotificationMarkerPosition( markerPosition );
                markerSet = true;
            }
        }
    }

    public void onFormat( int sampleRate, int bitsPerSample, int channels ) {
        // The integer division happens before conversion to float: 48000 gives 1, 44100 also gives
        // 1, and 24000 gives 2. Mono and 8-bit each double the factor, since each halves the bytes
        // per frame.
        float rateFactor = 48000 / sampleRate;

        int audioChannel;

        // Only 1 or 2 channels and 8 or 16 bits are accepted; anything else throws.
        switch( channels ) {
            case 1:
                audioChannel = monoChannel;
                rateFactor *= 2;
                break;
            case 2:
                audioChannel = stereoChannel;
                break;
            default:
                throw new InvalidParameterException();
        }

        int encoding;

        switch( bitsPerSample ) {
            case 8:
                encoding = AudioFormat.ENCODING_PCM_8BIT;
                rateFactor *= 2;
                break;
            case 16:
                encoding = AudioFormat.ENCODING_PCM_16BIT;
                break;
            default:
                throw new InvalidParameterException();
        }

        synchronized( lock ) {
            // Any previous track is stopped and released under lock, so the run loop cannot write
            // to it once it is replaced.
            if( track != null ) {
                if( track.getState() == AudioTrack.STATE_INITIALIZED ) {
                    track.stop();
                }

                track.release();
                track = null;
            }

            // minBufferFrames feeds bufferBytes directly as bytes. At 48000 Hz stereo 16-bit this
            // gives 15360 bytes (3840 frames, 80 ms), and mono halves it to 7680. The platform
            // minimum wins if it is larger.
            minBufferFrames = Math.round( 15360.0F / rateFactor );
            bufferBytes = Math.max(
                AudioTrack.getMinBufferSize( sampleRate, audioChannel, encoding )
                , minBufferFrames );
            track = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate
                    , audioChannel, encoding, bufferBytes
                    , AudioTrack.MODE_STREAM );
        }

        bytesQueued.set( 0 );
        writtenFrames = 0;
        markerPosition = 0;
        nextMarker = 0;
        playing = false;

        // frameSize is bytes per frame, e.g. 4 for 16-bit stereo; latencyFrames is 24 ms of
        // frames, e.g. 1152 at 48000 Hz.
        frameSize = bitsPerSample / 8 * channels;
        latencyFrames = sampleRate * 24 / 1000;

        track.setPlaybackPositionUpdateListener( this, null );
        markerSet = false;
        muted = false;
        
    log.info( "Audio format set: " + sampleRate + "Hz / " +
    		(audioChannel == monoChannel ? "mono" :
    			audioChannel == stereoChannel ? "stereo" : audioChannel) + " channel(s) / " +
    		(encoding == AudioFormat.ENCODING_PCM_16BIT ? "16 bit" :
   			 encoding == AudioFormat.ENCODING_PCM_8BIT ? "8 bit" : encoding) + " encoding / " +
    		bufferBytes + " bytes buffer size"+ " (RCSound 05)", FileLogger.ZONE_S );
    }

    public void setMuted( boolean muted ) {
        this.muted = muted;
    }

    public void start2() {
    	// Start a thread here
        thread = new Thread( this );
        thread.start();
    }

    /**
     * Silences the track at once, flags the loop to exit, and interrupts the thread to wake its
     * sleep or a wait in StreamBuffer.consumeBlocking. Release happens in run()'s finally block,
     * not here.
     */
    public void stop2() {
        AudioTrack currentTrack = track;
        if( null != currentTrack )
            currentTrack.setStereoVolume( 0, 0 );

        this.stopRequested = true;

        Thread currentThread = thread;
        if( null != currentThread )
            currentThread.interrupt();
    }

    /* Audio Track callbacks */
    public void onMarkerReached( AudioTrack track ) {
        markerReached = true;
    }

    public void onPeriodicNotification( AudioTrack track ) {
    	// Not used, required by the listener interface
    }

    /* Runnable */

    /**
     * Thread implementation to handle the sound decoding and playback
     */
    public void run() {
        try {

            Thread.currentThread().setPriority( Thread.MAX_PRIORITY );
            log.debug( "PlaybackWorker started. (RCSound 00)", FileLogger.ZONE_R );
            
            while( !stopRequested ) {

                if( markerReached ) {
                    markerReached = false;
                    updateMarker();
                }

                int pcmCount = 0;
                try {
                	// lets the checked exception raised by the native decoder be caught
                	if( false )
                		throw (OggDecodingException) null;
		        	pcmCount = decoder.streamPCM( pcmBuffer, 0 );
				} catch( OggDecodingException e ) {
					// A decoding failure after a stop was requested ends the loop quietly;
					// otherwise it reaches the outer handler.
					if( stopRequested )
						break;
					throw e;
				}
		        	
                if( stopRequested )
                	return ;
                if( pcmCount == 0 ) {
                    // Nothing decoded yet, wait a little
                    try {
                        Thread.sleep( 16 );
                    } catch( InterruptedException e ) {
                    }
                    continue;
                }

                // While muted, decoded PCM is dropped rather than written, so the decoder keeps
                // draining its input.
                if( !muted ) {
                    synchronized( lock ) {
                        if( track == null ) {
                            // the track may have been released already
                            continue;
                        }
                        // Write at most 'bufferBytes', taken from the end of the decoded data
                        int written = Math.min( pcmCount, bufferBytes );
                        // When one decode yields more than bufferBytes, the leading bytes are
                        // dropped: pcmCount 20000 with bufferBytes 15360 writes 15360 bytes from
                        // offset 4640.
                        int offset = pcmCount - written;

                        // for latency calculation:
                        int currentPlaybackPosition = track.getPlaybackHeadPosition();
                        // writtenFrames is at least the playhead plus one full buffer. Example:
                        // playhead 0, frameSize 4 and bufferBytes 15360 give 3840, and with
                        // latencyFrames 1152 the marker lands at 2688; it never moves backward.
                        writtenFrames = Math.max( writtenFrames + written / frameSize
                                                  , currentPlaybackPosition + bufferBytes / frameSize );
                        markerPosition = Math.max( markerPosition, writtenFrames - latencyFrames );

                        int bytesQueued2 = bytesQueued.addAndGet( written );
                        // Prefill: the track starts only once bytesQueued reaches bufferBytes, and
                        // writtenFrames is rebased on the playhead at that moment.
                        if( !playing && bytesQueued2 >= bufferBytes
                              && track.getState() == AudioTrack.STATE_INITIALIZED ) {
                            // Start the track only once a full buffer is queued
                            playing = true;
                            writtenFrames = track.getPlaybackHeadPosition();
                            track.play();
                        }
                        track.write( pcmBuffer, offset, written );

                        // if not set yet - then set now (or maybe it's time to update?)
                        if( !markerReached && playing
                                && ( !markerSet || currentPlaybackPosition >= nextMarker ) ) {
                            // The marker is armed when none is set or the playhead has passed
                            // nextMarker, but not while a reached marker still awaits
                            // updateMarker.
                            nextMarker = currentPlaybackPosition + latencyFrames;

                            track.setNotificationMarkerPosition( markerPosition );
                            markerSet = true;
                        }
                    }
                }

            }

        }
        catch( Exception e ) {// Sound decoding not possible, close remote controller.
            // Any failure marks the worker stopped and stops the remote controller's zoom state
            // before cleanup.
            stopRequested = true;
            log.errorWithThrowable( "Error in sound decoding. "
                    + "Possibly old host version with wrong sound input selected. (RCSound)", e
                    , FileLogger.ZONE_S );
            RemoteController.getOrCreate( false ).getZoomState().stop();
        } finally {
            synchronized( lock ) {
                if( track != null ) {
                	log.debug("Releasing audio.", FileLogger.ZONE_S+FileLogger.ZONE_Q );
                    track.release();
                    track = null;
                }
            }

            // The decoder is disposed here, on the worker thread, after the loop has stopped
            // calling into it.
            if( null != decoder ) {
                decoder.dispose();
                decoder = null;
            }

        }

    }
}

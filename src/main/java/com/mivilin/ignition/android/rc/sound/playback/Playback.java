package com.mivilin.ignition.android.rc.sound.playback;

import java.nio.ByteBuffer;

/**
 * Helper class to initialize playback system
 *
 */
public abstract class Playback {

    /**
     * Shutdowns playback class, if it is loaded at that time,
     * and drops the instance
     */
    public static synchronized void shutdown() {
        // Runs under the class lock, so getInstance() never returns an instance that is being
        // stopped.
        if( null != instance ) {
            instance.stop();
            instance = null;
        }
    }

    /**
     * Singleton pattern to insure only one instance is created.
     * Later requests will return instance created at first call
     *
     * @return The instance to ensure one playback instance for the system at time
     */
    public static synchronized Playback getInstance() {
        // The first call creates and starts the implementation; later calls reuse it until
        // shutdown() drops it.
        if( null == instance ) {
            // instantiate and start it
            instance = new PlaybackImplementation();
            instance.initialize();
        }

        return instance;
    }

    private static Playback instance;

    protected Playback() {
    }

    private void initialize() {
        // PlaybackImplementation.start() creates the decoder and its worker thread.
        start();
    }

    /**
     * Method to start playback 
     */
    public abstract void start();

    /**
     * Method to stop playback
     */
    public abstract void stop();

    /**
     * Method returning sample rate used for playback
     * 
     * @return sampleRate used to the playback by AudioTrack implementations
     */
    public abstract int getSampleRate();

    /**
     * Implementation return how many streams are used by playback
     * 
     *  @return 1, by default only one stream is handled
     */
    public int getStreamCount() {
        return 1;
    }

    /**
     * Method to handle sound muter operation 
     * @param muted request for mute or unmute
     */
    public abstract void setMuted( boolean muted );

    /**
     * Implementation should store sound data received from host
     * for playback
     * 
     * @param buffer Buffer containing encoded data from host
     */
    public abstract void write( ByteBuffer buffer );

}

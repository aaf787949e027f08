/*
 * Runs a background thread that polls the audio mode every 200 ms and, when it changes, sends an
 * input volume to the remote session's zoom state. The volume is 0 while in a call, ringing or in
 * communication, and otherwise the stored HostVolume preference. One instance is kept in a static
 * field: startWatcher creates and starts it, and stopInstance or requestStop set a flag that the
 * loop checks after each sleep.
 */
package worker;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Field;

import app.controller.MainController;
import app.flow.RemoteController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * The goal is to detect incoming call even when user talks to a physical phone, to mute
 * the volume is necessary.
 *
 * The AudioManager.Mode shall be polled periodically to do that.
 */
public class IncomingCallWatcher extends Thread {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("IncomingCallWatcher");

    private static IncomingCallWatcher instance = null;
    private static int pollIntervalMs = 200;


    private volatile boolean stopRequested = false;

    private AudioManager audioManager;


    /**
     * Mode seen on the previous poll; it starts at 0, which is AudioManager.MODE_NORMAL, so a
     * first poll in normal mode sends nothing.
     */
    private int lastMode;


    private IncomingCallWatcher() {
    }


    public synchronized static void stopInstance() {
        if (instance != null)
            instance.requestStop();

        instance = null;
    }

    public synchronized static IncomingCallWatcher getInstance() {
        if (instance == null) {
            instance = new IncomingCallWatcher();
        }

        return instance;
    }


    private void initAudioManager() {
        audioManager = (AudioManager) MainController.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
    }


    public static synchronized void startWatcher() {
        IncomingCallWatcher watcher = getInstance();
        // A watcher that is already running is left alone.
        if (watcher.isAlive() == false)
            watcher.start();

    }


    /**
     * The loop ends within about one poll interval after the flag is set; clearing instance lets
     * the next startWatcher build a new thread.
     */
    public void requestStop() {
        stopRequested = true;

        instance = null;
    }


    public void run() {
        super.run();
        log.debug("Incoming call watcher started.", FileLogger.ZONE_U + FileLogger.ZONE_S);

        // The in-communication mode is read by reflection; if the lookup throws, -2 stays and is
        // used in the comparison below.
        int MODE_IN_COMUNICATION = -2;
        try {
            Field f = AudioManager.class.getField("MODE_IN_COMMUNICATION");
            MODE_IN_COMUNICATION = f.getInt(null);
        } catch (Exception e) {
        }

        try {
            initAudioManager();
            while (stopRequested == false) {
                int mode = audioManager.getMode();
                if (lastMode != mode) {
                    int sendVolume;
                    if ((mode == AudioManager.MODE_IN_CALL) ||
                            (mode == AudioManager.MODE_RINGTONE) ||
                            (mode == MODE_IN_COMUNICATION)) {

                        log.debug("Incoming call, volume is muted.", FileLogger.ZONE_U + FileLogger.ZONE_S);
                        sendVolume = 0;


                    } else {
                        log.debug("Incoming call ended, volume is unmuted.", FileLogger.ZONE_U + FileLogger.ZONE_S);

                        sendVolume = (Integer) MainController.getInstance().getPreference("HostVolume");

                    }
                    RemoteController
                            .getOrCreate(false)
                            .getZoomState()
                            .setInputVolume(sendVolume);

                    lastMode = mode;
                }
                // make the execution of this thread 'pausable'
                Thread.sleep(pollIntervalMs);
            }
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, ends the loop.
            log.error(ex.toString(), FileLogger.ZONE_U + FileLogger.ZONE_S);
        }

        // The static field is cleared only if it still points here, so a newer watcher made after
        // a stop keeps its place.
        synchronized (IncomingCallWatcher.class) {
            if (instance == this)
                instance = null;
        }
        log.debug("Incoming call watcher stopped.", FileLogger.ZONE_U + FileLogger.ZONE_S);
    }
}

package sound;

import android.content.Context;
import android.media.AudioManager;

import app.controller.MainController;
import app.flow.RemoteController;
import com.mivilin.ignition.android.util.FileLogger;

public class VolumeObserver {
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("VolumeObserver");

    private AudioManager audioManager;

    public VolumeObserver(Context ctx){
        audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    }
	
	/**
	 * diff is the change about to be applied to the music stream volume. Only a crossing of zero
	 * acts: at volume 0 with diff +1 transmission starts, at volume 3 with diff +1 nothing
	 * happens.
	 */
	public void onVolumeChanged(int diff){
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (volume <= 0&&(volume+ diff) > 0){
            // turn on sound transmission, if the user requested host volume previously
            if(((Integer) MainController.getInstance().getPreference("HostVolume")) > 0) 
                RemoteController.getOrCreate(false).getZoomState().start();
            log.debug("Volume UNMUTED! (RCSound)", FileLogger.ZONE_S);
        }
        else if (volume > 0&&(volume+ diff) <= 0){
            RemoteController.getOrCreate(false).getZoomState().stop();
            log.debug("Volume MUTED! (RCSound)", FileLogger.ZONE_S);
        }
    }
	
    /**
     * Raises (diff > 0) or lowers the music stream volume by one step, starting or stopping the
     * sound transfer when the volume leaves or reaches zero.
     */
    public void adjust(int diff) {
        if (audioManager == null) return;
        onVolumeChanged(diff);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                diff > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Returns 0 when no AudioManager was obtained.
     */
    public int getVolume(){
        if (audioManager != null) return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return 0;
    }
}

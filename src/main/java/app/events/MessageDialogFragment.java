/*
 * Base for dialog fragments built from a DialogMessage: it keeps the handler that subclasses post
 * results to, exposes the message ID, and routes volume keys to the music stream on creation.
 */
package app.events;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

@SuppressWarnings("unused")
public abstract class MessageDialogFragment extends BaseDialogFragment {

	private Handler handler;

	public MessageDialogFragment() {
	}

	protected MessageDialogFragment(final DialogMessage notifData, final Handler handler) {
		super(notifData);
		this.handler = handler;
	}

	protected Handler getHandler() {
		return this.handler;
	}
	
	public int getMessageID() {
		return this.getNotifData().getMessageID();
	}
	
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeStream(AudioManager.STREAM_MUSIC);
	}
}

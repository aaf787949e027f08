package session;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.controller.MainController;
import app.receiver.TransportLimits;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * State of the remote-control session kept by the controller: the clipboard text the remote
 * computer sent last (packet 203, automatic clipboard), which is put into the local clipboard.
 */
public class SessionState {

	private static FileLogger.TagLogger log = FileLogger.createTagLogger("SessionState");

	/** Size of the packet header: type and size, 4 bytes each. */
	private static final int HEADER_SIZE = 8;

	private volatile String remoteClipboard = null;

	/**
	 * Reads the UTF-16LE text of an automatic clipboard packet and puts it into the clipboard.
	 */
	public void handlePacket(TransportLimits packet) {
		int size = packet.readInt(4);
		int chars = Math.max(0, (size - HEADER_SIZE) / 2);
		remoteClipboard = packet.readString(HEADER_SIZE, chars);
		log.debug("Remote clipboard received, " + remoteClipboard.length() + " characters.", FileLogger.ZONE_R);
		refresh();
	}

	/**
	 * Puts the last received remote clipboard text into the local clipboard, on the main thread.
	 */
	public void refresh() {
		final String text = remoteClipboard;
		final Context context = MainController.getInstance().getApplicationContext();
		if (text == null || context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setPrimaryClip(ClipData.newPlainText("remote", text));
				}
			}
		});
	}

	/**
	 * A new connection starts: the text of an earlier session is not applied again.
	 */
	public void stopCurrentTask() {
		remoteClipboard = null;
	}
}

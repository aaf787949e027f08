/*
 * Handles the idle-warning actions: the "don't disconnect" action sends a sync through Sender, and
 * the "disconnect" action runs the remote controller's leave behavior. Every action, including
 * unknown ones, then sends a command with Integer.MAX_VALUE and cancels the idle notification,
 * whose ID is a layout resource ID.
 */
package app.events;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.flow.RemoteController;
import app.flow.RemoteControlFlows;
import app.receiver.Sender;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class IdleResponseReceiver {

	private static final FileLogger.TagLogger LOG = FileLogger.createTagLogger("IdleResponseReceiver"); // NON-NLS

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LOG.debug("IDLE RESPONSE RECEIVED: " + action, FileLogger.ZONE_W + FileLogger.ZONE_Q); // NON-NLS
		final RemoteController remoteController = RemoteController.getOrCreate(false);
		// The intent must carry an action; a null action throws NullPointerException here.
		if (action.equals("com.mivilin.ignition.android.DONTDISCONNECT")) { // NON-NLS
			Sender.sendSync();
			LOG.debug("POSTPONE SENT", FileLogger.ZONE_W + FileLogger.ZONE_Q+FileLogger.ZONE_N); // NON-NLS
		} else if (action.equals("com.mivilin.ignition.android.DISCONNECT")) { // NON-NLS
			remoteController.handleLeaveBehavior();			
		}

		RemoteControlFlows.Companion.sendCommandWithInt(Integer.MAX_VALUE);
		// Remove the idle notification
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.layout.notification_idleimminent);

	}
}

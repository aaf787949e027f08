/*
 * Describes the idle-timeout warning as a DialogMessage. Inside the app it becomes an
 * IdleImminentDialog. As a status bar notification it carries two actions that broadcast to
 * IdleResponseReceiverProxy with the idle start time attached. All instances are equal to each
 * other and hash to 0, so NotificationQueue.enqueue() skips a new one while another is queued or
 * active.
 */
package app.events;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import app.controller.MainController;
import com.mivilin.ignitionpro.android.IdleResponseReceiverProxy;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

public class IdleImminentNotification extends DialogMessage {

	private long idleStartTime;
	/**
	 * Stored widened from int and handed to the dialog as its idleTimeoutMin.
	 */
	private long idleTimeout;
	
	public IdleImminentNotification(long idleStartTime, int idleTimeout) {
		super(100, Integer.MAX_VALUE);
		this.idleStartTime = idleStartTime;
		this.idleTimeout = idleTimeout;
	}
	
	/**
	 * Both actions use request code 0; their different actions make the intents unequal, so the
	 * system keeps two separate PendingIntents.
	 */
	private PendingIntent buildIdlePendingIntent(String actionIntent) {
		FragmentActivity context = MainController.getInstance().getAppCompatActivity();
		Intent intent = new Intent(context, IdleResponseReceiverProxy.class);
		intent.setAction(actionIntent);
		// Also pass the originating idle imminent timestamp
		final String IDLE_START_TIME = "aaa";
		intent.putExtra(IDLE_START_TIME, idleStartTime);
		// FLAG_IMMUTABLE keeps whoever fires the PendingIntent from changing its intent or extras.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	private PendingIntent disconnectIntent() {
		return buildIdlePendingIntent("com.mivilin.ignition.android.DISCONNECT");
	}
	
	private PendingIntent dontDisconnectIntent() {
		return buildIdlePendingIntent("com.mivilin.ignition.android.DONTDISCONNECT");
	}

    @Override
    public MessageDialogFragment createFragment(Handler handler) {
        return new IdleImminentDialog(this, handler, idleStartTime, idleTimeout);
    }

	@Override
	public boolean isFragmentAllowed() {
		// Returning true keeps this message out of NotificationQueue's recently-dismissed filter,
		// which only checks messages that return false here.
		return true;
	}

	@Override
	public String getMessageStr() {
		return MainController.getInstance().getRawMessage(435);
	}

	@Override
	public Notification createNotification() {
		Context context = MainController.getInstance().getAppCompatActivity();
		Intent intent = new Intent(context, RCActivityProxy.class);
		// CLEAR_TOP brings an existing RCActivityProxy to the front instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent contentIntent =
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// Ongoing and not auto-cancelled, so the notification stays until it is replaced or
		// cancelled.
		return new NotificationCompat.Builder(context.getApplicationContext(), "BackgroundNotifications")
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(MainController.getInstance().getMessage(289))
			.setContentText(MainController.getInstance().getMessage(435))
			.setPriority(0)
			.setAutoCancel(false)
			.setOngoing(true)
			.setContentIntent(contentIntent)
			.addAction(0, MainController.getInstance().getMessage(21), disconnectIntent())
			.addAction(0, MainController.getInstance().getMessage(157), dontDisconnectIntent())
			.build();
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof IdleImminentNotification);
	}

	@Override
	public int getMessageCode() {
		// NotificationQueue uses this value as the NotificationManager id, so a newer warning
		// replaces the one already in the status bar.
		return R.layout.notification_idleimminent;
	}
}

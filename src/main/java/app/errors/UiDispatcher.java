package app.errors;

import android.app.Activity;
import android.os.Message;

import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Dispatches messages and runnables to the user interface of an activity.
 */
public class UiDispatcher {

	private static FileLogger.TagLogger logger = FileLogger.createTagLogger("UIDispatcher");

	/**
	 * Sends a message to the handler of the given activity, if it has one.
	 *
	 * @param what            message code
	 * @param data            optional message object
	 * @param currentActivity target activity
	 */
	public void sendMessage(int what, final Object data, BaseActivityImpl currentActivity) {

		// The message is dropped without notice when the activity or its handler is null.
		if (currentActivity != null) {
			Message msg = Message.obtain();
			if (currentActivity.getHandler() != null) {
				msg.setTarget(currentActivity.getHandler());
				msg.what = what;
				if (data != null) {
					msg.obj = data;
				}
				msg.sendToTarget();
			}
		}
	}

	/**
	 * Executes a Runnable in the UI thread
	 *
	 * @param currentActivity
	 * @param runnable        The Runnable that can run on the UI thread.
	 */
	public void runOnUi(final Activity currentActivity, final Runnable runnable) {

		if (currentActivity != null) {
			// runOnUiThread runs the runnable at once when already on the UI thread, and posts it
			// otherwise.
			currentActivity.runOnUiThread(runnable);
		}
	}

	/**
	 * Send a message to the given activity after a given period of time
	 *
	 * @param what
	 * @param data
	 * @param delay
	 */
	public void sendDelayed(final int what, final Object data, final long delay, final BaseActivityImpl activity) {

		// Each call starts its own thread, so the delay counts from this call. The activity is
		// only checked when the message is sent, and an interrupted sleep sends it early.
		Thread t = new Thread() {

			@Override
			public void run() {

				try {
					Thread.sleep(delay);
				} catch (Exception e) {
					logger.warning("Sleep interrupted: " + e.toString(), FileLogger.ZONE_U);
				}
				sendMessage(what, data, activity);
			}
		};

		t.start();
	}
}

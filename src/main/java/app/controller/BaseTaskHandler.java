package app.controller;

import android.os.Handler;
import android.os.Message;

import app.crash.CrashReporter;
import app.events.DialogMessage;

import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * {@link android.os.Handler} that passes messages on to the current screen of the {@link MainController}.
 *
 */
public class BaseTaskHandler extends Handler
{
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("BaseTaskHandler");

	@Override
	public void handleMessage(Message msg) {
		try
		{
			// The screen is looked up when the message is handled, not when it was sent. Without a
			// screen the message is only logged.
			BaseActivityImpl activity = MainController.getInstance().getCurrentScreenModel();

			if (activity != null) {
				switch (msg.what) {
					case 206:
						// 206 needs a DialogMessage and 207 a non-null Integer. Any other
						// object throws, and the throw is caught and reported below.
						activity.showFragment((DialogMessage) msg.obj);
						break;
					case 207:
						activity.setOrientation((Integer) msg.obj);
						break;
					default:
						super.handleMessage(msg);
						log.error("Unknown message received: " + msg.what, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
						break;
				}
			} else {
				log.warning("The MainController hasn't got the current MainActivityImpl (or will be set to null soon), therefore the nr" + msg.what + " message can't be handled!", FileLogger.ZONE_T);
			}
		}
		catch (Exception e)
		{
			// Every exception is caught, so a bad message is reported as a crash instead of
			// escaping the handler.
			log.errorWithThrowable("Cannot handle task: " + msg.what, e, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
			CrashReporter.reportCrash(e);
		}
	}
}

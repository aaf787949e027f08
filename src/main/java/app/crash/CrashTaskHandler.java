/*
 * Receives the answers from the crash confirmation dialog that CrashActivity builds with this
 * handler. The codes 250 and 251 are the same ones passed to its ConfirmMessage; any other code is
 * logged as unknown. The current context is read again from the MainController singleton for each
 * message.
 */
package app.crash;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.GuardianProxy;

import app.controller.MainController;

/**
 * Helper class for handling the messages of the crash confirmation dialog.
 */
public class CrashTaskHandler extends Handler {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("MainTaskHandler");

    public CrashTaskHandler() {
        super();
        log.debug("New GuardianTaskHandler created. Instance: " + this.toString(), FileLogger.ZONE_U);
    }

    public void handleMessage(Message msg) {
        //Retrieve the app's main controller.
        MainController controller;
        Context context;

        try {
            controller = MainController.getInstance();
            context = controller.getContext();

            switch (msg.what) {
                case 250: {
                    // Both actions run only when the controller's current context is the
                    // GuardianProxy activity; otherwise the message is dropped without logging.
                    if ((null != context) && (context instanceof GuardianProxy))  {
                        ((GuardianProxy)context).refreshGuardian();
                    }
                    break;
                }
                case 251: {
                    if ((null != context) && (context instanceof GuardianProxy))  {
                        //Close the proxy.
                        ((GuardianProxy)context).finish();
                    }
                    break;
                }
                default: {
                    log.error("Unknown message received: " + msg.what, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
                }
            }
        } catch (Exception exc) {
            // Any exception, including one from MainController.getInstance, is logged with the
            // message code and does not reach the looper.
            log.errorWithThrowable("Cannot handle task: " + msg.what, exc, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
        }
    } //handleMessage

}

/*
 * Lets a background task ask the user for an email or printed security code and block until an
 * answer arrives, and handles the library errors 56, 57 and 61. sendEmail and sendPrinted clear
 * the queue, ask MainFlows to show the prompt, then wait through awaitResponse on the queue that
 * enqueue signals. handleError stores a value on 56 for the next prompt of the same type, sets a
 * flag on 57 that makes the next prompt return an empty string at once, and reports a message on
 * 61.
 */
package app.tasks;

import app.controller.MainController;
import app.controller.MainFlows;

import com.mivilin.ignition.android.util.FileLogger;

public class SecureAsyncTask extends BaseAsyncTask implements LoginErrorHandler {
    static FileLogger.TagLogger log = FileLogger.createTagLogger("BaseAsyncTaskWithExtraSecurity");

    private String lastType = null;
    private String type = "";
    private String pendingValue;
    /**
     * Set by error 57; the next prompt call clears it and returns an empty string without waiting.
     */
    private boolean forceCaptcha = false;

    public SecureAsyncTask() {
        this(null);
    }

    public SecureAsyncTask(String tag) {
        super(tag);
    }

    public String sendEmail() {
        if (forceCaptcha) {
            forceCaptcha = false;
            return "";
        }
        clearQueue();
        MainController.getInstance();
        type = "Email";
        MainFlows.Companion.sendSecurityMessage(type == lastType ? pendingValue : "", tag, getStartTime(), type);
        // Cleared after use, so a stored value is shown at most once.
        pendingValue = null;
        String result = "";
        try {
            result = (String)awaitResponse("");
        }
        catch (InterruptedException ei) {
            // Restores the interrupt flag; the prompt then returns an empty string.
            Thread.currentThread().interrupt();
            log.error(ei.getMessage(), FileLogger.INFO);
        }
        lastType = type;
        return result;
    }

    public String sendPrinted() {
        if (forceCaptcha) {
            forceCaptcha = false;
            return "";
        }
        clearQueue();
        MainController.getInstance();
        type = "Printed";
        // The stored value is shown only when the last prompt was also Printed; otherwise the
        // prompt starts empty.
        MainFlows.Companion.sendSecurityMessage(type.equals(lastType) ? pendingValue : "", tag, getStartTime(), type);
        pendingValue = null;
        String result = "";
        try {
            result = (String)awaitResponse("");
        }
        catch (InterruptedException ei) {
            Thread.currentThread().interrupt();
            log.error(ei.getMessage(), FileLogger.INFO);
        }
        lastType = type;
        return result;
    }


    @Override
    public boolean handleError(final int errorCode, final String value, final String answer) {
        // Stays true for 56, 57 and 61; the default branch returns false.
        boolean ok = true;
        MainController controller = MainController.getInstance();
        switch (errorCode) {
            case 56 :
            {
                pendingValue = value;
                break;
            }

            case 57 :
            {
                forceCaptcha = true;
                MainFlows.Companion.jumpToFirstTab(true);
                // The %s in the message is replaced by the current prompt type, Email or Printed.
                String msg = controller.getLocalizationHandler().getMessage(441).replace("%s", type);
                controller.getSettingsStore().reportMessage(msg, 441);
                controller.setPreference("CLSForceCaptcha", Boolean.TRUE);
                break;
            }

            case 61 :
            {
                MainFlows.Companion.jumpToFirstTab(true);
                String msg = controller.getLocalizationHandler().getMessage(129).replace("%s", type);
                controller.getSettingsStore().reportMessage(msg, 129);
                break;
            }

            default :
            {
                ok = false;
                break;
            }
        }

        return ok;
    }
}

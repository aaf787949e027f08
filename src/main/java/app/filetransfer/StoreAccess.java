/*
 * Reads and writes string values in the controller's message-sink user store, keyed by scope and
 * key. With no controller or a null scope, reads give null and writes return false without storing
 * anything.
 */
package app.filetransfer;

import app.prefs.SecurePreferences;
import app.controller.MainController;

public class StoreAccess {
    protected String getValue(String scope, String key) {
        String s = null;
        MainController controller = MainController.getInstance();
        if (controller != null && scope != null) {
            SecurePreferences messageSink = controller.getMessageSink();
            s = (String) messageSink.getUserValue(scope, key);
        }

        return s != null ? s : null;
    }

    protected boolean setValue(String scope, String key, String value) {
        MainController controller = MainController.getInstance();
        if (controller != null && scope != null) {
            SecurePreferences messageSink = controller.getMessageSink();
            // Reports true once the value is handed to the store; the store's own outcome is not
            // checked.
            messageSink.setUserValue(scope, key, value);
            return true;
        } else {
            return false;
        }
    }
}

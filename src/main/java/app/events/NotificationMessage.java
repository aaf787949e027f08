/*
 * Dialog message that carries a text, a code array and string arguments, and builds a
 * NotificationDialog from them when shown. Two messages count as equal when their texts match.
 */
package app.events;

import android.os.Handler;

import com.mivilin.ignition.android.util.FileLogger;

public class NotificationMessage extends DialogMessage {
    private static FileLogger.TagLogger LOG =  FileLogger.createTagLogger("NotificationMessageBoxData");
    
    private String message;

    private String[] args;

    private int[] codes;

    public NotificationMessage(int id, String messageStr, int[] delays, String[] title) {
        // The first super argument is the code array's length plus 50, so an empty delays array
        // gives 50.
        super(delays.length + 50, id);
        LOG.debug("Message arrived: " + messageStr, FileLogger.ZONE_W + FileLogger.ZONE_R);
        this.message = messageStr;
        this.codes = delays;
        this.args =  title;
    }

    @Override
    public MessageDialogFragment createFragment(Handler handler) {
        return new NotificationDialog(this, handler, this.message, this.codes, this.args);
    }

    @Override
    public boolean isFragmentAllowed() {
        return false;
    }

    /**
     * A null message equals nothing, not even this same object; hashCode stays consistent by
     * hashing the text and giving 0 for null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof NotificationMessage) {
            String message = this.message;
            if (message != null && message.equals(((NotificationMessage)obj).message)) {
                b = true;
            }
        }
        return b;
    }

    @Override
    public String getMessageStr() {
        return this.message;
    }

    @Override
    public int hashCode() {
        final String message = this.message;
        int hashCode;
        if (message != null) {
            hashCode = message.hashCode();
        } else {
            hashCode = 0;
        }
        return hashCode;
    }
}

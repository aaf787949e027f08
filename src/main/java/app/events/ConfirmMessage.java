/*
 * Carries a confirm-style dialog request: it stores the confirm and cancel task IDs and the
 * caption message IDs for both buttons, and createFragment hands all of them to a new
 * ConfirmDialog bound to the given handler. Its text is looked up through MainController from the
 * message ID.
 */
package app.events;

import android.os.Handler;

import app.controller.MainController;

public class ConfirmMessage extends DialogMessage {

    private int cancelTaskID = 0;
    private int taskID;

    private int okMessage;
    private int cancelMessage;

    public ConfirmMessage(int msgID, int confirmTaskId) {
        // The short form has no cancel task (0) and uses fixed caption message IDs for the two
        // buttons.
        this(msgID, confirmTaskId, 0, 559, 184);
    }

    public ConfirmMessage(int msgID, int confirmTaskID, int cancelTaskID, int confirmMessage, int cancelMessage) {
        super(50, msgID);
        this.okMessage  = confirmMessage;
        this.cancelMessage  = cancelMessage;
        taskID = confirmTaskID;
        this.cancelTaskID = cancelTaskID;
    }

    @Override public MessageDialogFragment createFragment(final Handler mHandler) {
        return new ConfirmDialog(this, mHandler, this.taskID, this.cancelTaskID, this.okMessage, this.cancelMessage);
    }

    @Override public boolean isFragmentAllowed() {
        return true;
    }

    /**
     * Only the message ID is compared, so two confirms with the same ID but different task IDs are
     * equal, which matches hashCode below.
     */
    @Override public boolean equals(Object o) {
        return ((o instanceof ConfirmMessage) && this.getMessageID() == ((ConfirmMessage) o).getMessageID());
    }


    @Override public String getMessageStr() {
        return MainController.getInstance().getRawMessage(this.getMessageID());
    }

    @Override public int hashCode() {
        return this.getMessageID();
    }

}

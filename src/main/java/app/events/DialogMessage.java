/*
 * Base for queued dialog requests: each has a fixed priority and a changeable message ID, sorts by
 * priority through compareTo, and builds its own dialog fragment through createFragment, while
 * subclasses supply the text and decide whether a fragment is allowed.
 */
package app.events;

import android.app.Notification;
import android.os.Handler;

import java.io.Serializable;

public abstract class DialogMessage implements Serializable, Comparable<DialogMessage> {

	private final int priority;
	private int messageID;
	private boolean fragmentCreationDisallowed;
	
	protected DialogMessage(int priority, int messageID) {
		this.priority = priority;
		this.messageID = messageID;
	}
	
	// higher priority sorts first
	@Override public int compareTo(DialogMessage other) {
		// The order is reversed so a higher priority compares as smaller; priority 90 against 50
		// returns -1, putting 90 first in a sorted list.
		return priority < other.priority ? 1 : priority > other.priority ? -1 : 0;
		
	}

	abstract MessageDialogFragment createFragment(Handler handler);

	public void onCancelled() {
	}

	public String describe() {
		return toString() + " {" + " fragmentCreationDisallowed: " + fragmentCreationDisallowed + "; priority: " + priority + "; messageID: " + messageID + "; messageStr: '" + getMessageStr() + "'; }";
	}

	public abstract boolean isFragmentAllowed();

	@Override public boolean equals(Object o) {
		return (o instanceof DialogMessage) && ((DialogMessage) o).messageID == messageID;
	}

	public int getMessageID() {
		return messageID;
	}

	public abstract String getMessageStr();

	public Notification createNotification() {
		return null;
	}

	public int getMessageCode() {
		return this.messageID;
	}

	public void setMessageID(int id) {
		messageID = id;
	}
	
	/** Make sure this message has an ID. If it doesn't, assign this ID to it. */
	public void setMessageIDIfUnset(int id) {
		// Zero counts as unset, so an ID given explicitly as 0 is replaced as well.
		if (messageID == 0) {
			setMessageID(id);
		}
	}
}

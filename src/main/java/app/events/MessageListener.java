package app.events;

/**
 * Implemented by whatever consumes dialog messages, once per message.
 */
public interface MessageListener {
	
	/**
	 * Receives a dialog message.
	 */
	public void onMessageReady(DialogMessage msg);
}

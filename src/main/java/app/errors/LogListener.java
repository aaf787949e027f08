package app.errors;

/**
 * Receives the messages of the log and of the controller's command sink.
 */
public interface LogListener {

	void onLogMessage(String message);
}

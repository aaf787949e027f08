package app.receiver;

/**
 * Session events raised by the receiver.
 */
public interface ScreenCallbacks {

	void onOutOfMemory();

	void onPause(boolean paused);
}

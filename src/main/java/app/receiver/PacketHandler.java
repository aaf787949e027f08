package app.receiver;

/**
 * Callbacks of the receiver thread: the packets of each channel and the state of the stream.
 */
public interface PacketHandler {

	/** A complete packet arrived. */
	void onPacket(TransportLimits packet);

	/** Part of a packet arrived; more of it follows. */
	void onPartialPacket2(TransportLimits packet);

	/** Data of the given channel is about to be handled. */
	void onControlEvent(int channel);

	/** The receiver thread starts. */
	void onReset();

	/** The receiver thread ended; resources can go. */
	void release2();
}

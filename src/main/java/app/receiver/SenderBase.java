package app.receiver;

/**
 * Packet dispatcher of the receiver thread: ReceiverConnection reports the stream through
 * start, selectChannel, process, processPartial and finish, and the subclass receives them as
 * PacketHandler callbacks. The callbacks do nothing here.
 */
public class SenderBase implements PacketHandler {

	public void start() {
		onReset();
	}

	public void selectChannel(int channel) {
		onControlEvent(channel);
	}

	public void process(TransportLimits packet) {
		onPacket(packet);
	}

	public void processPartial(TransportLimits packet) {
		onPartialPacket2(packet);
	}

	public void finish() {
		release2();
	}

	@Override
	public void onPacket(TransportLimits packet) {
	}

	@Override
	public void onPartialPacket2(TransportLimits packet) {
	}

	@Override
	public void onControlEvent(int channel) {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void release2() {
	}
}

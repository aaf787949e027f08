package app.receiver;

/**
 * One screen resolution offered by the host.
 */
public final class MonitorEntry {
	final int width;
	final int height;

	public MonitorEntry(int width, int height) {
		this.width = width;
		this.height = height;
	}

	String getName() {
		return width + "x" + height;
	}
}

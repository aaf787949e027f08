package app.receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolutions of the SCREENINFO packet as "WxH" names; the current screen size is always among
 * them and getCount gives its index.
 */
public final class MonitorList {
	private final List<MonitorEntry> entries;
	private final int width;
	private final int height;

	public MonitorList(int count, int width, int height) {
		this.entries = new ArrayList<MonitorEntry>(count + 1);
		this.width = width;
		this.height = height;
	}

	public void add(MonitorEntry entry) {
		entries.add(entry);
	}

	private int indexOfCurrent() {
		for (int i = 0; i < entries.size(); i++) {
			MonitorEntry e = entries.get(i);
			if (e.width == width && e.height == height) {
				return i;
			}
		}
		return -1;
	}

	public String[] getNames() {
		if (indexOfCurrent() < 0) {
			entries.add(0, new MonitorEntry(width, height));
		}
		String[] names = new String[entries.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = entries.get(i).getName();
		}
		return names;
	}

	public int getCount() {
		int index = indexOfCurrent();
		return index < 0 ? 0 : index;
	}
}

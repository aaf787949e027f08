/*
 * Plain holder for one drive entry: a type code, an indent, label text, a path, and total, free
 * and shared byte counts. The values are set once through the constructor and read back through
 * getters. dump appends them to the default object text for logging.
 */
package com.mivilin.ignition.android.preference;

/**
 * Holds data for a drive.
 */
public class LMIDrive {

	/**
	 * The no-argument constructor leaves this at 0 and the other fields at Java defaults.
	 */
	int type = 0;
	int indent;
	String text;
	String path;
	long totalBytes;
	long freeBytes;
	long sharedBytes;

	public LMIDrive() {

	}

	public LMIDrive(int type, int indent, String text, String path,
			long totalBytes, long freeBytes, long sharedBytes) {
		this.type = type;
		this.indent = indent;
		this.text = text;
		this.path = path;
		this.totalBytes = totalBytes;
		this.freeBytes = freeBytes;
		this.sharedBytes = sharedBytes;
	}

	public String dump() {
		return toString()
				+ String.format(
						"[type: %d, indent: %d, text: %s, path: %s, totalBytes: %d, freeBytes: %d, shardBytes: %d]",
						type, indent, text, path, totalBytes, freeBytes,
						sharedBytes);
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public int getIndent() {
		return indent;
	}

	public String getPath() {
		return path;
	}

	public long getSharedBytes() {
		return sharedBytes;
	}

	public String getText() {
		return text;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public int getType() {
		return type;
	}

} // end of LMIDrive

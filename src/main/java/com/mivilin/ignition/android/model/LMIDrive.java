package com.mivilin.ignition.android.model;

/**
 * Holds one entry of a drive or path list: display text, full path, indent level and byte counts.
 */
public class LMIDrive {

    // holds data for a drive or path entry
    public LMIDrive() {
        // All other fields stay null or zero.
        driveType = 0;
    }

    /**
     * ident is stored as indent; all sizes are in bytes.
     */
    public LMIDrive(int type, int ident, String txt, String fullPath, long total, long free, long share) {
        driveType = type;
        indent = ident;
        text = txt;
        path = fullPath;
        totalBytes = total;
        freeBytes = free;
        sharedBytes = share;
    }

    /**
     * Gives a debug string prefixed by the class name and identity hash from super.toString.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.toString());
        sb.append(String.format("[driveType: %d, indent: %d, text: %s, path: %s, totalBytes: %d, freeBytes: %d, shardBytes: %d]", driveType, indent,
                text, path, totalBytes, freeBytes, sharedBytes));

        return sb.toString();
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
        return driveType;
    }

    public void setText(String text) {
        this.text = text;
    }

    int driveType; // Drive type
    int indent; // How far to indent from the left edge of display
    String text; // String to be displayed in list
    String path; // Full path for file access
    long totalBytes; // Size of drive if relevant
    long freeBytes; // Free bytes available
    long sharedBytes; // Shared bytes

}

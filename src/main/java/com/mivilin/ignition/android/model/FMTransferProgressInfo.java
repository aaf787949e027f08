package com.mivilin.ignition.android.model;

import app.filetransfer.FileManagerMessages;
import app.filetransfer.FileUtils;

/**
 * Progress of one transfer. The Java file manager creates it with its message table and updates
 * it while the transfer runs; the 9-argument constructor gives a fixed snapshot.
 */
public class FMTransferProgressInfo {

	private FileManagerMessages strings;
	private long transferID;
	private long startTime;
	private String location;
	private String processStatus;
	private long totalSize;
	private long totalProcessed;
	private long currentSize;

	private String title;
	private String labelAboveProgress;
	private String labelUnderProgress;
	private int totalPercent;
	private String currentFile;
	private int currentPercent;
	private long currentProcessed;
	private boolean ended;
	private boolean failed;

	/**
	 * The percent values are stored as given, with no range check here.
	 */
	public FMTransferProgressInfo(String title, String labelAboveProgress, String labelUnderProgress, int totalPercent, String currentFile, int currentPercent,
			long currentProcessed, boolean ended, boolean failed) {
		super();

		this.title = title;
		this.labelAboveProgress = labelAboveProgress;
		this.labelUnderProgress = labelUnderProgress;
		this.totalPercent = totalPercent;
		this.currentFile = currentFile;
		this.currentPercent = currentPercent;
		this.currentProcessed = currentProcessed;
		// ended and failed are separate flags that are set independently.
		this.ended = ended;
		this.failed = failed;
	}

	/**
	 * Starts an empty, running transfer; the sizes and texts arrive through the setters.
	 */
	public FMTransferProgressInfo(FileManagerMessages strings, long transferID) {
		this.strings = strings;
		this.transferID = transferID;
		this.startTime = System.currentTimeMillis();
		this.title = "";
		this.location = "";
		this.processStatus = "";
		this.currentFile = "";
	}

	public long getTransferID() {
		return transferID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * A new file with no known size and nothing done yet.
	 */
	public void setCurrentFile(String currentFile) {
		setCurrentFile(currentFile, 0L, 0L);
	}

	public void setCurrentFile(String currentFile, long size, long processed) {
		this.currentFile = currentFile;
		this.currentSize = size;
		this.currentProcessed = processed;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public void addCurrentSize(int bytes) {
		this.currentSize += bytes;
	}

	/**
	 * Bytes done count for the current file and for the whole transfer.
	 */
	public void addProcessed(long bytes) {
		this.currentProcessed += bytes;
		this.totalProcessed += bytes;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	/**
	 * "done of total" in the file manager's size units, or the snapshot's label when no message
	 * table is known.
	 */
	public String getTotalString() {
		if (strings == null) {
			return labelUnderProgress;
		}
		return getTotalPercent() + "% (" + FileUtils.formatSize(strings, totalProcessed) + " / "
				+ FileUtils.formatSize(strings, totalSize) + ")";
	}

	/**
	 * Time left at the average rate since the start, as h:mm:ss; "" before the first byte or once
	 * ended.
	 */
	public String getRemainingTimeString() {
		long elapsed = System.currentTimeMillis() - startTime;
		if (ended || totalProcessed <= 0 || elapsed <= 0 || totalSize <= totalProcessed) {
			return "";
		}
		long remainingSeconds = (totalSize - totalProcessed) * elapsed / totalProcessed / 1000;
		return FileUtils.formatDuration(remainingSeconds);
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public int getCurrentPercent() {
		if (strings != null) {
			return (currentSize > 0) ? (int) Math.min(100, currentProcessed * 100 / currentSize) : 0;
		}
		return currentPercent;
	}

	public long getCurrentProcessed() {
		return currentProcessed;
	}

	public String getLabelAboveProgress() {
		return labelAboveProgress;
	}

	public String getLabelUnderProgress() {
		return labelUnderProgress;
	}

	public String getTitle() {
		return title;
	}

	public int getTotalPercent() {
		if (strings != null) {
			return (totalSize > 0) ? (int) Math.min(100, totalProcessed * 100 / totalSize) : 0;
		}
		return totalPercent;
	}

	public boolean isEnded() {
		return ended;
	}

	public boolean isFailed() {
		return failed;
	}

}

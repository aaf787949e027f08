package com.mivilin.ignition.android.preference;

/**
 * Progress snapshot for one transfer; every field is set only in the constructor and there are no
 * setters.
 */
public class FMTransferProgressInfo {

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

	public String getCurrentFile() {
		return currentFile;
	}

	public int getCurrentPercent() {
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
		return totalPercent;
	}

	public boolean isEnded() {
		return ended;
	}

	public boolean isFailed() {
		return failed;
	}

}

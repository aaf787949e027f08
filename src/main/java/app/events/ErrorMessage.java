package app.events;

import android.os.Handler;

import app.bga.HintLinks;
import app.controller.MainController;

public class ErrorMessage extends DialogMessage {

	private String messageText;
	private String hintLink;

	public ErrorMessage(int messageID) {
		// Both the text and the hint link are looked up by the same message ID.
		this(MainController.getInstance().getRawMessage(messageID), HintLinks.getHintUrl(messageID));
	}

	public ErrorMessage(String messageText) {		
		// No hint link, so ErrorDialog shows no hint button.
		this(messageText, null);
	}

	/**
	 * Use predefined hint link and provided error message.
	 * @param messageText custom error message
	 * @param messageID message ID whose hint link is used
	 */
	public ErrorMessage(String messageText, int messageID) {
		this(messageText, HintLinks.getHintUrl(messageID));
	}

	/**
	 * Explicitly set error message text and hint link.
	 * @param messageText custom error message
	 * @param hintLink custom hint link
	 */
	public ErrorMessage(String messageText, String hintLink) {
		// Priority 90 is the highest here. Every ErrorMessage gets ID 2147483642, so equality and
		// hash use the text instead.
		super(90, 2147483642);
		this.messageText = messageText;
		this.hintLink = hintLink;
	}

	@Override public MessageDialogFragment createFragment(final Handler mHandler) {
		return new ErrorDialog(this, mHandler);
	}

	@Override public boolean isFragmentAllowed() {
		// Always false for error messages.
		return false;
	}

	@Override public boolean equals(Object o) {
		// Equality uses only the text. A null text equals nothing and hashes to 0.
		return o instanceof ErrorMessage && messageText != null && messageText.equals(((ErrorMessage) o).messageText);
	}

	@Override public String getMessageStr() {
		return messageText;
	}


	@Override public int hashCode() {
		return messageText != null ? messageText.hashCode() : 0;
	}

	public String getHintLink() {
		return hintLink;
	}

	public boolean isDefaultMessage() {
		// True only when the text matches localized string 49 in the current language.
		return messageText != null && messageText.equals(MainController.getInstance().getLocalizationHandler().getMessage(49));
	}
}

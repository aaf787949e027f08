/*
 * Describes a prompt shown through a ConfigDialog: display text plus a flat command list in which
 * CTRL_ markers and plain button entries are followed by their arguments, while CMD_ entries stand
 * alone as switches. The static builders put a caption text control, an optional input control and
 * layout switches in front of the caller's buttons. Cancelling reports the prompt's timestamp to
 * the FileManager UI callback, and the timestamp also counts toward equality.
 */
package app.events;

import android.os.Handler;

import java.util.ArrayList;

import app.bga.FileManager;

public class PromptMessage extends DialogMessage {

	private String text;
	private ArrayList<String> commands;
	private long timestamp;

	public PromptMessage(String text, ArrayList<String> commands, long timestamp, int id) {
		super(60, id);
		this.text = text;
		this.commands = commands;
		this.timestamp = timestamp;
	}

	@Override public ConfigDialog createFragment(final Handler handler) {
		return new ConfigDialog(this, handler);
	}

	public static PromptMessage create(String text, ArrayList<String> commands, long timestamp, int id) {
		return new PromptMessage(text, commands, timestamp, id);
	}

	public static PromptMessage createTextPrompt(String text, String caption, ArrayList<String> buttons, long timestamp, int id) {
		final ArrayList<String> t = new ArrayList<String>();
		if (buttons != null) {
			t.addAll(buttons);
		}
		// For buttons [A, a, B, b] the result is CTRL_TEXT, caption, CMD_SWITCH_ORIENTATION,
		// CMD_SWITCH_CENTER_ALIGNMENT, A, a, B, b.
		t.add(0, "CTRL_TEXT");
		t.add(1, caption);
		int insertPosition = 2;
		// The orientation switch is added only for a non-null list of at most four entries; a null
		// list gets none.
		if (buttons != null && buttons.size() <= 4) {
			t.add(2, "CMD_SWITCH_ORIENTATION");
			++insertPosition;
		}
		t.add(insertPosition, "CMD_SWITCH_CENTER_ALIGNMENT");

		return create(text, t, timestamp, id);
	}

	public static PromptMessage createInputPrompt(String text, String caption, String label, String value, ArrayList<String> buttons, long timestamp, int id) {
		final ArrayList<String> t = new ArrayList<String>();
		if (buttons != null) {
			t.addAll(buttons);
		}
		t.add(0, "CTRL_TEXT");
		t.add(1, caption);
		t.add(2, "CTRL_INPUT");
		t.add(3, label);
		t.add(4, value);
		int insertPosition = 5;
		if (buttons != null && buttons.size() <= 4) {
			t.add(5, "CMD_SWITCH_ORIENTATION");
			++insertPosition;
		}
		t.add(insertPosition, "CMD_SWITCH_CENTER_ALIGNMENT");

		return create(text, t, timestamp, id);
	}


	@Override public boolean isFragmentAllowed() {
		// getMessageStr includes the command list, so CTRL_INPUT is found in either the text or
		// the commands; a prompt with a single button and no input is refused.
		return getMessageStr().indexOf("CTRL_INPUT") != -1 || countButtons() > 1; // don't show 1 button prompt only
	}

	@Override public void onCancelled() {
		// tell FM that this request was cancelled
		FileManager.getInstance().getUiCallback().returnFMDialogCancelled(this.getTimestamp());
	}

	@Override public boolean equals(Object o) {
		boolean ret = false;
		if (o != null) {
			if (o instanceof PromptMessage) {
				if (text != null) {
					PromptMessage pmsg = (PromptMessage)o;
					// A prompt with null text is never equal to anything, not even itself.
					ret = text.equals(pmsg.text) && commands != null && commands.equals(pmsg.commands) && timestamp == pmsg.timestamp;
				}
			}
		}
		return ret;
	}

	@Override public String getMessageStr() {
		// Requires a non-null command list.
		return this.text + " " + this.commands.toString();
	}

	@Override public int hashCode() {
		int ret = 0;
		if (text != null) {
			ret = text.hashCode();
		}
		if (commands != null) {
			ret += commands.hashCode();
		}
		// The timestamp is truncated to int before it is added; the sum may wrap on overflow,
		// which is harmless for hashing.
		ret += (int)timestamp;
		return ret;	
	}

	public ArrayList<String> getCommands() {
		return this.commands;
	}

	/**
	 * Traced on [CTRL_TEXT, cap, CMD_SWITCH_ORIENTATION, A, a, B, b]: CTRL_TEXT skips cap, the CMD
	 * entry counts nothing, and A and B each count and skip their argument, giving 2. CTRL_INPUT
	 * skips two entries (label and value), and an explicit CTRL_BUTTON entry also skips two.
	 */
	public int countButtons() {
		int ret = 0;

		// controls and plain button entries are followed by their arguments, which are skipped
		for (int i = 0; i < commands.size(); ++i) {
			String cmd = commands.get(i);
			if (cmd.startsWith("CMD_")) {
				cmd = "";
			} else if (cmd.startsWith("CTRL_")) {
				++i;
			} else {
				cmd = "CTRL_BUTTON";
			}
			if (!cmd.equals("CTRL_TEXT")) {
				if (cmd.equals("CTRL_BUTTON")) {
					++i;
					++ret;
				} else if (cmd.equals("CTRL_INPUT")) {
					++i;
				}
			}
		}
		return ret;
	}

	public String getText() {
		return text;
	}

	public long getTimestamp() {
		return timestamp;
	}
}

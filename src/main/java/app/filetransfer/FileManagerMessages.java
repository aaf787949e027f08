/*
 * Loads a localized message table from a raw resource through MessageProvider and serves lookups
 * that fill positional placeholders $1 to $5, with null arguments replaced by empty text. The
 * constructor loads the language resolved from the app context, and loadMessages can be called
 * again later to switch language.
 */
package app.filetransfer;

import android.content.Context;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;
import com.mivilin.ignitionpro.android.R;

import app.controller.MainController;
import app.messages.LocalizationHelper;
import app.messages.MessageProvider;

public class FileManagerMessages {
	private static TagLogger LOG = FileLogger.createTagLogger("FMMessageLoader");
	private MessageProvider messages;
	/**
	 * Loads the messages in the default language
	 */
	protected FileManagerMessages() {
    	// If no context is available yet, messages stays null, and each getString call logs the
    	// resulting exception and returns an empty string.
    	loadMessages(null);
	}

	// Looks up a message by its id, or returns an empty string if it can't be loaded
	public String getString(int id) {
        String result = "";

		try {
			result = messages.getString(id);
		} catch (Exception e) {
			LOG.error(e.toString(), FileLogger.VERBOSE + FileLogger.ZONE_W);
		}
		return result;
	}

	public String getString1(int id, String p1) {
        // String.replace is literal, so "Copy $1" with p1 "a.txt" gives "Copy a.txt".
        return getString(id).replace("$1", (p1 != null)?p1:"");
	}

	public String getString2(int id, String p1, String p2) {
        // Replacements run in order, so a p1 that itself contains "$2" also gets that text
        // replaced by p2.
        return getString(id).replace("$1", (p1 != null)?p1:"").replace("$2", (p2 != null)?p2:"");
	}

	public String getString3(int id, String p1, String p2, String p3) {
        return getString(id).replace("$1", (p1 != null)?p1:"").replace("$2", (p2 != null)?p2:"").replace("$3", (p3 != null)?p3:"");
	}

	public String getString4(int id, String p1, String p2, String p3, String p4) {
        return getString(id).replace("$1", (p1 != null)?p1:"").replace("$2", (p2 != null)?p2:"").replace("$3", (p3 != null)?p3:"").replace("$4", (p4 != null)?p4:"");
	}

	public String getString5(int id, String p1, String p2, String p3, String p4, String p5) {
        return getString(id).replace("$1", (p1 != null)?p1:"").replace("$2", (p2 != null)?p2:"").replace("$3", (p3 != null)?p3:"").replace("$4", (p4 != null)?p4:"").replace("$5", (p5 != null)?p5:"");
	}

	// Loads the messages for the given language, or for the default one if null
	public void loadMessages (final String language) {
        Context cx = MainController.getInstance().getContext();
		// Returning early keeps any previously loaded messages.
		if (cx == null)
			return;

        String defLang = language != null ? language : LocalizationHelper.resolveLanguage(cx);

		messages = new MessageProvider(defLang, "", "", cx.getResources(), R.raw.fmmessages);
	}
}

/*
 * Builds question dialogs for file-manager operations, pairing localized button labels with
 * numeric answer codes and passing them to the callback with this object's handle. Answers can be
 * stored per askId, so that some question types return a stored answer instead of showing a dialog
 * again. With no callback, each entry point returns a fallback value and shows nothing. question
 * and questionByKey read and fill the answer map, while putAnswer and clearAnswers change it
 * directly.
 */
package app.filetransfer;

import com.mivilin.ignition.android.nativeif.FMUserInterfaceCB;
import com.mivilin.ignition.android.util.FileLogger;

import app.controller.MainController;

import java.util.ArrayList;
import java.util.HashMap;

public class FMDialogCallback {

    private final static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FMDialogCB");

    FileManagerMessages strings;
    /**
     * Stored answer per askId. A missing key is reported by getAnswer as Integer.MAX_VALUE.
     */
    HashMap<Integer, Integer> answers = new HashMap<Integer, Integer>();
    FMUserInterfaceCB callback;
    /**
     * Passed unchanged to every callback call made from this object.
     */
    long handle;

    protected FMDialogCallback(FMUserInterfaceCB callback, FileManagerMessages strings, long handle) {
        this.callback = callback;
        this.strings = strings;
        this.handle = handle;
    }

    // buttons are added as pairs of label text and answer code
    private void addButtons(int options, ArrayList<String> buttons) {
        // Cases that end in break get a final button answering -1 after the switch, and cases that
        // end in return (-11, -8, -5) do not. For example, -2 gives [label 104, "1", label 117,
        // "0", label 212, "-1"]. An unknown type logs an error and leaves the list empty.
        switch (options) {
            case -12:
                buttons.add(strings.getString(81));
                buttons.add(Integer.toString(6));
                break;
            case -11:
                buttons.add(strings.getString(178));
                buttons.add(Integer.toString(11));
                buttons.add(strings.getString(39));
                buttons.add(Integer.toString(12));
                return;
            case -10:
            case -6:
                buttons.add(strings.getString(81));
                buttons.add(Integer.toString(6));
                buttons.add(strings.getString(221));
                buttons.add(Integer.toString(7));
                buttons.add(strings.getString(291));
                buttons.add(Integer.toString(4));
                buttons.add(strings.getString(137));
                buttons.add(Integer.toString(5));
                break;
            case -9:
                buttons.add(strings.getString(81));
                buttons.add(Integer.toString(6));
                buttons.add(strings.getString(221));
                buttons.add(Integer.toString(7));
                buttons.add(strings.getString(223));
                buttons.add(Integer.toString(8));
                buttons.add(strings.getString(96));
                buttons.add(Integer.toString(9));
                break;
            case -8:
                buttons.add(strings.getString(80));
                buttons.add(Integer.toString(1));
                return;
            case -7:
                buttons.add(strings.getString(298));
                buttons.add(Integer.toString(10));
                buttons.add(strings.getString(223));
                buttons.add(Integer.toString(8));
                buttons.add(strings.getString(96));
                buttons.add(Integer.toString(9));
                break;
            case -5:
                buttons.add(strings.getString(104));
                buttons.add(Integer.toString(1));
                buttons.add(strings.getString(117));
                buttons.add(Integer.toString(0));
                return;
            case -4:
                buttons.add(strings.getString(80));
                buttons.add(Integer.toString(1));
                break;
            case -3:
                buttons.add(strings.getString(104));
                buttons.add(Integer.toString(1));
                buttons.add(strings.getString(26));
                buttons.add(Integer.toString(3));
                buttons.add(strings.getString(117));
                buttons.add(Integer.toString(0));
                buttons.add(strings.getString(136));
                buttons.add(Integer.toString(2));
                break;
            case -2:
                buttons.add(strings.getString(104));
                buttons.add(Integer.toString(1));
                buttons.add(strings.getString(117));
                buttons.add(Integer.toString(0));
                break;
            case -1:
                buttons.add(strings.getString(298));
                buttons.add(Integer.toString(10));
                break;
            case 0:
                buttons.add(strings.getString(223));
                buttons.add(Integer.toString(8));
                buttons.add(strings.getString(96));
                buttons.add(Integer.toString(9));
                break;
            case 1:
                buttons.add(strings.getString(199));
                buttons.add(Integer.toString(13));
                buttons.add(strings.getString(181));
                buttons.add(Integer.toString(14));
                break;
            default:
                LOG.error("Unsupported question type: " + options, FileLogger.VERBOSE);
                return;
        }
        // the remaining button sets end with a button answering -1
        buttons.add(strings.getString(212));
        buttons.add(Integer.toString(-1));
    }

    /**
     * Replaces any earlier answer for the askId. question() returns it without a dialog only for
     * the cacheable types.
     */
    public void putAnswer(int askId, int answer) {
        answers.put(askId, answer);
    }

    public void cancel() {
        if (callback == null) {
            return;
        }
        // Without a callback, cancelling is silently a no-op.
        callback.returnFMDialogCancelled(handle);
    }

    public String getString(String title, String prompt, String defaultValue) {
        if (callback == null) {
            return defaultValue;
        }
        // Offers two buttons, label 80 answering 1 and label 212 answering -1, and returns
        // whatever string the callback produces.
        ArrayList<String> options = new ArrayList<String>();
        options.add(strings.getString(80));
        options.add(Integer.toString(1));
        options.add(strings.getString(212));
        options.add(Integer.toString(-1));
        return callback.startGetStringThroughFMDialog(title, prompt, options, defaultValue, handle, -1);
    }

    public int getAnswer(int askId) {
        if (answers.containsKey(askId)) {
            return answers.get(askId);
        } else {
            // Integer.MAX_VALUE is the "no answer" marker that question() checks for.
            return Integer.MAX_VALUE;
        }
    }

    public int questionByKey(int titleKey, int messageKey, int questionType, int askId) {
        // Both keys are looked up in the message table, and the call then behaves exactly like
        // question().
        return question(strings.getString(titleKey), strings.getString(messageKey), questionType, askId);
    }

    public int question(String messageTitle, String messageText, int options, int askId) {
        if (callback == null) {
            // -1 is also the code the trailing button of most button sets answers with.
            return -1;
        }
        // Only types -3, -6, -7 and 0 check the stored answers. For example, if a -3 question with
        // askId 5 is answered 3, a later -3 question with askId 5 returns 1 at once.
        boolean cacheable = options == -3 ||
                options == -6 ||
                options == -7 ||
                options == 0;
        if (cacheable) {
            int answer = getAnswer(askId);
            if (answer != Integer.MAX_VALUE) {
                return answer;
            }
        }
        // Collapsing CRLF to LF first means existing CRLF pairs don't turn into CR CR LF when
        // every LF is then widened to CRLF.
        String caption = messageText.replace("\r\n", "\n").replace("\n", "\r\n");
        ArrayList<String> buttons = new ArrayList<String>();
        addButtons(options, buttons);
        MainController.dispatchMessage("FMDialogCB.question()");
        int answer = callback.startDisplayFMDialog(messageTitle, caption, buttons, handle, -1);
        // "apply to all" style answers remember the matching single answer for this askId
        if (answer == 3) {
            answers.put(askId, 1);
        } else if (answer == 2) {
            answers.put(askId, 0);
        } else if (answer == 7) {
            answers.put(askId, 6);
        } else if (answer == 5) {
            answers.put(askId, 4);
        } else if (answer == 9) {
            answers.put(askId, 8);
        } else {
            return answer;
        }
        // Both branches return the raw answer, so this call still yields 3, 2, 7, 5 or 9. Only
        // later cacheable calls get the stored value.
        return answer;
    }

    public void clearAnswers() {
        // After clearing, every cacheable question shows its dialog again.
        answers.clear();
    }
}

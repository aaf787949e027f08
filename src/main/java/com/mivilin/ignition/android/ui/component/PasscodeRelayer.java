/*
 * Acts as the single keyboard target for a passcode made of several PasscodeLetter cells.
 * onTextChanged spreads each added character into the cell at index and clears cells on deletions,
 * moving index forward or back around the ring of cells. The field is kept padded with two
 * placeholder spaces so Backspace always has something to delete. bindLetters supplies the cells,
 * the RelayCallback that receives the finished passcode or a reset, and a submit button enabled
 * only when every cell is filled; before that, typing reaches no cell. lastText and index are
 * saved and restored with the view state.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

import input2.RelayCallback;
import input2.SoftInputEditText;

public class PasscodeRelayer extends SoftInputEditText {
    /**
     * Text of the field after the previous change, compared against the new text to find where the
     * edit really starts.
     */
    String lastText = "";
    /**
     * Position of the current cell in letters, always wrapped modulo the cell count.
     */
    int index = 0;
    /**
     * True while the code itself rewrites the field, so the filter lets the write through and
     * onTextChanged does not spread it into cells.
     */
    private boolean ignoreChanges = true;
    ArrayList<PasscodeLetter> letters = null;
    private Button submitButton = null;
    private RelayCallback listener = null;

    public PasscodeRelayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    private void configure() {
        // configure runs from the constructor, bindLetters and state restore, and each run turns
        // change tracking back on.
        ignoreChanges = false;

        // Rejects the whole inserted chunk if any character is not a letter or digit, e.g. "a-1"
        // inserts nothing; returning null keeps the input as typed. The check is skipped while
        // ignoreChanges is set so the two padding spaces can be written.
        setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence arg0, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
                if (!ignoreChanges) {
                    for (int i = arg1; i < arg2; i++) {
                        if (!Character.isLetterOrDigit(arg0.charAt(i))) {
                            return "";
                        }
                    }
                }

                return null;
            }
        } });

        // Null before bindLetters, so this is skipped; the click handler only passes on a complete
        // passcode.
        if (submitButton != null) {
            submitButton.setEnabled(getPasscode() != null);
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String passcode = getPasscode();
                    if (passcode != null) {
                        listener.onText(passcode);
                    }
                }
            });
        }

        setPasscodeLetter(index);
        setInputType(128);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Counts how many characters from start, up to the shorter of the removed and inserted
     * lengths, match between lastText and the new text. A keyboard replacing "ab" with "abc"
     * reports 2 removed and 3 added; the shared prefix of 2 leaves 0 deletions and 1 addition.
     */
    private int commonPrefixLength(CharSequence string, int start, int count, int after) {
        int ret = 0;
        for (int i = start, e = start + Math.min(count, after); i < e; i++, ret++) {
            if (lastText.charAt(i) != string.charAt(i)) {
                break;
            }
        }
        return ret;
    }

    /**
     * Concatenates the cell texts in order and returns null as soon as any cell is empty, so null
     * means incomplete; an empty cell list gives "".
     */
    public String getPasscode() {
        String ret = "";

        for (AppCompatEditText tv : letters) {
            if (tv.getText().length() > 0) {
                ret += tv.getText();
            } else {
                ret = null;
                break;
            }
        }

        return ret;
    }

    /**
     * Cells are stored before configure runs again so the button state and highlight apply to
     * them.
     */
    public void bindLetters(ArrayList<PasscodeLetter> letters, RelayCallback listener, Button btnSubmit) {
        this.submitButton = btnSubmit;
        this.listener = listener;
        this.letters = letters;
        configure();
    }

    public void showKeyboard() {
        // Focus, click and the keyboard request are posted to run 200 ms later, after the current
        // event has been handled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFocus();
                performClick();
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(PasscodeRelayer.this, 0);
            }
        }, 200);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter, Tab and Back are consumed on key down and acted on in onKeyUp, so the base edit
        // text never sees them.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_TAB) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter sends a complete passcode to the listener; otherwise it moves to the next cell,
        // wrapping from last to first (with 4 cells, index 3 goes to 0).
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            String passcode = getPasscode();

            if (passcode != null) {
                listener.onText(passcode);
            } else {
                index = (index + 1) % letters.size();
                setPasscodeLetter(index);
            }

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_TAB) {
            index = (index + 1) % letters.size();
            setPasscodeLetter(index);
            return true;
        }

        // Back is reported to the listener as a reset.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            listener.onReset();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Set so the text restored by super is not spread into the cells as typing.
        ignoreChanges = true;

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Keys must match those written in onSaveInstanceState.
            this.lastText = bundle.getString("Result");
            this.index = bundle.getInt("Index");

            state = bundle.getParcelable("instanceState");
        }

        super.onRestoreInstanceState(state);

        configure();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();

        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putString("Result", lastText);
        state.putInt("Index", index);

        return state;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // prevent the "all selected" behavior.
        int length = getText().length();

        // Any selection other than a caret at the end is collapsed to the end, so typing always
        // appends and Backspace always removes the last character.
        if (selStart != selEnd || selEnd != length) {
            setSelection(length);
        }
    }

    @Override
    public void onTextChanged(CharSequence string, int start, int count, int after) {
        // work on changes only
        if (!ignoreChanges && letters != null) {
            // Example: typing "7" after the two padding spaces gives start 2, count 0, after 1 and
            // prefix 0, so one character goes into the current cell and index advances.
            int prefix = commonPrefixLength(string, start, count, after);
            int delLength = count - prefix;
            int addLength = after - prefix;
            if (delLength != 0 || addLength != 0) {
                // first clear deleted characters and then set the new ones
                for (int i = 0; i < delLength; i++) {
                    // Backspace on an empty current cell steps back first, wrapping from the first
                    // cell to the last, so it clears the previous filled cell.
                    if (letters.get(index).getText().length() == 0) {
                        index = (index - 1 + letters.size()) % letters.size();
                    }
                    letters.get(index).setText("");
                    setPasscodeLetter(index);
                }
                for (int i = 0; i < addLength; i++) {
                    // setting the characters each in the corresponding letter
                    // field
                    letters.get(index).setText(string.subSequence(prefix + start + i, prefix + start + i + 1));
                    index = (index + 1) % letters.size();
                    setPasscodeLetter(index);
                }
                if (submitButton != null) {
                    submitButton.setEnabled(getPasscode() != null);
                }
            }
        }

        // Tracking is turned back on after every change, ignored ones included, and lastText is
        // updated so the next prefix comparison starts from what is now shown.
        ignoreChanges = false;
        lastText = string.toString();
        String newStr = "  ";
        // The refill re-enters onTextChanged with tracking off, which skips the cells and then
        // records the two spaces as lastText; at length two the refill does not repeat.
        if (string.length() < 2) {
            // the input does not accept spaces; keeping two placeholder
            // characters in the field lets further Backspace hits be seen
            ignoreChanges = true;
            setText(newStr);
            setSelection(newStr.length());
        }
    }

    /**
     * Only highlights the cell at letterId; unlike the overload taking a cell, it leaves index
     * unchanged.
     */
    public void setPasscodeLetter(int letterId) {
        if (letters == null) {
            return;
        }
        // setting the focused background to the selected editText
        for (int i = 0; i < letters.size(); i++) {
            PasscodeLetter letter = letters.get(i);
            if (i == letterId) {
                letter.setFocusedBackground(true);
            } else {
                letter.setFocusedBackground(false);
            }
        }
    }

    /**
     * Finds the cell by identity and makes it current; a cell not in the list leaves index
     * unchanged and every listed cell unhighlighted.
     */
    public void setPasscodeLetter(PasscodeLetter letter) {
        if (letters == null) {
            return;
        }

        // setting the focused background to the selected editText
        for (int i = 0; i < letters.size(); i++) {
            if (letters.get(i) == letter) {
                this.index = i;
                letter.setFocusedBackground(true);
            } else {
                letters.get(i).setFocusedBackground(false);
            }
        }
    }
}

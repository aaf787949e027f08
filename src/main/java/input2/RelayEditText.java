package input2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import app.crash.CrashReporter;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Edit text class that does not show text to user after it was entered into edit text box.
 *
 */
public abstract class RelayEditText extends SoftInputEditText implements View.OnFocusChangeListener
{
    /**
     * Logger instance.
     */
    protected static FileLogger.TagLogger log = FileLogger.createTagLogger("Relayer");

    /**
     * Pre-defined key for emulating backspace action.
     * This instance is used when backspace key is pressed and needed to be handled.
     *
     */
    protected static final KeyEvent deleteKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);

    /**
     * The input history.
     *
     */
    protected CharSequence cachedText;


    /**
     * Flag to process just one single reset per action. Set by reset() method.
     *
     */
    protected boolean resetPending = true;

    /**
     * Constructor.
     *
     * @param context A context.
     * @param attributeSet The attributes.
     */
    public RelayEditText(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // configure() is private, so this runs RelayEditText's own version. The parent's private
        // configure() has already run inside super().
        configure();
    }

    /**
     * Configures the EditText.
     */
    private void configure()
    {
        try
        {
            setOnFocusChangeListener(this);

            resetContent();
            resetPending = true;
            // After this the editor holds four spaces: resetContent's three plus this one. Every
            // focus request rebuilds this baseline.
            append(" ");

            // This is the diff baseline. It must equal the editor text exactly because
            // onTextChanged indexes both with the same positions.
            cachedText = getText().toString();
        }
        catch(final Exception e)
        {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Calculates common prefix of text in the editor and given text.
     *
     * @param newText The new text.
     * @param start The start index.
     * @param before The number of characters before.
     * @param count The number characters.
     * @return The count of prefix characters.
     *
     */
    private int commonPrefixLength(final CharSequence newText, final int start, final int before, final int count)
    {
        int result = 0;
        // Only the overlapping range of replaced and inserted text can share a prefix. Example:
        // cached "   ab", new "   ac", start 3, before 2, count 2 gives 1 ('a' matches, 'b'≠'c').
        final int delta = Math.min(before, count);

        for(int i = start; i < start+delta; i++)
        {
            // This stays in range only while cachedText equals the text before this change, which
            // has length at least start+before.
            if(this.cachedText.charAt(i) != newText.charAt(i))
            {
                break;
            }
            ++result;
        }

        return result;
    }

    /**
     * Creates the copy of given key.
     *
     * @param keyToCopy The key to be copied.
     * @return A copy of parameter's key.
     *
     */
    private static KeyEvent copyKeyEvent(final KeyEvent keyToCopy)
    {
        // Meta state is passed as 0, so the copy carries no modifier state.
        final KeyEvent result =
                new KeyEvent(keyToCopy.getDownTime(), keyToCopy.getEventTime(), keyToCopy.getAction(),
                        keyToCopy.getKeyCode(), keyToCopy.getRepeatCount(), 0, keyToCopy.getDeviceId(),
                        keyToCopy.getScanCode(), keyToCopy.getFlags());

            try
            {
                // Both methods are looked up by reflection. Any failure is absorbed below and
                // leaves the copy's default source.
                result.getClass().getMethod("setSource", new Class[] {Integer.TYPE}).
                invoke(result, keyToCopy.getClass().getMethod("getSource").invoke(keyToCopy));
            }
            catch(final Exception e)
            {
                // The source is left as is if it cannot be copied
            }

            return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#dispatchKeyEventPreIme(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event)
    {
        try
        {
            // Every key that arrives while input is inactive first triggers a focus reset.
            if(!isInputActive())
            {
                onFocusReset();
            }

            // Catches the back key and passes it to underlying object.
            if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
            {
                // Back goes to the subclass before the input method can use it. The subclass's
                // return value decides whether dispatch stops here.
                return interceptBackKey(event);
            }

            return super.dispatchKeyEventPreIme(event);
        }
        catch(final Exception e)
        {
            CrashReporter.reportCrash(e);
        }

        // This is reached only after an exception. False lets normal dispatch continue.
        return false;
    }

    /**
     * Checks the state of the input.
     *
     * @return True if input is in active state. False otherwise.
     *
     */
    protected abstract boolean isInputActive();

    /**
     * This methods checks if the relay mode is turn on.
     *
     * @return
     * <ul>
     * <li><strong>True</strong> Ralay is turned on.</li>
     * <li><strong>False</strong> Relay is turned off.</li>
     * </ul>
     *
     */
    protected abstract boolean isRelayEnabled();

    /**
     * This methods checks if the forwarding mode is pass characters to application.
     *
     * @return
     * <ul>
     * <li><strong>True</strong> Characters should be passed to the application.</li>
     * <li><strong>False</strong> Characters should not be passed to the application.</li>
     * </ul>
     *
     */
    protected abstract boolean isForwardingEnabled();

    /**
     * Forwards the key to target.
     *
     * @param keyCode The key code.
     * @param event The key event.
     * @return
     * <ul>
     * <li><strong>True</strong> The key was forwarded to the application.</li>
     * <li><strong>False</strong> The key was not forwarded to the application.</li>
     * </ul>
     *
     */
    protected abstract boolean forwardKey(int keyCode, KeyEvent event);

    /**
     * Forwards the text to target.
     *
     * @param text The text.
     * @param pos The position.
     *
     */
    protected abstract void forwardText(CharSequence text, int pos);

    /**
     * This method is used to pass some key events back to application.
     *
     * @param keyCode The key code.
     * @param event The key event.
     * @return
     * <ul>
     * <li><strong>True</strong> Key handled.</li>
     * <li><strong>False</strong> Key not handled.</li>
     * </ul>
     *
     */
    protected abstract boolean interceptKeyDown(int keyCode, KeyEvent event);

    /**
     * This method is used to pass the back key event back to application.
     *
     * @param event The key event.
     * @return
     * <ul>
     * <li><strong>True</strong> Key handled.</li>
     * <li><strong>False</strong> Key not handled.</li>
     * </ul>
     *
     */
    protected abstract boolean interceptBackKey(KeyEvent event);

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View,
     * boolean)
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus)
    {
        try
        {
            if(!isRelayEnabled())
            {
                return;
            }

            // Gaining focus while input is inactive is ignored. Losing focus, or gaining it while
            // active, resets.
            if(!isInputActive() && hasFocus)
            {
                return;
            }

            onFocusReset();
        }
        catch(final Exception e)
        {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Reseting the focus state.
     *
     */
    protected abstract void onFocusReset();

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        try
        {
            // By default we process all input keys
            boolean processKey = true;

            if(interceptKeyDown(keyCode, event))
            {
                return true; // Handled
            }

            // We will post this event to base method
            final KeyEvent processedEvent = copyKeyEvent(event);

            // Executing base method
            processKey &= super.onKeyDown(keyCode, processedEvent);

            // Additional actions for exceptional keys
            if(processKey || processedEvent.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                return true; // Handled
            }
        }
        catch(final Exception e)
        {
            CrashReporter.reportCrash(e);
        }

        return false; // Not handled
    }

    /**
     * This method is used to pass some key events back to application.
     *
     * @param keyCode The key code.
     * @param event The key event.
     * @return
     * <ul>
     * <li><strong>True</strong> Key handled.</li>
     * <li><strong>False</strong> Key not handled.</li>
     * </ul>
     *
     */
    protected abstract boolean interceptKeyUp(int keyCode, KeyEvent event);

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        try
        {
            if(interceptKeyUp(keyCode, event))
            {
                return true; // Handled
            }

            if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                // Enter goes to the target as newline text, not as a key. The parent never sees
                // Enter's key-up.
                forwardText("\n", 0);
                // After Enter the editor goes back to the three-space baseline.
                resetContent();
                return true; // Handled
            }
            else
            {
                return super.onKeyUp(keyCode, copyKeyEvent(event));
            }
        }
        catch(final Exception e)
        {
            CrashReporter.reportCrash(e);
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.TextView#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    public void onRestoreInstanceState(final Parcelable state)
    {
        // A state that is not a Bundle is ignored completely, and the parent restore is skipped
        // too.
        if(state instanceof Bundle)
        {
            final Bundle bundle = (Bundle) state;
            cachedText = bundle.getString("qxab");
            // This keeps the text restored by the parent from being relayed as new typing.
            resetPending = true;
            super.onRestoreInstanceState(bundle.getParcelable("qxaa"));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onSaveInstanceState()
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        final Bundle bundle = new Bundle();

        bundle.putParcelable("qxaa", super.onSaveInstanceState());
        // cachedText must be non-null here, or saving throws.
        bundle.putString("qxab", cachedText.toString());

        return bundle;
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    protected void onTextChanged(final CharSequence inputText, final int start, final int before, final int count)
    {
        // Nothing to process
        if(null == inputText)
        {
            return;
        }

        // Normal processing
        try
        {
            // Changes caused by resets, configuration or restore are not forwarded; they only
            // update cachedText below.
            if(isRelayEnabled() && !resetPending)
            {
                final int common = commonPrefixLength(inputText, start, before, count);
                final int deletions = before-common;
                final int insertions = count-common;

                if(isForwardingEnabled())
                {
                    // Deletions
                    if(0 != deletions || 0 != insertions)
                    {
                        // Deletions are sent before insertions, mirroring a replace. In the
                        // example above: one delete, then "c".
                        for(int i = 0; i < deletions; i++)
                        {
                            forwardKey(deleteKeyEvent.getKeyCode(), deleteKeyEvent);
                        }

                        // Insertions
                        final int last = start+count;
                        // Characters are sent one at a time, starting after the shared prefix.
                        for(int i = start+common; i < last; i++)
                        {
                            forwardText(""+inputText.charAt(i), 0);
                        }
                    }
                }

                // Reseting when the text is empty or a space was entered
                final int lastPos = start + count - 1;
                // lastPos is the last inserted char, or for a pure deletion the char before the
                // cut. Example: backspace on "   a" gives start 3, count 0, lastPos 2, a space, so
                // it resets.
                final boolean resetSequence = lastPos >= 0 && inputText.length() > lastPos && inputText.charAt(lastPos) == ' '; // Spacebar pressed
                if(inputText.length() == 0 || lastPos < 0 || resetSequence)
                {
                    // The reset is posted to the view's handler
                    getHandler().post(new Runnable()
                    {
                        /* (non-Javadoc)
                         * @see java.lang.Runnable#run()
                         */
                        @Override
                        public void run()
                        {
                            resetContent();
                        }
                    });
                }
            }

            // These always run, even when nothing was relayed, so the next diff compares against
            // the current text.
            resetPending = false;
            cachedText = inputText.toString();
            super.onTextChanged(inputText, start, before, count);

        }
        catch(final Exception e)
        {
            log.error("onTextChanged() error: " + e.toString(), FileLogger.ZONE_X);
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * Resets the content of the editor to three spaces and moves the cursor to its end.
     */
    public void resetContent()
    {
        log.debug("Reseting the content and cursor.", FileLogger.ZONE_S);
        final Editable editor = getText();

        // Key events are then always inserted at the same position in the text.
        if(3 != editor.length() || !editor.toString().equals("   "))
        {
            resetPending = true;
            editor.replace(0, editor.length(), "   ", 0, 3); // Reseting the editor content
        }

        // With the cursor at index 3, typing appends after the spaces and backspace removes a
        // space, which triggers a reset.
        Selection.setSelection(editor, editor.length()); // Reseting the cursor
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#requestFocus(int, android.graphics.Rect)
     */
    @Override
    public boolean requestFocus(final int direction, final Rect previouslyFocusedRect)
    {
        // Every focus request re-registers the listener and rebuilds the four-space baseline.
        configure();
        return super.requestFocus(direction, previouslyFocusedRect);
    }
}

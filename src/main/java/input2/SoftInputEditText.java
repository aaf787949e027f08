package input2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import app.controller.MainController;
import app.crash.CrashReporter;

/**
 * This is an EditText that shows the soft keyboard on touch.
 * Also applies the no-suggestion flag to its input type.
 *
 */
public class SoftInputEditText extends AppCompatEditText
{
    /**
     * Constructor.
     *
     * @param context A context.
     * @param attrs The attributes.
     *
     */
    public SoftInputEditText(final Context context, final AttributeSet attrs)
    {
        // The parent constructor applies the XML attributes first, so the input type change below
        // is not overwritten by them.
        super(context, attrs);

        configure();
    }

    /**
     * Clears the input type bits 0x190b1 (among them the auto-complete and auto-correct flags)
     * and sets the "no suggestions" flag.
     *
     */
    private static void setNoSuggestions(final EditText editText)
    {
        final int savedInputType = editText.getInputType();
        // Since & binds tighter than |, this is (type & ~0x190b1) | NO_SUGGESTIONS. Bits outside
        // the mask are kept.
        editText.setInputType(savedInputType&~0x190b1|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Ensures this component is configured properly.
     *
     */
    private void configure()
    {
        try
        {
            // Set "no suggestions" flag.
            setNoSuggestions(this);
        }
        catch(final Exception e)
        {
            // The failure is only reported, so construction still completes and the view keeps
            // whatever input type it had.
            CrashReporter.reportCrash(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onCreateInputConnection(android.view.inputmethod.EditorInfo)
     */
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs)
    {
        try
        {
            final InputConnection inpConn = super.onCreateInputConnection(outAttrs);

            // If the parent supplies a connection it is always preferred. The key-only connection
            // is used only when the parent returns null.
            if(null != inpConn)
            {
                return inpConn;
            }

            return new KeyInputConnection(this);
        }
        catch(final Exception e)
        {
            CrashReporter.reportCrash(e);
            // Returning null leaves the view without any input method connection.
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Shows the soft keyboard on every touch.
        final InputMethodManager imManager = (InputMethodManager) MainController.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested before the parent handles the touch, and on every touch, not
        // only the one that gives focus. Flags 0 means no special show flags.
        imManager.showSoftInput(this, 0);

        return super.onTouchEvent(event);
    }

    /**
     * This class implements a connection with the editor for the enter key.
     *
     */
    class KeyInputConnection extends BaseInputConnection
    {
        private SoftInputEditText view;
        // down event
        private KeyEvent downEvent;
        // up event
        private KeyEvent upEvent;

        /**
         * Creates a connection.
         *
         * @param textView The text view to create the connection with.
         *
         */
        KeyInputConnection(final SoftInputEditText textView)
        {
            // Passing true makes it a full editor, so edits go to the Editable returned by
            // getEditable().
            super(textView, true);
            this.downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
            this.upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
            this.view = textView;
        }

        /* (non-Javadoc)
         * @see android.view.inputmethod.BaseInputConnection#getEditable()
         */
        @Override
        public Editable getEditable()
        {
            return this.view.getEditableText();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.view.inputmethod.BaseInputConnection#performEditorAction(int)
         */
        @Override
        public boolean performEditorAction(final int enterKeyId)
        {
            // Any editor action, whatever its id, becomes a synthetic Enter press delivered
            // straight to this view's key handlers. It always reports success.
            this.view.onKeyDown(this.downEvent.getKeyCode(), this.downEvent);
            this.view.onKeyUp(this.upEvent.getKeyCode(), this.upEvent);
            return true;
        }
    }
}

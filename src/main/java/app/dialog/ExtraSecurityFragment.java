/*
 * Collects an eight-character security code typed as four characters, a dash and four more, and
 * hands it to the pending secure task whose id arrives in the arguments. onTextChanged rewrites
 * the field into that shape, and afterTextChanged enables OK only when exactly eight characters
 * remain once spaces and dashes are removed. The OK button, the editor action and Enter/D-pad
 * centre all go through submitCode, which stores the text and calls closeFragment. Back and
 * onDestroy go through cancelLogin, which restores the last valid profile and broadcasts it. The
 * cancelled and submitted flags keep cancellation from running after a submit or a second time.
 */
package app.dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivilin.ignition.android.ui.component.EditTextSecurityCode;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;
import app.tasks.BaseAsyncTask;
import app.tasks.SecureAsyncTask;

public class ExtraSecurityFragment extends CustomFragment implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener

{
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentExtraSecurity");

    /**
     * cancelLogin sets both flags. submit sets submitted, which turns cancelLogin into a no-op and
     * lets closeFragment enqueue the code.
     */
    boolean cancelled, submitted;
    /**
     * Captured once in onCreate from isInitialized(). When it is false, onResume requests a
     * restart before it touches any view.
     */
    private boolean securityRequired;

    String parentTag;
    long referenceId;
    String securityType;

    String message = "";
    Button okButton = null;
    EditTextSecurityCode codeField = null;
    private TextView messageView = null;

    String enteredCode = "";

    private void submit(boolean b)
    {
        submitted = b;
        closeFragment();
    }

    /**
     * The enabled state of OK is the length check, so every submit path only passes codes that
     * reduce to exactly 8 characters.
     */
    private void submitCode()
    {
        if( okButton.isEnabled() )
        {
            enteredCode = codeField.getText().toString();
            submit(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

		securityRequired = MainController.getInstance().isInitialized();

        Bundle arguments = getArguments();
        if( arguments != null)
        {
            message = arguments.getString("extraSecurityMessage");
            parentTag = arguments.getString("parentFragmentTag");
            referenceId = arguments.getLong("referenceID");
			securityType = arguments.getString("extra_security_type");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_extra_security,container, false );

        messageView = (TextView) rootView.findViewById(R.id.txt_extra_security_dialog_message);

        codeField = (EditTextSecurityCode) rootView.findViewById( R.id.txt_extra_security_code );

        if( codeField != null )
        {
            codeField.addTextChangedListener(this);
            codeField.setOnKeyListener( this );
            codeField.setOnEditorActionListener(this);
            codeField.resetText();

            afterTextChanged( codeField.getText() );

			// Keeps a tap from placing the cursor past the first padding space. Example: text "12
			// -" with a tap at index 4 gives limit 2, and the cursor moves to 2. With no space,
			// limit equals the selection end and nothing moves.
			codeField.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					androidx.appcompat.widget.AppCompatEditText et = codeField;
					if( et != null && v != null )
					{
						int selectionStart;

						selectionStart = ( (EditText) v ).getSelectionEnd();

						String t = et.getText().toString();

						if( t != null )
						{
							// keep the cursor before the first padding space
							int i, limit = selectionStart;
							char c;
							for( i = 0; i < t.length(); i++ )
							{
								c = t.charAt( i );
								if( c == ' ' )
								{
									limit = i;
									break;
								}
							}

							if( limit < ( (EditText) v ).getSelectionStart() )
							{
								codeField.setSelection( limit );
							}
						}
					}
				}
			} );
        }

        okButton = rootView.findViewById( R.id.btnOkExtraSecurityDialog);

        if( okButton != null )
        {
            MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 51);
            okButton.setOnKeyListener(this);
            okButton.setOnEditorActionListener(this);
            okButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    submitCode();
                }
            });
            // Starts disabled and is re-enabled by afterTextChanged once the code is complete.
            okButton.setEnabled(false);
        }

        return rootView;
    }

    @Override
	public void onDestroy() {
		// Leaving without submitting counts as a cancel. After a submit, the flags make this call
		// do nothing.
		cancelLogin();
		super.onDestroy();
	}

    @Override
    public void afterTextChanged(Editable s) {

        try
		{

			if( okButton != null )
			{
				// Example: "1234-5678" becomes "12345678", length 8, so OK is enabled. "12  -"
				// becomes "12", so OK stays disabled.
				String str = codeField.getText().toString().replace( " ", "" ).replace( "-", "" );

				okButton.setEnabled( str.length() == 8 );
			}
		}
		catch( Exception e )
		{
			CrashReporter.reportCrash( e );
		}

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public String getTitle()
    {
        return getString(R.string.main_nav_login);
    }

    @Override
	public void onResume() {
		super.onResume();
        if (!securityRequired) {
            AppRestartManager.requestRestart(this);
            return;
        }
        codeField.setHint(MainController.getInstance().getLocalizationHandler().getMessage(321));
        MainController controller = MainController.getInstance();


        String txt = null;

        // The message carries a retry count. Any digit from 1 to 9 selects a count text: "1" picks
        // 182, and something like "3" picks 513, with %s replaced by securityType and %n by the
        // message. "0", null or text without such a digit falls to the generic Email (46) or other
        // (268) text.
        if(message != null && message.matches(".*[1-9].*"))
        {
            boolean isSingle = message.equals("1");
            int code = isSingle ? 182 : 513;
            txt = controller.getLocalizationHandler().getMessage(code).replace("%s",securityType).replace("%n",""+message);
        } else { // if no info about retryCount - show generic message
            boolean isEmail = securityType.equals("Email");
            int code = isEmail ? 46 : 268;
            txt = controller.getLocalizationHandler().getMessage(code);
        }

        if( messageView != null )
        {
            if( txt != null )
            {
                messageView.setText( txt );
            }
        }
		runPendingResume();
	}

    @Override
	public void onStart() {
		MainFlows.Companion.onExtraSecurityLeft(parentTag, referenceId);
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;
        // IME_NULL covers Enter on a hardware keyboard, so both it and the Done action submit.
        switch( actionId ) {
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_NULL:
                submitCode();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only key releases are acted on. Presses return false so they pass on.
        if( event.getAction() == KeyEvent.ACTION_DOWN )
        {
            return false; // if you don't need the initial press of the back key
        }
        else
        {
            switch( keyCode )
            {

                case KeyEvent.KEYCODE_BACK:
                    cancelLogin();
                    return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
                    submitCode();
                    return true;
            }
        }

        return false;
    }

    /**
     * Text of at most 9 characters with one dash at index 4 is left as it is. That shape is also
     * what setText below produces, which stops the rewrite from recursing.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        int strSize, tmpIdx, countIdx;

        String stringNow = s.toString();
        String strCode = null;

        log.debug( "afterTextChanged(textLength="+stringNow.length()+",start="+start+",before="+before+",after="+count+")", FileLogger.ZONE_W + FileLogger.INFO );

		if( stringNow.length() <= 9 && stringNow.indexOf( "-" ) == 4 && stringNow.lastIndexOf( "-" ) == 4 )
		{
			log.debug( "onTextChanged(valid)", FileLogger.ZONE_W + FileLogger.INFO );
		}
		else
		{
			log.debug( "onTextChanged(invalid, correcting, length="+stringNow.length()+")", FileLogger.ZONE_W + FileLogger.INFO );

			try
			{
				// When a deletion removed the dash, the character at index 3 is dropped as well.
				// Example: "1234-567" with the dash deleted becomes "1234567", which gives "123" +
				// "567" = "123567".
				if( before > count && !stringNow.contains( "-" ) )
				{
					strCode = stringNow.substring( 0, Math.min( stringNow.length(), 3 ) ) + ( ( stringNow.length() > 4 ) ? stringNow.substring( 4 ) : "" );
				}
				else
				{
					strCode = stringNow;
				}

				strCode = strCode.replace( "-", "" ).replace( " ", "" );


				strSize = strCode.length();

				if( strSize > 8 )
				{
					strCode = strCode.substring( 0, 8 );
				}

				// The cursor goes after the last real character, plus one for the dash once there
				// are at least 4. Example: "123567" gives 6 + 1 = 7 in "1235-67".
				tmpIdx = strCode.length();

				if( strSize >= 4 )
				{
					tmpIdx++;
				}

				// Short input is padded with spaces to 4 so that the dash can sit at index 4.
				// Example: "12" becomes "12  -" with the cursor at 2.
				if( strCode.length() < 4 )
				{
					for( countIdx = 0; countIdx < 4; countIdx++ )
					{
						if( strCode.length() < 4 )
							strCode += " ";
					}
				}

				strCode = strCode.substring( 0, 4 ) + "" + "-" + strCode.substring( 4, strCode.length() );

				// This setText fires onTextChanged again, and the new text passes the validity
				// check at the top.
				codeField.setText( strCode );
				codeField.setSelection( tmpIdx );
			}
			catch( Exception e )
			{
				log.error( e.toString(), FileLogger.ZONE_X );
			}
		}
    }

	/**
	 * Runs at most once. It broadcasts the restored profile id through the application context,
	 * and it closes the screen even when there is no controller.
	 */
	public void cancelLogin()
	{
		if(!cancelled && !submitted)
		{
			log.trace("cancel()", FileLogger.INFO);
			cancelled = true;
			submitted = true;

			SiteConnectionController controller = MainController.getInstance().getConnectionController(false);
			if (controller != null) {
				long profileId = controller.restoreLastValidProfile2();
				Intent intent = new Intent();
				intent.setAction("DialogFragmentProfileSelect.PROFILE_SELECTED");
				intent.putExtra("profileID", profileId);
				getActivity().getApplicationContext().sendBroadcast(intent);
			}
            closeFragment();
        }
    }

	/**
	 * Finishes the hosting activity first, then reports the outcome to MainFlows. The code is
	 * passed to the task only when submitted is set.
	 */
	public void closeFragment()
	{
		log.trace( "dismiss()", FileLogger.INFO );
		getActivity().finish();

		if( !cancelled )
		{
			MainFlows.Companion.onExtraSecuritySubmitted( parentTag, referenceId );
		}
		else
		{
			MainFlows.Companion.onExtraSecurityCancelled( parentTag, referenceId );
		}

		BaseAsyncTask task = (SecureAsyncTask)MainController.getInstance().getTask(referenceId);
		if(task != null && submitted )
		{
			task.enqueue(enteredCode);
		}
	}
}

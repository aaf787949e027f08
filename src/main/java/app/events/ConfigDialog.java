/*
 * Builds an alert dialog from a prompt message's command list and reports the chosen button back
 * to FileManager's UI callback, keyed by the message timestamp. onCreateDialog walks the list and
 * turns each entry into a label, an input field, a button or a layout switch. It records which
 * result ids the positive and negative buttons stand for and remembers the first input field,
 * which onStart then focuses after a delay. Every click or key path stores resultId and calls
 * dismiss. onDismiss sends that id with the text of the last input field, or calls onCancelled
 * when resultId is still -1. onResume dismisses the dialog once the callback no longer waits on
 * this timestamp.
 */
package app.events;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import app.bga.FileManager;
import app.controller.MainController;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class ConfigDialog extends MessageDialogFragment implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener
{
    private static FileLogger.TagLogger log5 = FileLogger.createTagLogger("FMDialog");
	/**
	 * Stays -1 unless a button or the Enter key picks a result, and -1 makes onDismiss treat the
	 * prompt as cancelled.
	 */
	private int resultId = -1;
	/**
	 * Filled by onCreateDialog with the result ids of the dialog's own negative and positive
	 * buttons.
	 */
	private int cancelResultId = -1, okResultId = -1;
	/**
	 * Holds the most recently created input field, whose text goes out with the result.
	 */
	private Object inputView = null;
	/**
	 * Set to the first input field during onCreateDialog and cleared by the first onStart that
	 * uses it.
	 */
	private EditText focusInput = null;


	public ConfigDialog()
	{
	}

	public ConfigDialog(final PromptMessage notifData, final Handler uiThreadHandler)
	{
		super(notifData, uiThreadHandler);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		final PromptMessage data = (PromptMessage)getNotifData();
		// Covers both a restored fragment that lost its message and a prompt whose result is no
		// longer expected.
		if(data==null || !FileManager.getInstance().getUiCallback().isSomethingWaitingForResult(data.getTimestamp())){ // Just to make sure..
			dismiss();
		}	
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			getDialog().setOnKeyListener(this);
		}
		if (focusInput != null) {
			final EditText pending = focusInput;
			// Cleared before posting so a later onStart does not move the focus back to the field
			// again.
			focusInput = null;
			// The focus request is posted with a 150 ms delay instead of running inside onStart.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					pending.requestFocus();
					pending.performClick();
				}
			}, 150);
		}
	}
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{	
		// Any other button, such as a neutral one, leaves resultId as it was, so the dismiss below
		// usually reports a cancel.
		switch(which){
		case DialogInterface.BUTTON_POSITIVE:
			resultId = okResultId;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			resultId = cancelResultId;
			break;
		}
		dismiss();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v)
	{
		// Buttons placed in the layout carry their result value as the view id (see setId in
		// onCreateDialog).
		resultId = v.getId();
		dismiss();
	}

	/* (non-Javadoc)
	 * @see app.events.BaseDialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		super.onDismiss(dialog);
		final PromptMessage data = (PromptMessage)getNotifData();
		if(data != null){
				if(resultId!=-1){
	           		String inputStr = null;
					// The instanceof test also rejects null, so inputStr stays null when the
					// prompt has no input field.
					if(inputView!=null && inputView instanceof EditText)
		            	inputStr = ((EditText)inputView).getText().toString();

					FileManager.getInstance().getUiCallback().returnFMDialogResult(data.getTimestamp(),resultId,inputStr);
				}else{
					data.onCancelled();
				}
		}
	}

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
	{
		// The back key is handled only on release and leaves resultId at -1, so it ends the prompt
		// as cancelled.
		if(event.getAction()==KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
		{
			dismiss();
			return true;
		}
		return false;
	}
	/* (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final PromptMessage data = (PromptMessage)getNotifData();
		// Entries starting with CMD_ switch the layout and take no parameters. A CTRL_ entry is
		// followed by its parameters. Any other entry is the label of a button and the next entry
		// is its value, so "Save","5" makes a button labeled Save with result 5.
		final ArrayList<String> fmdata = data.getCommands();
		
        Dialog currentDialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.LMIAlertDialogTheme);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final String str = data.getText();
        if(str!=null && !str.equals(""))
        	builder.setTitle(str);
		final View dlgView = inflater.inflate(R.layout.dlg_fmdialog, null);
		final LinearLayout mainLayout = (LinearLayout)dlgView.findViewById(R.id.fm_dlg_container);
		
		final float margin = 0;
		final float vmargin = 15;
		// Converts dp to pixels as value*dpi/160; the vertical 15 dp at 320 dpi gives 30 px, and
		// the horizontal margin is always 0.
		final int marginValue = Math.round(margin* MainController.getInstance().getDpi()/160);
		final int vmarginValue = Math.round(vmargin* MainController.getInstance().getDpi()/160);
		
		// With three or more buttons, every button except the cancel one goes into the layout
		// instead of the dialog's button bar.
		final int cmds = data.countButtons();

		// A button whose value equals this id always becomes the dialog's negative button.
		final int defaultBtnResId = FileManager.getInstance().getUiCallback().getFMDialogCancelResultID(data.getTimestamp());
		focusInput = null;
        LinearLayout container = null;
        
        int pos = 0;
        try{

     int buttonPos = 0, columnPos = 0;
     boolean centered = false;
	boolean horizontalOkExists = false;
	boolean horizontalCancelExists = false;


		while(pos<fmdata.size()){
			String fitem;
			Object fctrl = null;
			// Only the first view added straight to the main layout gets no top margin; views
			// inside a row never advance columnPos.
			final int cmdMarginValue = (columnPos==0)? 0:vmarginValue;
			
			fitem = fmdata.get(pos);
			if(fitem.startsWith("CMD_")){
				// Layout command
				if(fitem.equals("CMD_SWITCH_CENTER_ALIGNMENT")){
					if (centered) {
						centered = false;
					} else {
						centered = true;
					}
					// The toggle realigns the open row if there is one, otherwise the main layout.
					if (container != null) {
						container.setLayoutParams(new LinearLayout.LayoutParams(centered?LinearLayout.LayoutParams.MATCH_PARENT:LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						container.setGravity(centered ? Gravity.CENTER : Gravity.LEFT);
					}else{
						mainLayout.setGravity(centered ? Gravity.CENTER : Gravity.LEFT);
					}
					fitem = "";
				}else if(fitem.equals("CMD_SWITCH_ORIENTATION")){
					// Alternates between opening a horizontal row and closing it into the main
					// layout.
					if(container!=null){
						mainLayout.addView(container);
						container = null;
					}else{
						container = new LinearLayout(mainLayout.getContext());
						container.setOrientation(LinearLayout.HORIZONTAL);
						final LayoutParams lparams = new LinearLayout.LayoutParams(centered?LinearLayout.LayoutParams.MATCH_PARENT:LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						container.setLayoutParams(lparams);
						container.setGravity(centered ? Gravity.CENTER : Gravity.LEFT);
					}
					// An emptied command name matches no control and falls into the final else,
					// which steps pos past the command entry.
					fitem = "";
				}
			}else if(fitem.startsWith("CTRL_")){
				// The pos variable now points to the first parameter of the control
				pos++;
			}else{
				// A plain item is taken as the label of a button
				fitem="CTRL_BUTTON";
			}

			if(fitem.equals("CTRL_TEXT")){
				final String str1 = fmdata.get(pos++);
				if(str1!=null){
					final TextView txctrl = new TextView(mainLayout.getContext());
					final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(centered?LayoutParams.WRAP_CONTENT:LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparams.setMargins(marginValue, cmdMarginValue, marginValue, marginValue);
					txctrl.setLayoutParams(lparams);
			        txctrl.setTextAppearance(getActivity(), R.style.dialogtext);
					txctrl.setText(str1);
					fctrl = txctrl;								
				}
			}else if(fitem.equals("CTRL_BUTTON")){
				final String btnText = fmdata.get(pos++);
				final String btnVal = fmdata.get(pos++);

				if(btnText!=null && btnVal!=null)
				{
					// Strips every '&' from the label, so "&OK" shows as "OK".
					final String fbtnText = btnText.replaceAll("&", "");
					// A value that is not a number throws here and ends the parsing, but the
					// controls built so far are still shown.
					final int fbtnVal = Integer.valueOf(btnVal);
					if(fbtnVal == defaultBtnResId){
						cancelResultId = defaultBtnResId;
						builder.setNegativeButton(fbtnText,this);
						horizontalCancelExists = true;
					}else if(cmds >= 3 || buttonPos >= 2 || (horizontalOkExists && horizontalCancelExists)){
						final Button btnctrl = new Button(mainLayout.getContext(), null, 0, R.style.btnBlue_big_wide);		
						final LinearLayout.LayoutParams 
						lparams = new LinearLayout.LayoutParams((centered && container==null)?LayoutParams.MATCH_PARENT:LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lparams.setMargins(marginValue, cmdMarginValue, marginValue, marginValue);
						btnctrl.setLayoutParams(lparams);
						btnctrl.setMinimumWidth((int)(80*MainController.getInstance().getDpi()/160));
						btnctrl.setMinimumHeight((int)(20*MainController.getInstance().getDpi()/160));
						btnctrl.setText(fbtnText);
						btnctrl.setId(fbtnVal);
						btnctrl.setOnClickListener(this);
						fctrl = btnctrl;
					}else if(!horizontalOkExists){
						okResultId = fbtnVal;
						horizontalOkExists = true;
						builder.setPositiveButton(fbtnText,this);
					}else if(!horizontalCancelExists){
						cancelResultId = fbtnVal;
						horizontalCancelExists = true;
						builder.setNegativeButton(fbtnText,this);
					}
				}
				// Counts every button entry, including ones skipped for a null label or value.
				buttonPos++;
			}else if(fitem.equals("CTRL_INPUT")){
				final String hint = fmdata.get(pos++);
				final String preset = fmdata.get(pos++);

				fctrl = new EditText(mainLayout.getContext());
				final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(centered?LayoutParams.WRAP_CONTENT:LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lparams.setMargins(marginValue, cmdMarginValue, marginValue, marginValue);
				((EditText)fctrl).setLayoutParams(lparams);
				((EditText)fctrl).setMinimumWidth((int)(120*MainController.getInstance().getDpi()/160));
				((EditText)fctrl).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				((EditText)fctrl).setHint(hint);
				if(preset!=null && preset.length()>0){
					((EditText)fctrl).setText(preset);
					((EditText)fctrl).setSelection(((EditText)fctrl).getText().length());
				}
				((EditText)fctrl).setOnKeyListener(new View.OnKeyListener(){
					@Override
					public boolean onKey(final View view, final int keyCode, final KeyEvent keyevent) {
						if(keyevent.getAction()==KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){
							// Enter in an input field ends the prompt with this fixed result id
							// instead of a button's value.
							resultId = 23456;
							dismiss();
							return true;
						}
						return false;
					}
				});
				
				// Each new input field replaces inputView, so only the last one's text is
				// returned, while focusInput keeps the first.
				inputView = fctrl;
				if(focusInput==null)
					focusInput = (EditText)fctrl;
			}else
				pos++;

			if(fctrl!=null){
				if(container!=null){
					container.addView((View)fctrl);
				}else{
					mainLayout.addView((View)fctrl);
					columnPos++;
				}
			}
		}

	}catch(final NumberFormatException ex){
        log5.error("Wrong configuration. Numeric data is missing.", FileLogger.ZONE_W+FileLogger.VERBOSE);
	}catch(final IndexOutOfBoundsException ec){
        log5.error("Wrong configuration. Not enough parameters.", FileLogger.ZONE_W+FileLogger.VERBOSE);
	}catch(final Exception ec){
        log5.error(""+ec, FileLogger.ZONE_W+FileLogger.VERBOSE);
	}

		// Closes a row that the list left open.
		if(container!=null){
			mainLayout.addView(container);
		}
		
		builder.setView(dlgView);
		// Blocks the default cancel on back or an outside touch, so onKey is the only back path.
		setCancelable(false);
		currentDialog = builder.create();
		// Sends the dialog's dismiss events to this fragment's onDismiss.
		currentDialog.setOnDismissListener(this);
		return currentDialog;
	}

}

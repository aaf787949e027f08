/*
 * Shows a row of up to fifteen passcode cells for the host login task found by the reference id in
 * the arguments, and returns the typed code or a cancellation to that task. onCreateView reads the
 * host's passcode mask: '*' positions become editable cells bound to the PasscodeRelayer, other
 * positions inside the mask are shown disabled, and positions past the mask are hidden. The
 * relayer calls onText with the entry, which stores it and calls finish. cancel3 sets cancelled
 * and then calls finish, so finish either passes the password to the task's callbacks or enqueues
 * Boolean.FALSE.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bga.HintLinks;
import app.controller.MainController;
import app.controller.MainFlows;
import app.tasks.HostLoginTask;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.component.PasscodeLetter;
import com.mivilin.ignition.android.ui.component.PasscodeRelayer;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import input2.RelayCallback;

import java.util.ArrayList;

/**
 * Fragment to let the user enter the passcode for a host.
 */
public class PasscodeFragment extends CustomFragment implements View.OnKeyListener, RelayCallback, Cancellable
{
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentPasscode");
    
    /**
     * Entry last delivered by the relayer through onText. finish passes it to the task's callbacks
     * only when the dialog was not cancelled.
     */
    String personalPassword = "";
    Button okButton = null;
    
    /**
     * Holds only the editable ('*') cells, in mask order. The list is rebuilt on every
     * onCreateView so the relayer is bound to the cells of the current view.
     */
    private ArrayList<PasscodeLetter> passcodeLetters = null;
    /**
     * View ids of the fifteen cells in left-to-right order. onCreateView indexes it with 0 to 14,
     * so mask characters past the fifteenth are never shown.
     */
    private static final int passcodeLetterIds[] =
    {
        R.id.passletter_1,
        R.id.passletter_2,
        R.id.passletter_3,
        R.id.passletter_4,
        R.id.passletter_5,
        R.id.passletter_6,
        R.id.passletter_7,
        R.id.passletter_8,
        R.id.passletter_9,
        R.id.passletter_10,
        R.id.passletter_11,
        R.id.passletter_12,
        R.id.passletter_13,
        R.id.passletter_14,
        R.id.passletter_15,        
    };
    
    PasscodeRelayer passcodeRelayer;
    
    /**
     * Starts true on first creation and survives recreation through onSaveInstanceState.
     * isValidRsaId clears it, so its error report runs at most once across recreations.
     */
    boolean showAlertDialog = false;
    /**
     * First editable cell. The delayed runnable in isValidRsaId focuses it and then nulls it, so
     * the keyboard is raised only once per assignment.
     */
    PasscodeLetter firstLetter = null;
    Handler handler;

    boolean cancelled = false;
    boolean done = false;
    /**
     * True when onCreate received saved state. onResume then requests an app restart instead of
     * resuming normally.
     */
    private boolean restored = false;
    private String hostDescription = "";

    private String parentFragmentTag;
    /**
     * Key of the HostLoginTask in MainController. It stays 0 when the arguments lack
     * "referenceID".
     */
    private long referenceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            parentFragmentTag = b.getString("parentFragmentTag");
            referenceId = b.getLong("referenceID");
        }
        // For example, first creation gives true, a restore whose bundle saved false gives false,
        // and a saved bundle without the key gives true.
        showAlertDialog = savedInstanceState != null ? savedInstanceState.getBoolean("showAlertDialog", true) : true;
        restored = savedInstanceState != null;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The host at whose location we are working.
        Host hostinfo = null;
        
        MainController controller = MainController.getInstance();
        View parentView = inflater.inflate(R.layout.fragment_host_login_passcode, container, false);
        // With no network, the top panel is removed from the layout (GONE).
        if (MainController.getInstance().isNetworkUnavailable())
        {
            LinearLayout topPanel = (LinearLayout) parentView.findViewById(R.id.hlTopPanel);
            topPanel.setVisibility(View.GONE);
        }
        
        // The task may no longer exist. In that case no host is bound, the mask is empty so every
        // cell is hidden, and the title stays "".
        HostLoginTask hostLoginTask = (HostLoginTask) controller.getTask(referenceId);
        if (hostLoginTask != null)
        {
            hostinfo = hostLoginTask.getHost();
            hostDescription = hostinfo.hostDescription;

            MainController.bindHostItem(parentView, hostinfo,  false);
        }
        

        TextView passcodeMessage = (TextView) parentView.findViewById(R.id.txt_passcode_message);
        if (passcodeMessage != null)
        	MainController.getInstance().getLocalizationHandler().setTextMessage(passcodeMessage,83);

              
        // Set up the list to hold the PasscodeLetter controls.
        if (passcodeLetters == null)
        {
            // The list is cleared rather than reused as is because onCreateView can run again on
            // the same instance. Stale cells from an old view would otherwise stay bound to the
            // relayer.
            passcodeLetters = new ArrayList<>();
        }
        else
        {
            passcodeLetters.clear();
        }

        // Set up a control to show up to 15 code.
        String mask = hostLoginTask != null ? hostLoginTask.getHost().getPasscodeMask(): "";
        
        // If we have no host info then hide all the code aspects of the screen; the user
        // won't be able to verify anything anyway.
        int count = mask.length();

        passcodeRelayer = (PasscodeRelayer) parentView.findViewById(R.id.passcodeRelayer);
            
        // Example: with mask "**-**", count is 5. Cells 0, 1, 3 and 4 become editable, cell 2 is
        // shown blank and disabled, and cells 5 to 14 are hidden.
        for (int i = 0; i < 15; i++)
        {
            PasscodeLetter letter = (PasscodeLetter) parentView.findViewById(passcodeLetterIds[i]);
            // Sets opaque black text on every cell before deciding its visibility.
            letter.setTextColor(0xff000000);
            
            if (i >= count)
            {
                letter.setVisibility(View.GONE);
            }
            else
            {
                letter.setVisibility(View.VISIBLE);
                
                if (mask.charAt(i) == '*')
                {
                    // Field to be filled.
                    passcodeLetters.add(letter);
                    letter.setRelayer(passcodeRelayer);
                    letter.setEnabled(true);

                    // Only the first '*' position is remembered for the initial focus.
                    if (firstLetter == null) {
                        firstLetter = letter;
                    }
                } 
                else
                {
                    // fixed position, not entered by the user
                    letter.setText("");
                    letter.setEnabled(false);
                    letter.setBackgroundResource(R.drawable.passcode_letter_disabled);
                }
            }
        }
        
        okButton = (Button) parentView.findViewById(R.id.btnOkPasscode);
        MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 407);
        
        // The relayer receives the editable cells, this fragment as its RelayCallback, and the OK
        // button.
        passcodeRelayer.bindLetters(passcodeLetters, this, okButton);
        // onKey always returns false, so key events reach the relayer's other handling unconsumed.
        passcodeRelayer.setOnKeyListener(this);
        // clear letters left from an earlier session
        if (passcodeLetters != null){
        	 for (PasscodeLetter letter : passcodeLetters) {
        		 letter.setText("");
        	 }
        }

        //add hintlink here
        HintLinks.bindHintLink(83 /* passcode hint */, 0, parentView);

        
        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getTitle() {
        return hostDescription;
    }
 
    @Override
    public void onReset()
    {
        // A reset counts as a non-user cancel. It has no effect if the dialog already finished or
        // was cancelled.
        cancel3(false);
    }
    
    @Override
    public String getSubtitle3() {
        return parentFragmentTag;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showAlertDialog", showAlertDialog);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A restart is needed if the controller is not ready or the device is not registered.
        boolean shouldRestart = !MainController.getInstance().isReady() | !MainController.getInstance().isDeviceRegistered();
        // Any recreation from saved state takes the restart path, as does a controller that is not
        // ready.
        if (restored || shouldRestart) {
            AppRestartManager.requestRestart(this);
        } else {
            runPendingResume();
        }
    }

    @Override
    public void onStart() {
        // The shown event is tracked before super.onStart.
        MainFlows.Companion.trackPasscodeShown(parentFragmentTag, referenceId);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean isValidRsaId(String rsaid)
    {
        // Validity itself comes from the superclass. The extra work only runs for a valid id while
        // showAlertDialog is still set.
        boolean rtn = super.isValidRsaId(rsaid);
        
        if (rtn && showAlertDialog)
        {
            showAlertDialog = false;
            // A value of -1 means there is nothing to report. An error code is reported only when
            // the task's personal password counter is nonzero.
            Integer messageID = -1;
            
            HostLoginTask hostLoginTask = (HostLoginTask) MainController.getInstance().getTask(referenceId);
            if (hostLoginTask != null && hostLoginTask.getCallbacks().getPersonalPasswordCounter() != 0) {
                messageID = 107;
            }
            
            if (messageID != -1)
            {
                MainController.getSettings().reportErrorCode(messageID);
            }
            
        }
        
        // The handler is created lazily. The no-arg Handler binds to the Looper of the thread
        // making the first call.
        if (handler == null)
            handler = new Handler();
        
        // The runnable is posted whether or not the id was valid. After 150 ms it focuses and
        // clicks the first cell, then the relayer, and explicitly asks the InputMethodManager to
        // show the soft keyboard for the relayer.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (firstLetter != null)
                {
                    // The EditText will give the InputConnection to
                    // the input method
                    firstLetter.requestFocus();
                    // Show the keyboard
                    firstLetter.performClick();
                    
                    if (passcodeRelayer != null)
                    {
                        passcodeRelayer.requestFocus();
                        passcodeRelayer.performClick();

                        Context context = firstLetter.getContext();
                        if(context != null) {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm != null){
                                imm.showSoftInput(passcodeRelayer, 0);
                            }
                        }
                    }
                    // Clearing the cell means later calls post a runnable that does nothing until
                    // onCreateView assigns a new first cell.
                    firstLetter = null;
                }
            }
        }, 150);
        return rtn;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    };
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean handled = false;
        return handled;
    }

    @Override
    public synchronized boolean cancel3(boolean userCancel)
    {
        boolean result;
        if (!cancelled && !done) {
            log.trace("cancel(" + userCancel + ")", FileLogger.ZONE_V + FileLogger.ZONE_Z);
            // mark the dialog as cancelled
            cancelled = true;
            result = finish();
        } else {
            log.warning("cancel(" + userCancel + ") but already cancelled or finished", FileLogger.ZONE_V + FileLogger.ZONE_Z);
            result = done;
        }
        return result;
    }

    
    /**
     * Completes the passcode entry and hands the result to the host login task.
     */
    public boolean finish(){
        boolean validData = false;
        log.trace("done()", FileLogger.ZONE_V + FileLogger.ZONE_K);
        // done is set before anything else so a cancel3 arriving afterwards returns early instead
        // of finishing again.
        done = true;
        if (!cancelled) {
            // Exactly one of accepted or cancelled is tracked, followed by fragment-done.
            MainFlows.Companion.trackPasscodeAccepted(parentFragmentTag, referenceId);
        } else {
            MainFlows.Companion.trackPasscodeCancelled(parentFragmentTag, referenceId);
        }
        MainFlows.Companion.trackFragmentDone(this);
        HostLoginTask task = (HostLoginTask) MainController.getInstance().getTask(referenceId);
        if (task != null) {
            if (!cancelled) {
                // return the newly entered passcode to the callbacks
                task.getCallbacks().setHostPersonalPassword(personalPassword);
            } else {
                // tell the HostLoginTask that the dialog was cancelled
                task.enqueue(Boolean.FALSE);
            }
            // Returns true only when the task was found and received a result.
            validData = true;
        }
        return validData;
    }
    
    /*
     * RelayCallback implementation
     */
    @Override
    public void onText(String text)
    {
        // The relayer hands over the whole entry at once. It is stored before finish so that
        // finish can pass it on.
        personalPassword = text;
        finish();
    }

}

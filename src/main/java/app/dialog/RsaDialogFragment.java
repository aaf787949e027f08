/*
 * Shows one RSA prompt for a host login task, chosen by the rsaType argument: token code, ID plus
 * passcode, new PIN plus confirmation, OK, OK/cancel, or OK with a 10-second countdown that
 * confirms by itself. onCreate reads the arguments, and onCreateView shows only the matching panel
 * and wires fields and buttons to this fragment. afterTextChanged enables OK only once the
 * required fields hold text. The OK button, Enter, IME Done and the countdown all reach
 * finishRequest, as do cancellations through cancel3. finishRequest notifies MainFlows, removes
 * the dialog, copies entered values into the task's callbacks and enqueues TRUE or FALSE on the
 * HostLoginTask found by referenceId.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.controller.MainController;
import app.controller.MainFlows;
import app.crash.CrashReporter;
import app.tasks.HostLoginTask;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

/**
 * It shows the RSA input fields
 */
public class RsaDialogFragment extends CustomFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, Cancellable {


    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentRSA");

    /**
     * onCreateView looks up only the views of the active rsaType; the others stay null.
     */
    TextView messageView = null;
    TextView message2View = null;
    EditText tokenEdit = null;
    EditText firstEdit = null, secondEdit = null;
    EditText pinEdit = null, pinConfirmEdit = null;
    TextView counterView = null;
    String dialogMessage;
    // 4: token code, 5: ID and passcode, 6: Q2B, 7: new PIN, 8: OK/cancel, 9: OK with countdown
    int rsaType;
    // key of the countdown start time in the saved state
    static private String START_TIME_KEY = "aaa";
    /**
     * Wall-clock milliseconds at which the type 9 countdown began.
     */
    long startTime = 0;
    /**
     * Passed to every MainFlows call and returned as subtitle3.
     */
    private String parentTag;
    /**
     * Key for the HostLoginTask held by MainController.
     */
    long referenceId;
    /**
     * Field to focus and raise the keyboard on in onStart. It is cleared after one use.
     */
    private EditText focusTarget = null;
    /**
     * Created lazily by startCountdown and used only for the countdown.
     */
    Handler handler;
    /**
     * Prefilled ID for type 5. When it is present, focus starts on the passcode field instead of
     * the ID field.
     */
    String defaultRsaId;

    /**
     * For types 5 and 7, cycles focus from the first field to the second to OK and back. When
     * alwaysGo is false and the input is complete, it submits instead. Example for type 5: both
     * fields filled, second field focused, Done pressed (alwaysGo false) skips the inner block and
     * reaches finishRequest. Tab (alwaysGo true) in the same state moves focus to OK instead.
     */
    private void moveFocus(boolean alwaysGo) {

        switch (rsaType) {
            case 4:
                // An empty token code neither moves focus nor submits.
                if (tokenEdit.getText().toString().equals("")) {
                    return;
                }
                break;
            case 5:
                boolean focus0 = firstEdit.isFocused();
                boolean focus1 = secondEdit.isFocused();
                boolean is0 = !firstEdit.getText().toString().equals("");
                boolean is1 = !secondEdit.getText().toString().equals("");
                boolean both = is0 && is1;
                if (!is0 || !is1 || alwaysGo) {
                    if (focus0) {
                        // OK must be focusable in touch mode so that requestFocus can land on it.
                        // It is turned off again when focus returns to an incomplete first field.
                        okButton.setFocusableInTouchMode(true);
                        secondEdit.requestFocus();
                    } else if (focus1 && !both) {
                        okButton.setFocusableInTouchMode(false);
                        firstEdit.requestFocus();
                    } else if (focus1 && both) {
                        okButton.setFocusableInTouchMode(true);
                        okButton.requestFocus();
                        return;
                    } else if (okButton.isFocused()) {
                        firstEdit.requestFocus();
                    } else {
                        return;
                    }
                    return;
                }
                break;
            case 7:
                focus0 = pinEdit.isFocused();
                focus1 = pinConfirmEdit.isFocused();
                is0 = !pinEdit.getText().toString().equals("");
                is1 = !pinConfirmEdit.getText().toString().equals("");
                both = is0 && is1;
                if (!is0 || !is1 || alwaysGo) {
                    if (focus0) {
                        okButton.setFocusableInTouchMode(true);
                        pinConfirmEdit.requestFocus();
                    } else if (focus1 && !both) {
                        okButton.setFocusableInTouchMode(false);
                        pinEdit.requestFocus();
                    } else if (focus1 && both) {
                        okButton.setFocusableInTouchMode(true);
                        okButton.requestFocus();
                        return;
                    } else if (okButton.isFocused()) {
                        pinEdit.requestFocus();
                    } else {
                        return;
                    }
                    return;
                }
                break;
        }

        // Reached directly for types 6, 8 and 9, for type 4 with a token, and for types 5 and 7
        // when both fields are filled and alwaysGo is false. Only alwaysGo false submits.
        if (alwaysGo) {
            return;
        }
        finishRequest();
    }

    /**
     * Posted by startCountdown, then reposted by tickCountdown every second until the countdown
     * ends.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            tickCountdown();
        }
    };

    /**
     * Example: 3.5 s after startTime, 3500/1000 is 3, so 7 is shown. At 10 s or more the count is
     * 0. moveFocus(false) then falls through its switch for type 9 and confirms through
     * finishRequest.
     */
    protected void tickCountdown() {

        // seconds left of the 10 second countdown
        long countRemaining = Math.max(0L, 10L - (System.currentTimeMillis() - startTime) / 1000L);

        boolean done = countRemaining == 0;
        if (counterView != null) {
            counterView.setText(Long.toString(countRemaining));
        }
        if (done) {
            moveFocus(false);
        }
        // Rescheduling ends once the countdown is done or the fragment is being removed, which
        // stops the loop.
        if (!done && !isRemoving()) {
            handler.postDelayed(countdownTask, 1000L);
        }
    }

    /**
     * Without arguments, rsaType stays 0, so onCreateView shows no panel and binds no buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            parentTag = arguments.getString("parentFragmentTag");
            referenceId = arguments.getLong("referenceID");
            rsaType = arguments.getInt("rsaType");
            dialogMessage = arguments.getString("dialogMessage");
            defaultRsaId = arguments.getString("defaultRSAID");
        }
        if (rsaType == 9) {
            // Keeps the original start, so a countdown that had 4 s elapsed resumes at 6 instead
            // of restarting at 10.
            if (savedInstanceState != null && savedInstanceState.containsKey(START_TIME_KEY)) {
                startTime = savedInstanceState.getLong(START_TIME_KEY);
            } else {
                startTime = System.currentTimeMillis();
            }
        }
        // A restored instance is not shown again; onResume requests a restart instead.
        this.restored = savedInstanceState != null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rsa, container, false);

        // The title comes from the task's host. With no task it stays empty. When the network is
        // unavailable, the host top panel is hidden instead of bound.
        HostLoginTask task = (HostLoginTask) MainController.getInstance().getTask(referenceId);
        if (task != null) {
            Host host = task.getHost();
            title = host.hostDescription;
            if (!MainController.getInstance().isNetworkUnavailable()) {
                MainController.bindHostItem(rootView, host, false);
            } else {
                final View topPanel = rootView.findViewById(R.id.hlTopPanel);
                ((LinearLayout) topPanel).setVisibility(View.GONE);
            }
        }

        final View q1 = rootView.findViewById(R.id.rsa_Q1_main);
        final View q2 = rootView.findViewById(R.id.rsa_Q2_main);
        final View q2b = rootView.findViewById(R.id.rsa_Q2B_main);
        final View q2p = rootView.findViewById(R.id.rsa_Q2P_main);
        final View okd = rootView.findViewById(R.id.rsa_OK_main);
        final View okcancel = rootView.findViewById(R.id.rsa_OKCANCEL_main);
        // Shows only the panel for the active rsaType, for types 4 to 9.
        q1.setVisibility(rsaType == 4 ? View.VISIBLE : View.GONE);
        q2.setVisibility(rsaType == 5 ? View.VISIBLE : View.GONE);
        q2b.setVisibility(rsaType == 6 ? View.VISIBLE : View.GONE);
        q2p.setVisibility(rsaType == 7 ? View.VISIBLE : View.GONE);
        okd.setVisibility(rsaType == 9 ? View.VISIBLE : View.GONE);
        okcancel.setVisibility(rsaType == 8 ? View.VISIBLE : View.GONE);

        switch (rsaType) {
            case 4:

                messageView = rootView.findViewById(R.id.txt_rsaq1_dialog_message);
                tokenEdit = rootView.findViewById(R.id.rsaq1_edittext);
                if (tokenEdit != null) {
                    tokenEdit.setHint(MainController.getInstance().getLocalizationHandler().getMessage(316));
                    tokenEdit.setOnEditorActionListener(this);
                    tokenEdit.setOnKeyListener(this);
                    tokenEdit.addTextChangedListener(this);
                    // This fires afterTextChanged before okButton is looked up, which is one
                    // reason that method checks okButton for null.
                    tokenEdit.setText("");
                    focusTarget = tokenEdit;
                }
                okButton = rootView.findViewById(R.id.btnLoginRSAQ1dialog);
                if (okButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 51);
                }
                break;
            case 5:
                messageView = rootView.findViewById(R.id.txt_rsaq2_dialog_message);
                firstEdit = rootView.findViewById(R.id.rsaq2_first_edittext);
                if (firstEdit != null) {
                    firstEdit.setHint(MainController.getInstance().getLocalizationHandler().getMessage(555));
                    firstEdit.setOnEditorActionListener(this);
                    firstEdit.setOnKeyListener(this);
                    firstEdit.addTextChangedListener(this);
                    // A prefilled ID means the user only needs to enter the passcode, so that
                    // field takes the focus.
                    if (defaultRsaId != null) {
                        firstEdit.setText(defaultRsaId);
                    } else {
                        focusTarget = firstEdit;
                    }
                }

                secondEdit = rootView.findViewById(R.id.rsaq2_second_edittext);
                if (secondEdit != null) {
                    secondEdit.setHint(MainController.getInstance().getLocalizationHandler().getMessage(527));
                    secondEdit.setOnEditorActionListener(this);
                    secondEdit.setOnKeyListener(this);
                    secondEdit.addTextChangedListener(this);
                    secondEdit.setText("");
                    if (defaultRsaId != null) {
                        focusTarget = secondEdit;
                    }
                }
                okButton = rootView.findViewById(R.id.btnLoginRSAQ2dialog);
                if (okButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 51);
                }
                break;
            case 6:

                okButton = rootView.findViewById(R.id.btnOkRSAQ2Bdialog);
                if (okButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 21);
                }
                break;
            case 9:
                messageView = rootView.findViewById(R.id.txt_rsaok_dialog_message);
                message2View = rootView.findViewById(R.id.txt_rsaok_dialog2_message);
                counterView = rootView.findViewById(R.id.txt_rsaok_counter);

                okButton = rootView.findViewById(R.id.btnOk2RSAdialog);
                if (okButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 21);
                }
                break;
            case 8:
                messageView = rootView.findViewById(R.id.txt_rsaokcancel_dialog_message);
                okButton = rootView.findViewById(R.id.btnOkRSAdialog);
                if (okButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 21);
                }
                cancelButton = rootView.findViewById(R.id.btnCancelRSAdialog);
                if (cancelButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(cancelButton, 184);
                }
                break;
            case 7:
                messageView = rootView.findViewById(R.id.txt_rsaq2p_dialog_message);
                pinEdit = rootView.findViewById(R.id.rsaq2p_first_edittext);
                if (pinEdit != null) {
                    pinEdit.setOnEditorActionListener(this);
                    pinEdit.setOnKeyListener(this);
                    pinEdit.setHint(MainController.getInstance().getLocalizationHandler().getMessage(67));
                    pinEdit.addTextChangedListener(this);
                    pinEdit.setText("");
                    focusTarget = pinEdit;
                }
                pinConfirmEdit = rootView.findViewById(R.id.rsaq2p_second_edittext);
                if (pinConfirmEdit != null) {
                    pinConfirmEdit.setOnEditorActionListener(this);
                    pinConfirmEdit.setOnKeyListener(this);
                    pinConfirmEdit.setHint(MainController.getInstance().getLocalizationHandler().getMessage(75));
                    pinConfirmEdit.addTextChangedListener(this);
                    pinConfirmEdit.setText("");
                }
                okButton = rootView.findViewById(R.id.btnLoginRSAQ2Pdialog);
                if (okButton != null) {
                    MainController.getInstance().getLocalizationHandler().setTextMessage(okButton, 51);
                }
                break;
        }

        if (messageView != null) {
            if (message2View != null) {
                // The pattern matches a literal backslash-r-backslash-n in the text, not a real
                // line break. Text before it goes to the first view, and text after it to the
                // second. Only type 9 binds message2View.
                String[] messages = dialogMessage.split("\\\\r\\\\n");
                messageView.setText(messages[0]);
                if (messages.length > 1) {
                    message2View.setText(messages[1]);
                }
            } else {
                messageView.setText(dialogMessage);
            }
        }

        if (okButton != null) {
            okButton.setOnClickListener(this);
            okButton.setOnKeyListener(this);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
            cancelButton.setOnKeyListener(this);
        }
        // Sets the initial enabled state of the buttons; the Editable argument is not used.
        afterTextChanged(null);
        return rootView;
    }

    Button okButton = null, cancelButton = null;

    /**
     * Ignores which field changed and recomputes the enabled state from every field of the active
     * type. For example, type 5 with only an ID entered keeps OK disabled. Exceptions, such as
     * from a field missing in the layout, go to CrashReporter instead of propagating.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            switch (rsaType) {
                case 4:
                    if (okButton != null) {
                        okButton.setEnabled(tokenEdit.length() > 0);
                    }
                    break;
                case 5:
                    if (okButton != null) {
                        okButton.setEnabled(firstEdit.length() > 0 && secondEdit.length() > 0);
                    }
                    break;
                case 6:
                    if (okButton != null) {
                        okButton.setEnabled(true);
                    }
                    break;
                case 9:
                    if (okButton != null) {
                        okButton.setEnabled(true);
                    }
                    break;
                case 8:
                    if (okButton != null) {
                        okButton.setEnabled(true);
                    }
                    if (cancelButton != null) {
                        cancelButton.setEnabled(true);
                    }
                    break;
                case 7:
                    if (okButton != null) {
                        okButton.setEnabled(pinEdit.length() > 0 && pinConfirmEdit.length() > 0);
                    }
                    break;
            }
        } catch (Exception ex) {
            CrashReporter.reportCrash(ex);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public String getTitle() {
        return title;
    }

    private String title = "";

    /**
     * A restored instance, an unready controller or an unregistered device requests an app restart
     * and skips everything else. That is why the countdown only starts on a normal resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean notReady = !MainController.getInstance().isReady();
        boolean notRegistered = !MainController.getInstance().isDeviceRegistered();
        if (restored || notReady || notRegistered) {
            AppRestartManager.requestRestart(this);
            return;
        }
        if (rsaType == 9) {
            startCountdown();
        }
        runPendingResume();

    }

    @Override
    public String getSubtitle3() {
        return parentTag;
    }

    /**
     * Only type 9 has state worth keeping, its countdown start.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rsaType == 9) {
            outState.putLong(START_TIME_KEY, startTime);
        }
    }

    /**
     * MainFlows hears of the dialog before super.onStart runs. Focus is requested 150 ms later,
     * and the click plus showSoftInput bring up the keyboard on the target field. Clearing
     * focusTarget limits this to the first start.
     */
    @Override
    public void onStart() {


        MainFlows.Companion.onDialogShown(parentTag, referenceId);
        super.onStart();
        final EditText focus = focusTarget;
        if (focus != null) {
            focusTarget = null;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    focus.requestFocus();
                    focus.performClick();
                    Context context = focus.getContext();
                    if (context != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(focus, 0);
                        }
                    }
                }
            }, 150);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Any clicked view other than okButton, in practice cancelButton, cancels the dialog.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(okButton))
            finishRequest();
        else
            cancel3(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Done confirms or advances through moveFocus(false) and consumes the action. Next cycles
     * focus with alwaysGo true and returns false, leaving the action unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            moveFocus(false);
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            moveFocus(true);
        }
        return false;
    }

    /**
     * Key downs other than Tab pass through, and a Tab down is consumed so that the Tab acts once.
     * The switch below therefore handles non-down events, mainly key up. Enter or D-pad center on
     * the cancel button cancels; elsewhere it goes through moveFocus(false).
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_TAB)
                return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                return true;
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                moveFocus(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (v.equals(cancelButton)) {
                    cancel3(false);
                    return true;
                }
                moveFocus(false);
                return true;
            case KeyEvent.KEYCODE_BACK:
                cancel3(false);
                return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * finishRequest sets finished. cancel3 checks both flags, so a cancel after completion does
     * nothing.
     */
    boolean cancelled = false;
    boolean finished = false;

    private boolean restored = false;

    /**
     * Only the first call marks the dialog cancelled and runs finishRequest. Later calls log a
     * warning and return whether the request had already finished.
     */
    @Override
    public synchronized boolean cancel3(boolean userInitiated) {

        if (cancelled || finished) {
            log.warning("cancel(" + userInitiated + ") but already cancelled or finished", FileLogger.ZONE_V + FileLogger.ZONE_Z);
            return finished;
        } else {
            log.trace("cancel(" + userInitiated + ")", FileLogger.ZONE_V + FileLogger.ZONE_Z);
            cancelled = true;
            return finishRequest();
        }
    }

    /**
     * Returns false only when no task exists for referenceId; the dialog has still been removed
     * and MainFlows notified by then. A confirm with empty required fields is turned into a
     * cancellation, so the task receives FALSE.
     */
    public boolean finishRequest() {

        log.trace("done()", FileLogger.ZONE_V + FileLogger.ZONE_K);
        finished = true;
        MainController mc = MainController.getInstance();
        if (cancelled) {
            MainFlows.Companion.onDialogCancelled(parentTag, referenceId);
        } else {
            MainFlows.Companion.onDialogConfirmed(parentTag, referenceId);
        }

        MainFlows.Companion.removeDialog(this);
        HostLoginTask task = (HostLoginTask) mc.getTask(referenceId);

        // Types 6, 8 and 9 carry no input, so confirming them only enqueues TRUE.
        if (task != null && finished) {
            if (!cancelled) {
                switch (rsaType) {
                    case 4:
                        if (tokenEdit != null && tokenEdit.length() > 0) {
                            String s = tokenEdit.getText().toString();
                            task.getCallbacks().setRSATokenCode(s);
                        } else {
                            cancelled = true;
                        }
                        break;
                    case 5:
                        if (firstEdit != null && firstEdit.length() > 0 && secondEdit != null && secondEdit.length() > 0) {
                            String s = firstEdit.getText().toString();
                            String s0 = secondEdit.getText().toString();
                            task.getCallbacks().setRSAID(s);
                            task.getCallbacks().setRSAPasscode(s0);
                        } else {
                            cancelled = true;
                        }
                        break;
                    case 7:
                        if (pinEdit != null && pinEdit.length() > 0 && pinConfirmEdit != null && pinConfirmEdit.length() > 0) {
                            String s = pinEdit.getText().toString();
                            String s0 = pinConfirmEdit.getText().toString();
                            task.getCallbacks().setRSAPIN(s);
                            task.getCallbacks().setRSAPINConfirm(s0);
                        } else {
                            cancelled = true;
                        }
                        break;
                }
            }
            // The task receives TRUE for a confirmation with complete input, and FALSE otherwise.
            task.enqueue(cancelled ? Boolean.FALSE : Boolean.TRUE);
            return true;
        }
        return false;
    }


    /**
     * Removing pending callbacks first means repeated resumes run one countdown loop instead of
     * stacking several. The first tick runs at once, so the counter shows without a one-second
     * wait.
     */
    protected void startCountdown() {

        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(countdownTask);
        handler.post(countdownTask);
    }
}

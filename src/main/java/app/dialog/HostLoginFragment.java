/*
 * Shows a host login page and hands the entered credentials to a HostLoginTask that MainController
 * looks up by the reference id from the fragment arguments. onCreate reads the arguments.
 * onCreateView inflates either the username/password/domain layout or, for login type 2, the
 * access-code layout, and wires each control found to this fragment's listeners. onResume either
 * restores remembered credentials, applies localized texts and shows the page, or requests an app
 * restart instead. A login ends in finishLogin, which is reached from the login buttons, from the
 * Done action or Enter through tryLogin, from the standard-way link, or from cancel3. finishLogin
 * reports finish or cancel to MainFlows, removes the fragment, and can write the username,
 * password or crypted credential, the domain and the login type into the task callbacks. The
 * cancelled and dismissed flags are shared by these paths and keep cancel3 from finishing twice.
 */
package app.dialog;

import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.controller.MainController;
import app.controller.MainFlows;
import app.device.LabeledChoice;
import app.errors.DeviceInfo;
import app.hosts.DomainSpinnerAdapter;
import app.bga.HintLinks;
import app.tasks.HostLoginTask;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.component.DomainSpinner;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.List;

public class HostLoginFragment
    extends CustomFragment
    implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, Cancellable
{
    /**
     * Tagged logger for the trace, debug, warning and error entries of this page.
     */
    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("FragmentHostLogin");

    /**
     * Tag of the fragment that opened this page, read from the arguments. It is passed to
     * MainFlows on start, finish, cancel and the switch to the standard login, and it is returned
     * as subtitle.
     */
    private String parentFragmentTag;

    /**
     * Key under which MainController holds the HostLoginTask. Every task lookup here uses it, and
     * when no task is found most methods skip their work.
     */
    private long referenceId;

    /**
     * Login type from the arguments. Value 2 selects the access-code layout, value 1 shows the
     * domain controls, and other values hide them.
     */
    private int loginType;

    /**
     * Filled in onCreateView. Which of these references stay null depends on the layout chosen for
     * the login type, so methods test them before use.
     */
    private EditText usernameField = null;
    private EditText passwordField = null;
    private EditText domainField = null;
    private DomainSpinner domainSpinner = null;
    private EditText accessCodeField = null;
    private Button loginButton = null;
    private CheckBox rememberCheckBox = null;
    private TextView standardWayButton = null;
    private TextView messageView = null;

    /**
     * Returned as the page title. It is filled from the task's host in onCreateView and stays
     * empty when no task exists.
     */
    private String hostDescription = "";

    /**
     * cancelled marks a cancel3 call. dismissed is set by finishLogin to its enableCallbacks
     * argument; once true, it blocks saving the remember choice, forces remember off in
     * restoreCredentials and makes cancel3 return early.
     */
    private boolean cancelled = false;
    private boolean dismissed = false;
    /**
     * True when the fragment was recreated from a saved instance, which makes onResume request a
     * restart.
     */
    private boolean savedState = false;

    /**
     * Field that should receive focus once texts are applied. It is set in onCreateView and
     * consumed once by updateTexts.
     */
    private EditText pendingFocus = null;

    /**
     * Called from the Done editor action and from Enter keys that no other case handles, and it
     * finishes the login only when the needed input is there. On the access-code layout an empty
     * code stops it. On the username layout, an empty username or password moves focus from
     * whichever of the two fields has it to the other, so Done in a filled username field with an
     * empty password jumps to the password.
     */
    private void tryLogin()
    {
        String username;
        String password;
        boolean username_focused;
        boolean password_focused;

        if (accessCodeField != null)
        {
            username = accessCodeField.getText().toString();
            if (username.equals(""))
            {
                return;     // try to login only if access code is given
            }
        }
        else
            if (usernameField != null && passwordField != null)
            {
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                username_focused = usernameField.isFocused();
                password_focused = passwordField.isFocused();

                // Both fields must be non-empty. If neither field has focus, nothing changes and
                // the method just returns.
                if (username.equals("") || password.equals(""))
                {
                    if (username_focused)
                    {
                        passwordField.requestFocus();
                    }
                    else
                        if (password_focused)
                        {
                            usernameField.requestFocus();
                        }
                    return;
                }
            }
            else
            {
                // Neither layout's input fields are present, so there is nothing to submit.
                return;
            }

        // With callbacks enabled, finishLogin reads the field values itself and writes them into
        // the task.
        finishLogin(true);
    }

    /**
     * Writes the remember choice into the task callbacks. It is ignored once finishLogin ran with
     * callbacks, so checkbox changes after submission do not reach the task.
     */
    private void saveRememberState(boolean enabled)
    {
        MainController mainCtl = MainController.getInstance();

        HostLoginTask task = (HostLoginTask) mainCtl.getTask(referenceId);
        if (task != null && !dismissed)
        {
            task.getCallbacks().setRememberHostLoginEnabled(enabled);
        }
    }

    /**
     * Sets the remember checkbox and prefills credentials from stored preferences. With updateGui
     * false, as called from onCreateView, the username layout gets the stored name and a masked
     * password. With true, as called from onResume, the username layout keeps its current text,
     * while the access-code layout gets a masked code. The stored crypted credential is kept in
     * the field's tag, and an added watcher clears the tag on any edit, so finishLogin sends the
     * stored credential only while the masked text is untouched.
     */
    private void restoreCredentials(boolean updateGui)
    {
        MainController mainCtl = MainController.getInstance();

        HostLoginTask task = (HostLoginTask) mainCtl.getTask(referenceId);
        if (null != task)
        {
            // Remember starts from the task's setting, but it is off after a finish with
            // callbacks.
            boolean enabled = !dismissed ? task.getCallbacks().isRememberHostLoginEnabled() : false;
            String name = (String) mainCtl.getPreference("hostloginname");
            String cc = (String) mainCtl.getPreference("hostlogincryptedcred");

            // check if remember is needed
            Boolean remember = true;
            // The argument can turn remembering off for this page, and without arguments
            // remembering stays allowed. A missing or empty stored crypted credential also turns
            // it off.
            if (getArguments() != null)
            {
                remember = getArguments().getBoolean("hostloginremember", true);
            }
            if (null == cc || cc.equals("") || remember == false)
            {
                enabled = false;
            }

            // Simplified login hides the box completely. When remembering is not allowed, the box
            // is INVISIBLE, so it still keeps its layout space.
            rememberCheckBox.setVisibility(
                DeviceInfo.isSimplifiedLogin() ? View.GONE : (remember ? View.VISIBLE : View.INVISIBLE));

            if (loginType != 2)
            {
                rememberCheckBox.setChecked(enabled);

                // The fixed remote-user name marks a stored access-code login, which must not be
                // filled into the username and password fields.
                boolean isSessionOnlyLogin = "MiviLinRemoteUser".equals(name);

                // text handling
                if (enabled && !isSessionOnlyLogin)
                {
                    // Only on view creation. The onResume call passes updateGui true and leaves
                    // the fields as they are, so text typed before a resume stays.
                    if (!updateGui)
                    {
                        usernameField.setText(name);
                        usernameField.setSelection(name.length());

                        // Eight asterisks are shown as the masked password, with the cursor placed
                        // after them, while the crypted credential goes into the tag.
                        passwordField.setText("********");
                        passwordField.setSelection(8);
                        passwordField.setTag(cc);

                        // attach to password, to remove cc on any change
                        passwordField.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            {
                            }

                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                passwordField.setTag(null);
                            }
                        });
                    }
                }
                else if (!updateGui)
                {
                    // When remembering is off or the stored login is a session-only name, the
                    // fields are emptied and no crypted credential is attached.
                    usernameField.setText("");
                    passwordField.setText("");
                    passwordField.setTag(null);
                }

                // With remember off, the stored login preferences are also removed, through
                // clearCredentials.
                if (enabled == false)
                {
                    clearCredentials();
                }
            }
            else
            {
                // On the access-code layout, only a remembered remote-user login is shown, and
                // only from onResume. It appears as a masked code with the crypted credential in
                // the tag.
                rememberCheckBox.setChecked(enabled);
                if (enabled)
                {
                    if (name.equals("MiviLinRemoteUser") && updateGui)
                    {
                        accessCodeField.setText("********");
                        accessCodeField.setTag(cc);

                        // attach to passcode, to remove cc on any change
                        accessCodeField.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            {
                            }

                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                accessCodeField.setTag(null);
                            }
                        });
                    }
                }
                else
                {
                    // With remember off, this branch clears the code and removes the four stored
                    // login preferences directly, without switching the selected host the way
                    // clearCredentials does.
                    accessCodeField.setText("");
                    mainCtl.removePreference("hostloginname");
                    mainCtl.removePreference("hostloginpassword");
                    mainCtl.removePreference("hostlogindomain");
                    mainCtl.removePreference("hostlogincryptedcred");
                }
            }
        }
    }

    /**
     * Applies localized hints and labels to whichever controls the inflated layout has, picks the
     * message for the login type, styles the standard-way label, and finally schedules focus for
     * pendingFocus. It is called from onResume after restoreCredentials.
     */
    private void updateTexts()
    {
        MainController mainCtl = MainController.getInstance();

        if (usernameField != null)
        {
            usernameField.setHint(mainCtl.getLocalizationHandler().getMessage(35));
        }

        if (passwordField != null)
        {
            passwordField.setHint(mainCtl.getLocalizationHandler().getMessage(123));
        }

        if (domainSpinner != null)
        {
            domainSpinner.setPrompt(mainCtl.getLocalizationHandler().getMessage(474));
            // Lets the spinner take focus in touch mode as well.
            domainSpinner.setFocusableInTouchMode(true);
        }

        if (domainField != null)
        {
            domainField.setHint(mainCtl.getLocalizationHandler().getMessage(574));
        }

        mainCtl.applyLocalization(rememberCheckBox, 25);
        mainCtl.applyLocalization(loginButton, 407);

        if (accessCodeField != null)
        {
            accessCodeField.setHint(mainCtl.getRawMessage(278));
        }

        // Type 2 with an access-code field and type 1 with a domain field each get their own
        // message. Types 3, 8 and 9 keep the layout's text, and every other case gets the general
        // message. Example: type 1 on a layout without domainField falls through to the general
        // message.
        if (messageView != null)
        {
            if (loginType == 2 && accessCodeField != null)
            {
                mainCtl.applyLocalization(messageView, 366);
            }
            else if (loginType == 1 && domainField != null)
            {
                mainCtl.applyLocalization(messageView, 336);
            }
            else if (loginType == 8 || loginType == 9 || loginType == 3)
            {
                // no message for these login types
            }
            else
            {
                mainCtl.applyLocalization(messageView, 494);
            }

            // Underline the standard way button label
            if (null != standardWayButton)
            {
                String buttonLabel = mainCtl.getRawMessage(359);
                SpannableString spanString = new SpannableString(buttonLabel);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

                // Colors come from an XML color state list. If loading fails, the exception is
                // swallowed and the label stays underlined without the color span.
                ColorStateList csl = null;
                try
                {
                    XmlResourceParser xrp = messageView.getResources().getXml(R.xml.spannabletext);
                    csl = ColorStateList.createFromXml(messageView.getResources(), xrp);
                }
                catch (Exception e)
                {
                }
                if (null != csl)
                {
                    // Applies the loaded color list as both the text color and the link color of
                    // the whole label.
                    spanString.setSpan(new TextAppearanceSpan(null, 0, 0, csl, csl), 0, spanString.length(), 0);
                }
                standardWayButton.setText(spanString);
            }
        }

        // The reference is cleared before the post, so focus is requested once per created view.
        // The request runs 150 ms later on the handler of the calling thread, not inside this
        // call.
        if (null != pendingFocus)
        {
            final EditText pending = pendingFocus;
            pendingFocus = null;
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    pending.requestFocus();
                    pending.performClick();
                }
            }, 150);
        }
    }

    /**
     * Removes the four stored login preferences. When a task exists, the selected-host preference
     * is switched to the task's host for the removal and then set back to the previous value.
     * Without a task, the removal happens under whatever host is currently selected.
     */
    private void clearCredentials()
    {
        MainController mainCtl = MainController.getInstance();

        HostLoginTask task = (HostLoginTask) mainCtl.getTask(referenceId);
        String hostId = "";
        if (task != null)
        {
            hostId = (String) mainCtl.getPreference("selectedhost");
            mainCtl.setPreference("selectedhost", task.getHost().hostId);
        }

        mainCtl.removePreference("hostloginname");
        mainCtl.removePreference("hostloginpassword");
        mainCtl.removePreference("hostlogincryptedcred");
        mainCtl.removePreference("hostlogindomain");

        // restore the previously selected host
        if (task != null)
        {
            mainCtl.setPreference("selectedhost", hostId);
        }
    }

    /**
     * Dismisses this page and, if requested, hands the entered credentials to the login task.
     */
    public boolean finishLogin(boolean enableCallbacks)
    {
        // Reports finish or cancel to MainFlows and removes this fragment in every case. Only with
        // enableCallbacks and a found task does it fill the task callbacks, and only then does it
        // return true. The standard-way link passes false, so the task gets neither credentials
        // nor a ready flag.
        logger.trace("dismiss(" + enableCallbacks + ")", FileLogger.ZONE_V + FileLogger.ZONE_K);

        // From here on, saveRememberState and restoreCredentials ignore the task's remember
        // setting and cancel3 returns early. A finish without callbacks leaves this false.
        dismissed = enableCallbacks;

        MainController mainCtl = MainController.getInstance();

        if (cancelled == false)
        {
            MainFlows.Companion.onHostLoginFinished(parentFragmentTag, referenceId);
        }
        else
        {
            MainFlows.Companion.onHostLoginCancelled(parentFragmentTag, referenceId);
        }

        MainFlows.Companion.removeFragment(this);

        HostLoginTask task = (HostLoginTask) mainCtl.getTask(referenceId);
        if (null != task)
        {
            if (enableCallbacks)
            {
                Host host = task.getCallbacks().getHost();
                String username = "";
                String password = "";
                String cryptedCredential = "";
                // The branch below uses the host's own login type, while the value sent back
                // further down is the page's loginType argument.
                int currentLoginType = host.getLoginType();

                if (cancelled == false)
                {
                    if (currentLoginType == 2)
                    {
                        // For host type 2, the access code is used whenever that field exists,
                        // sent under the fixed remote-user name. If the field is missing and the
                        // username layout is also incomplete, empty strings are sent.
                        if (accessCodeField != null || usernameField == null || passwordField == null)
                        {
                            if (accessCodeField != null)
                            {
                                username = "MiviLinRemoteUser";
                                password = accessCodeField.getText().toString();
                                cryptedCredential = (String) accessCodeField.getTag();
                            }
                        }
                        else
                        {
                            username = usernameField.getText().toString();
                            password = passwordField.getText().toString();
                            cryptedCredential = (String) passwordField.getTag();
                        }
                    }
                    else
                    {
                        // Other host types take the username, the password and the password
                        // field's tag.
                        username = usernameField.getText().toString();
                        password = passwordField.getText().toString();
                        cryptedCredential = (String) passwordField.getTag();
                    }

                    task.getCallbacks().setHostUserName(username);

                    // A non-empty tag means the remembered masked credential was not edited, so
                    // the crypted value is sent and the password cleared. Otherwise the typed
                    // password is sent and the crypted value emptied, so the task never receives
                    // both.
                    if (cryptedCredential != null && cryptedCredential.length() > 0)
                    {
                        task.getCallbacks().setHostCryptedCredential(cryptedCredential);
                        task.getCallbacks().setHostPassword("");
                    }
                    else
                    {
                        task.getCallbacks().setHostCryptedCredential("");
                        task.getCallbacks().setHostPassword(password);
                    }

                    // Domain
                    String domain = "";
                    // Both domain controls exist only on the username layout. A visible spinner
                    // supplies the selected item's value, and a visible text field then overrides
                    // it. Example: spinner hidden and field showing "sales" sends "sales"; both
                    // hidden sends an empty domain.
                    if (domainSpinner != null && domainField != null)
                    {
                        if (domainSpinner.getVisibility() == View.VISIBLE)
                        {
                            LabeledChoice selectedDomain = (LabeledChoice) domainSpinner.getSelectedItem();
                            if (null != selectedDomain)
                            {
                                domain = selectedDomain.getValue();
                            }
                            else
                            {
                                logger.debug("Selected item of domainSpinner is null.", FileLogger.ZONE_V + FileLogger.ZONE_K);
                            }
                        }
                        if (domainField.getVisibility() == View.VISIBLE)
                        {
                            domain = domainField.getText().toString(); // Overwrite domain from Spinner (even if empty)
                        }
                    }
                    else
                    {
                        logger.error("Cannot find domain edit text!", FileLogger.ZONE_V + FileLogger.ZONE_K);
                    }

                    task.getCallbacks().setHostDomain(domain);
                    task.getCallbacks().setHostLoginType(loginType);
                }

                // The ready flag tells the task whether credentials were supplied. A cancel still
                // reaches this point and marks them not ready without writing any credential
                // fields.
                if (cancelled)
                {
                    task.getCallbacks().setHostCredentialsReady(false);
                }
                else
                {
                    task.getCallbacks().setHostCredentialsReady(true);
                }

                return true;
            }
        }

        // Reached when no task was found or when callbacks were not requested.
        return false;
    }

    // *****************************************************************************************************************
    // LIFECYCLE METHODS ***********************************************************************************************
    // *****************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments supply the parent tag, the task reference id and the login type. Without
        // arguments these stay null, 0 and 0, and type 0 selects the username layout with hidden
        // domain controls.
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            this.parentFragmentTag = arguments.getString("parentFragmentTag");
            this.referenceId = arguments.getLong("referenceID");
            this.loginType = arguments.getInt("loginType");
        }

        // A non-null saved state means the system recreated this fragment, which onResume answers
        // with a restart request.
        savedState = (savedInstanceState != null);

        MainController tempMainController = MainController.getInstance();
        tempMainController.sendCommand("Host login page created.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        MainController mainCtl = MainController.getInstance();

        // Login type 2 inflates the access-code layout and leaves the username, password and
        // domain fields null. Any other type inflates the username layout and leaves
        // accessCodeField and standardWayButton null.
        if (loginType != 2)
        {
            view = inflater.inflate(R.layout.fragment_host_login, container, false);

            usernameField = (EditText) view.findViewById(R.id.txt_host_username);
            passwordField = (EditText) view.findViewById(R.id.txt_host_password);
            domainSpinner = (DomainSpinner) view.findViewById(R.id.spinner_domain);
            domainField = (EditText) view.findViewById(R.id.txt_host_domain);
            rememberCheckBox = (CheckBox) view.findViewById(R.id.remember_host_login);
            loginButton = (Button) view.findViewById(R.id.host_login_button);
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_host_login_accesscode, container, false);

            accessCodeField = (EditText) view.findViewById(R.id.txt_host_accesscode);
            rememberCheckBox = (CheckBox) view.findViewById(R.id.remember_host_login_access);
            loginButton = (Button) view.findViewById(R.id.host_login_access_button);
            standardWayButton = (TextView) view.findViewById(R.id.host_login_standard_way_button);
        }

        // Without a network, the top panel is hidden.
        if (MainController.isNetworkUnavailable())
        {
            ((LinearLayout) view.findViewById(R.id.hlTopPanel)).setVisibility(View.GONE);
        }

        messageView = (TextView) view.findViewById(R.id.txt_hostlogin_message);

        if (rememberCheckBox != null)
        {
            rememberCheckBox.setOnCheckedChangeListener(this);
        }

        // The task's host supplies the title and is bound into the layout. Without a task,
        // hostDescription stays empty.
        HostLoginTask task = (HostLoginTask) mainCtl.getTask(referenceId);
        Host host = null;
        if (task != null)
        {
            host = task.getCallbacks().getHost();
            hostDescription = host.hostDescription;
            mainCtl.bindHostItem(view, host, false);
        }

        // Holds ids from both layouts, and ids missing from the inflated layout are skipped. Each
        // view found gets the key listener. Edit texts also get the text watcher and the Done
        // handling, and buttons and plain text views get the click listener. CheckBox is a Button
        // subclass, so checkboxes take the Button branch, and the spinner only gets the key
        // listener.
        int usernameKeys[] =
                {
                        R.id.txt_host_username,
                        R.id.txt_host_password,
                        R.id.spinner_domain,
                        R.id.txt_host_domain,
                        R.id.txt_host_accesscode,
                        R.id.remember_host_login,
                        R.id.remember_host_login_access,
                        R.id.host_login_button,
                        R.id.host_login_access_button,
                        R.id.host_login_standard_way_button,
                };

        for (int key : usernameKeys)
        {
            View keyEdit = view.findViewById(key);
            if (keyEdit != null)
            {
                keyEdit.setOnKeyListener(this);
                if (keyEdit instanceof EditText)
                {
                    EditText keyTextEdit = (EditText) keyEdit;
                    keyTextEdit.addTextChangedListener(this);
                    keyTextEdit.setOnEditorActionListener(this);
                }
                else
                    if (keyEdit instanceof Button)
                    {
                        Button buttonEdit = (Button) keyEdit;
                        buttonEdit.setOnClickListener(this);
                    }
                    else
                        if (keyEdit instanceof CheckBox)
                        {
                            CheckBox checkBoxEdit = (CheckBox) keyEdit;
                            checkBoxEdit.setOnClickListener(this);
                        }
                        else
                            if (keyEdit instanceof TextView)
                            {
                                TextView statusUsernameEdit = (TextView) keyEdit;
                                statusUsernameEdit.setOnClickListener(this);
                            }
            }
        }

        // The fields are prefilled from stored credentials before the domain setup below runs.
        restoreCredentials(false); // restore on view creation

        if (loginType != 2)
        {
            Host host2 = null;
            if (task != null)
            {
                host2 = task.getHost();
            }

            List<LabeledChoice> domains = null;
            if (host2 != null)
            {
                domains = host2.getLoginDomains();
            }

            // Only login type 1 shows domain controls; every other type hides both of them.
            if (loginType != 1)
            {
                if (domainField != null)
                {
                    domainField.setVisibility(View.GONE);
                }
                if (domainSpinner != null)
                {
                    domainSpinner.setVisibility(View.GONE);
                }
            }
            else
            {
                /*
                 * Host login type 1
                 */
                if (domainSpinner != null)
                {
                    // An adapter already attached to the spinner is reused; otherwise a new one is
                    // attached. The host's domains are loaded into it when the host provides them.
                    DomainSpinnerAdapter spinnerAdapter = (DomainSpinnerAdapter) domainSpinner.getAdapter();
                    if (null == spinnerAdapter)
                    {
                        spinnerAdapter = new DomainSpinnerAdapter();
                        domainSpinner.setAdapter(spinnerAdapter);
                    }

                    if (domains != null)
                    {
                        spinnerAdapter.setDomains(domains);
                    }

                    // The spinner is shown only when the adapter has entries. An existing adapter
                    // selection is kept. Otherwise the last domain used for login is selected if
                    // it is listed, and failing that the adapter's own selected position if it is
                    // not negative; with neither, the spinner keeps its default.
                    if (spinnerAdapter.getCount() > 0)
                    {
                        // Last domain we logged in with
                        String lastHostDomain = (String) mainCtl.getPreference("hostlogindomain");
                        domainSpinner.setAdapter(spinnerAdapter);
                        domainSpinner.setOnItemSelectedListener(spinnerAdapter);

                        // Restore the previous selection
                        if (!spinnerAdapter.hasSelection())
                        {
                            int lastDomainIdx = spinnerAdapter.indexOfDomain(lastHostDomain);
                            int selectedDomainIdx = spinnerAdapter.findSelectedPosition();
                            if (lastDomainIdx != AdapterView.INVALID_POSITION)
                            {
                                domainSpinner.setSelection(lastDomainIdx);
                                spinnerAdapter.setSelectedPosition(lastDomainIdx);
                            }
                            else
                                if (selectedDomainIdx >= 0)
                                {
                                    domainSpinner.setSelection(selectedDomainIdx);
                                    spinnerAdapter.setSelectedPosition(selectedDomainIdx);
                                }
                        }
                        else
                        {
                            domainSpinner.setSelection(spinnerAdapter.getSelectedPosition());
                        }
                        domainSpinner.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        domainSpinner.setVisibility(View.GONE);
                    }
                }

                // The text field is the fallback: it is shown only when the spinner is missing or
                // hidden, and it is prefilled with the last login domain.
                if (domainField != null)
                {
                    // When host supports domains and we have a domain spinner, we will only show this one
                    if (domainSpinner != null && domainSpinner.getVisibility() == View.VISIBLE)
                    {
                        domainField.setVisibility(View.GONE);
                    }
                    else
                    {
                        domainField.setVisibility(View.VISIBLE);
                        domainField.setText((String) mainCtl.getPreference("hostlogindomain"));
                    }
                }
            }
        }

        // The first text field of the inflated layout receives focus later, in updateTexts.
        if (null != usernameField)
        {
            pendingFocus = usernameField;
        }
        else
            if (null != accessCodeField)
            {
                pendingFocus = accessCodeField;
            }
        HintLinks.bindHintLink(494, 0, view);

        return view;
    }

    /**
     * Runs after every edit in any watched field, including programmatic prefills, and enables
     * both login and remember only when the required input is present. On the username layout,
     * both username and password must be non-empty, and, unless login is simplified, a visible
     * domain field must not be empty. On the access-code layout, the code must not be empty.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        if (loginType != 2)
        {
            boolean enabled = (usernameField != null && passwordField != null && usernameField.length() > 0 && passwordField.length() > 0);

            // an empty visible domain field disables login
            if (!DeviceInfo.isSimplifiedLogin())
            {
                if (domainField != null && domainField.getVisibility() == View.VISIBLE)
                {
                    if (domainField.getText().toString() == null || domainField.getText().toString().length() >= 1)
                    {
                    }
                    else
                    {
                        enabled = false;
                    }
                }
            }

            loginButton.setEnabled(enabled);
            rememberCheckBox.setEnabled(enabled);
        }
        else
        {
            loginButton.setEnabled(accessCodeField != null && accessCodeField.length() > 0);
            rememberCheckBox.setEnabled(accessCodeField != null && accessCodeField.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public String getTitle()
    {
        return hostDescription;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Both flags are read from MainController on every resume, so a controller that stopped
        // being ready while paused also leads to a restart.
        boolean needsRestart = !MainController.getInstance().isReady();
        boolean needsRestartAppRegistered = !MainController.getInstance().isDeviceRegistered();

        // restart the app if state was restored or the controller is not ready and registered,
        // else restore credentials
        if (savedState || needsRestart || needsRestartAppRegistered)
        {
            AppRestartManager.requestRestart(this);
            return;
        }
        else
        {
            // Credentials are restored first, then localized texts are applied and focus is
            // scheduled, and then the screen is shown.
            restoreCredentials(true);
            updateTexts();
            showScreen();
        }
    }

    @Override
    public String getSubtitle3()
    {
        // Returns the parent fragment tag from the arguments.
        return parentFragmentTag;
    }

    @Override
    public void onStart()
    {
        // The parent is notified before the base onStart runs.
        MainFlows.Companion.notifyParent(parentFragmentTag, referenceId);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // Only the remember checkbox is handled, and its new state goes to the task through
        // saveRememberState.
        if (button.equals(rememberCheckBox))
        {
            saveRememberState(rememberCheckBox.isChecked());
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.host_login_button:
            case R.id.host_login_access_button:

                // an unchecked remember box removes the stored credentials
                if (rememberCheckBox != null && rememberCheckBox.isChecked() == false)
                {
                    clearCredentials();
                }

                // Submits with callbacks on, so the current field values and the ready flag reach
                // the task.
                finishLogin(true);
                break;

            case R.id.host_login_standard_way_button:
                // The standard-way link finishes without callbacks, so the task gets no
                // credentials and no ready flag, and then opens the standard login for the same
                // parent and task. containsDomainInfo is 1 when the host has login domain info; if
                // the lookup throws, for example because no task exists, the catch leaves it at 0.
                finishLogin(false);
                int containsDomainInfo = 0;
                try
                {
                    HostLoginTask task = (HostLoginTask) MainController.getInstance().getTask(referenceId);
                    containsDomainInfo = task.getHost().getLoginDomainInfo() == null ? 0 : 1;
                }
                catch (Exception e)
                {
                }
                MainFlows.Companion.openStandardLogin(
                        parentFragmentTag,
                        referenceId,
                        containsDomainInfo, null,
                        false);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the Done action submits; any other action returns false and gets the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            tryLogin();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        boolean pressHandled = false;

        // Keys are acted on when released. A key-down returns false so that default handling still
        // sees it.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            return false;
        }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SPACE:
                if (view instanceof CheckBox)
                {
                    CheckBox editCheckBox = (CheckBox) view;
                    // Toggling through setChecked also fires onCheckedChanged for the remember
                    // box, which stores the new state in the task.
                    editCheckBox.setChecked(!editCheckBox.isChecked());
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (view.getId() == R.id.host_login_button
                    || view.getId() == R.id.host_login_access_button)
                {
                    finishLogin(true);
                    pressHandled = true;
                }

                // Enter on the domain spinner opens its drop-down instead of submitting.
                if (view.getId() == R.id.spinner_domain)
                {
                    ((Spinner) view).performClick();
                    pressHandled = true;
                }

                if (view.getId() == R.id.remember_host_login
                    || view.getId() == R.id.remember_host_login_access)
                {
                    CheckBox editCheckBox = (CheckBox) view;
                    editCheckBox.setChecked(!editCheckBox.isChecked());
                    pressHandled = true;
                }

                if (pressHandled)
                {
                    return true;
                }

                // Enter in any other view, such as a text field, goes through tryLogin and is
                // consumed even when tryLogin submits nothing.
                tryLogin();
                return true;

            case KeyEvent.KEYCODE_BACK:
                // Back cancels the login, so the task is told that no credentials are ready.
                cancel3(false);
                return true;
        }
        return false;
    }

    @Override
    public boolean cancel3(boolean reserved)
    {
        // A repeated cancel, or a cancel after a finish with callbacks, only logs a warning and
        // returns the dismissed flag.
        if (cancelled || dismissed)
        {
            logger.warning("cancel(" + reserved + ") but already cancelled or finished", FileLogger.ZONE_V + FileLogger.ZONE_Z);
            return dismissed;
        }
        logger.trace("cancel(" + reserved + ")", FileLogger.ZONE_V + FileLogger.ZONE_Z);

        // The flag must be set before finishLogin, because finishLogin reads it to report a cancel
        // and to mark the credentials as not ready. The result is true when a task was found and
        // notified.
        cancelled = true;
        boolean dismissed = finishLogin(true);
        return dismissed;
    }
}

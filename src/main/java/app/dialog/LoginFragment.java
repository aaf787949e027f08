/*
 * Runs sign-in to a site, either through a login web page in a WebView4CLS or through native
 * username and password fields, and hands the credentials to a ClsLoginTask via the
 * SiteConnectionController. loadLoginPage is the central step: a stored login name and pass ticket
 * start the task at once, otherwise it loads the login URL (or a bundled HTML asset), and without
 * network it shows the no-network alert instead. Results come back through handleLoadResult for
 * page loads and through onSuccess, onError and onReference for the task; each task result clears
 * loginTask, and failures and cancels call reload2 to load the page again. loadState records
 * progress, is saved across recreation, blocks reload2 while LOGGING_IN, and drives the focus-time
 * reloads in isValidRsaId. applyLayoutSize sizes the web view inside its frame and is re-run after
 * layout, orientation and page-load changes through the shared Handler.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.Ignition;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import app.controller.ForegroundWatcher;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.debugconfig.DeviceUtils;
import app.errors.AppInfo;
import app.errors.DeviceInfo;
import app.events.ConfirmMessage;
import app.events.NotificationQueue;
import app.bga.FeedbackUtil;
import app.prefs.AppSettings;
import app.tasks.BaseAsyncTask;
import app.tasks.ClsLoginTask;
import app.tasks.PreLoginConfigTask;
import app.tasks.TaskCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Acts as click listener for the retry button and key listener for the web view, both set in
 * onCreateView. The TaskCallback and ReferenceCallback methods receive task results and progress
 * cancels keyed by a long reference, which is matched against the task's start time when the task
 * cannot be looked up.
 */
public class LoginFragment extends TrackedFragment
        implements View.OnClickListener, ReferenceCallback, TaskCallback, View.OnKeyListener {
    /**
     * Order matters: onCreateView shows the web view for any state greater than or equal to
     * STATE_LOADING, so LOADING, LOGGING_IN and LOGGED_IN all count as visible states.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_NOT_LOGGED_IN = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOGGING_IN = 2;
    private static final int STATE_LOGGED_IN = 3;

    /**
     * Marks that no web-part height has been recorded yet; applyLayoutSize then falls back to the
     * content frame's own height.
     */
    private static final int INVALID_WEBPART_HEIGHT = -1;

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentCLS");

    /**
     * False in this code; when true, loadLoginPage loads the bundled HTML asset with loadData
     * instead of the login URL.
     */
    private static boolean useDirectContent = false;

    private Menu menu;

    /**
     * Set to the inverse of showProgress when a page load starts. While true, reportPageProgress
     * and onPageLoadStarted send nothing, and a non-failing load result clears it again.
     */
    private boolean progressCancelled;
    private int loadState = STATE_NONE;
    /**
     * Starts at -1 so the first configuration change always differs and re-applies the layout;
     * saved and restored across recreation.
     */
    private int lastOrientation = -1;

    /**
     * Passed as clearCaches to reload2 on the first focus with unknown state, so when it is true
     * the stored autologin is cleared before the page loads.
     */
    private boolean stayOnSiteLogin;

    /**
     * Locale string used for the last page load; isValidRsaId compares it with the current locale
     * and reloads the page when they differ.
     */
    private String lastLocale = null;

    private FrameLayout contentFrame = null;
    private LinearLayout webPartLayout = null;
    private WebView4CLS webView = null;
    private LinearLayout webViewBorder = null;
    private LinearLayout noNetAlert = null;

    private Button retryButton = null;

    private EditText usernameField, passwordField;
    private CheckBox keepLoggedInBox;
    private Button loginButton;

    /**
     * Created lazily by loadLoginPage and loginWithPassword and set to null after every onSuccess,
     * onError and onReference. Its start time serves as the reference that keys progress dialogs
     * and matches incoming callbacks.
     */
    private ClsLoginTask loginTask = null;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread that ran onCreate. The layout listener and the delayed layout and reload calls all
     * rely on it being set before onCreateView.
     */
    Handler handler = null;

    /**
     * Written by the web-part layout listener and read by applyLayoutSize.
     */
    private volatile int lastWebPartHeight = INVALID_WEBPART_HEIGHT;
    /**
     * Resource id looked up by name in onCreateView; it stays 0 when the layout has no retry
     * button, and onClick compares clicked views against it.
     */
    private int retryButtonId = 0;

    /**
     * Passes the connection controller's server URL override to connectToServer as the site id.
     */
    private String getSiteId() {
        return MainController.getInstance().getConnectionController(true).getServerUrlOverride();
    }

    /**
     * Compares the English text of localized message 44 with its text in the current language. If
     * either is missing or both match, the UI is treated as untranslated: a device locale such as
     * de_DE becomes en_US, while en_GB stays as it is. If the texts differ, the device locale is
     * returned unchanged.
     */
    private String getLocaleString() {

        String loginButtonText = MainController.getInstance().getLocalizationHandler()
                                               .getMessageForLanguage(44, "en");
        String loginButtonTextCurrent = MainController.getInstance().getLocalizationHandler()
                                                      .getMessage(44);

        String localeString = Locale.getDefault().toString();

        // Default in English
        if (loginButtonText == null || loginButtonTextCurrent == null || loginButtonText.equals(
                loginButtonTextCurrent)) {
            if (!localeString.startsWith("en")) // Except if a different variant of English is already used we use default en_US
            {
                localeString = "en_US";
            }
        }
        return localeString;
    }

    private String getSiteUrl() {
        return MainController.getInstance().getConnectionController(true).getSiteUrl();
    }

    private String getLoginUrlForUser() {
        Boolean CLSForceCaptcha =
                (Boolean) MainController.getInstance().getPreference("CLSForceCaptcha");

        String username = (String) MainController.getInstance().getPreference("loginname");

        return resolveLoginUrl(username, CLSForceCaptcha);
    }

    private String resolveLoginUrl(String forcedUsername, boolean forceCaptcha) {
        String loginUrl;
        if (!AppInfo.isOfflineMode()) {

            String locale = getLocaleString();
            locale = locale.replace('_', '-');

            Boolean loginRemember =
                    (Boolean) MainController.getInstance().getPreference("loginremember");

            if (loginRemember == null) {
                loginRemember = true;
            }

            loginUrl = MainController.getInstance()
                                     .getConnectionController(true)
                                     .getLoginUrl(forcedUsername,
                                                  false,
                                                  locale,
                                                  true,
                                                  forceCaptcha,
                                                  loginRemember);

            loginUrl = trimUrlSuffix(loginUrl);

        } else {
            loginUrl = getSiteUrl();

            if (!loginUrl.toLowerCase().startsWith("http")) {
                loginUrl = "https://" + loginUrl;
            }
        }
        return loginUrl;
    }

    /**
     * Cuts the URL at the first triple slash, or at the first triple backslash when there is no
     * triple slash. For example, host/login///next becomes host/login. Null and URLs with neither
     * marker come back unchanged.
     */
    private String trimUrlSuffix(String url) {
        if (url != null && (url.contains("///") || url.contains("\\\\\\")))
            // The string contains the extra stuff for redirect so cut it of.
        {
            int pos = url.indexOf("///");
            if (pos == -1) {
                pos = url.indexOf("\\\\\\");
            }
            if (pos != -1) {
                url = url.substring(0, pos);
            }
        }
        return url;
    }

    //region PASSWORD TICKET
    private static String sha256Hex(String plainPassword)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes of the text with SHA-256 and returns the 32 bytes as 64 lowercase
        // hex digits.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.reset();
        byte[] pwHash = sha.digest(plainPassword.getBytes("UTF-8"));
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < pwHash.length; i++) {
            // Adding 0x100 to the unsigned byte gives a value from 0x100 to 0x1FF, which always
            // prints as three hex digits. substring(1) drops the leading 1, so byte 0x0A prints as
            // 10a and becomes 0a, keeping the leading zero.
            String hex = Integer.toString((pwHash[i] & 0xff) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }
    //endregion

    //region New Login API Method
    private void loadLoginPage(boolean showProgress, boolean streictRefresh, String reason) {
        // Chooses among three paths: sign in at once with a stored ticket, load the login page, or
        // show the no-network alert. reload2 is its only caller here, and reload2 skips it while a
        // login is in progress. The reason string is used only for logging.
        log.trace("load() reason: " + reason, FileLogger.INFO);

        MainController mainController = MainController.getInstance();

        SiteConnectionController connectionController =
                mainController.getConnectionController(true);

        // When the network is up, any network error dialog left open by an earlier failure is
        // closed before loading again.
        boolean isConnected = FeedbackUtil.ensureNetworkConnected(
                MainController.getInstance().getContext());

        if (isConnected) {
            BaseActivityImpl currentScreenController =
                    MainController.getInstance().getCurrentScreenController();

            if (currentScreenController != null) {
                NotificationQueue notificationQueue = currentScreenController.getListener();

                if (notificationQueue != null) {
                    notificationQueue.closeNetworkErrorDialog();
                }
            }
        }

        // Each task result clears loginTask, so a new task is made here for every load that
        // follows a result. Registration with the connection controller happens on every call.
        if (loginTask == null) {
            loginTask = new ClsLoginTask(getFragmentTag());
        }

        if (loginTask != null) {
            connectionController.registerTask(loginTask);
        }

        boolean needStartTask = true;

        // A strict refresh skips this branch even when the network is up, so it ends in the else
        // branch below. There the web view is hidden, the no-network alert with its retry button
        // is shown, and the state becomes NOT_LOGGED_IN. onError and handleLoadResult request this
        // path through their strictRefresh argument.
        if (isConnected && !streictRefresh) {
            if (noNetAlert != null) {
                noNetAlert.setVisibility(View.INVISIBLE);
            }
            if (!DeviceInfo.isDirectLogin()) {
                String loginName = null;

                if (loginTask != null) {
                    //Here we can ask the CLS about user name and passticket.
                    Boolean loginRemember =
                            (Boolean) mainController.getPreference("loginremember");
                    String loginPassTicket =
                            (String) mainController.getPreference("loginpassticket");
                    loginName = (String) mainController.getPreference("loginname");

                    // A stored sign-in needs the remember flag on and both a non-empty login name
                    // and a non-empty pass ticket; otherwise the web page is loaded.
                    if (loginRemember && (loginName != null && loginName.length() > 0) &&
                        (loginPassTicket != null && loginPassTicket.length() > 0)) {
                        // First remove compatibility password
                        MainController.getInstance().removePreference("loginpassword");

                        // LOGGING_IN is set before the task starts, so reload2 ignores reload
                        // requests until a result arrives.
                        setState(STATE_LOGGING_IN);
                        loginWithStoredTicket(loginName, loginPassTicket, showProgress);
                        // Skips the page load below, because the stored ticket is already being
                        // used.
                        needStartTask = false;
                    }
                }

                // Without a web view the page's own fields are the sign-in page: nothing to load.
                if (needStartTask && webView != null) {
                    log.logBanner("LOADING CLS");
                    webView.setVisibility(View.VISIBLE);
                    webViewBorder.setVisibility(View.VISIBLE);
                    setState(STATE_LOADING);

                    lastLocale = getLocaleString();
                    // A caller that asked for no progress also gets no page-progress updates for
                    // this load.
                    progressCancelled = !showProgress;

                    connectionController.reconnectToWsServer();

                    // The web view's session data for the site is cleared before the login page is
                    // loaded again.
                    this.webView.clearSessionData(getSiteUrl());

                    Boolean CLSForceCaptcha =
                            (Boolean) mainController.getPreference("CLSForceCaptcha");

                    if (!useDirectContent) {
                        // loginName here is the stored login name, which may be null; it is passed
                        // as the forced user name for the URL.
                        webView.loadUrl(resolveLoginUrl(loginName, CLSForceCaptcha));
                    } else {
                        // readLine strips line terminators, so the asset's lines are joined with
                        // nothing between them.
                        try {
                            StringBuilder sb = new StringBuilder();
                            InputStream is = getActivity().getResources()
                                                          .getAssets()
                                                          .open("directwebviewcontent.html");
                            BufferedReader reader =
                                    new BufferedReader(new InputStreamReader(is, "UTF-8"));

                            String nextLine;

                            while ((nextLine = reader.readLine()) != null) {
                                sb.append(nextLine);
                            }

                            reader.close();
                            webView.loadData(sb.toString(), "text/html", "UTF-8");
                        } catch (Exception ex) {
                            log.error(ex.toString(), FileLogger.INFO);
                        }
                    }
                }
            } else {
                // The direct-login path never shows the web page. A stored ticket signs in with
                // autologin on; otherwise PreLoginConfigTask is started.
                boolean loginRemember = (Boolean) mainController.getPreference("loginremember");
                String loginPassTicket = (String) mainController.getPreference("loginpassticket");
                String loginName = (String) mainController.getPreference("loginname");

                if (loginRemember && (loginName != null && loginName.length() > 0) &&
                    (loginPassTicket != null && loginPassTicket.length() > 0)) {
                    setState(STATE_LOGGING_IN);

                    loginWithTicket(loginName, loginPassTicket, true, showProgress);
                } else {
                    new PreLoginConfigTask().start();
                }
            }
        } else {
            // Without a web view, only the views that exist are toggled; the layout update is
            // posted to the handler to run 100 ms later.
            if (this.webView != null) {
                this.webView.setVisibility(View.INVISIBLE);
            }
            if (webViewBorder != null) {
                webViewBorder.setVisibility(View.INVISIBLE);
            }
            if (noNetAlert != null) {
                noNetAlert.setVisibility(View.VISIBLE);
            }

            setState(STATE_NOT_LOGGED_IN);

            lastLocale = getLocaleString();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLayout();
                }
            }, 100);
        }
    }

    /**
     * Used by the web-page path. It does not call registerTask or connectToServer, because
     * loadLoginPage has already registered the task. It clears the session id, sets the name and
     * ticket, forces remember on, and starts the task.
     */
    private void loginWithStoredTicket(final String username, final String password,
                                       boolean showProgress) {
        log.logBanner("LOGIN TO THE SITE WITH TICKET");
        if (showProgress && loginTask != null)
        {
            // The progress bar is keyed by the fragment tag and the task's start time; later
            // closeProgressBar and sendProgressUpdate calls must pass the same pair.
            MainFlows.Companion.showProgressBar(false, 8,
                                                getFragmentTag(), this.loginTask.getStartTime());
        }
        SiteConnectionController connectionController =
                MainController.getInstance().getConnectionController(true);
        connectionController.connectToApiServer();
        connectionController.getCallbacks().setSiteUserName(username);
        connectionController.getCallbacks().setSiteSessionId(null);
        connectionController.getCallbacks().setSitePasswordTicket(password);
        connectionController.setRememberLogin(true);

        loginTask.start();
    }

    /**
     * Runs after the login page returns a session id. The session id replaces the ticket, and
     * remember follows the page's autologin value. loginParams and the newRegistration flag are
     * forwarded to the callbacks and the task.
     */
    private void loginWithSession(final String username, final String sessionid,
                                  boolean newRegistration, boolean autologin,
                                  String loginParams, boolean showProgress) {
        // Logs only whether a session id exists, never its value.
        log.debug("Login session ID: " + (sessionid != null ? "<hidden>" : null), FileLogger.INFO);

        if (showProgress && this.loginTask != null)
        {
            MainFlows.Companion.showProgressBar(false, 8,
                                                getFragmentTag(), this.loginTask.getStartTime());
        }
        SiteConnectionController connectionController =
                MainController.getInstance().getConnectionController(true);
        if (connectionController != null) {
            connectionController.connectToApiServer();
            connectionController.getCallbacks().setSiteUserName(username);
            connectionController.getCallbacks().setSiteSessionId(sessionid);
            connectionController.getCallbacks().setSitePasswordTicket(null);
            connectionController.setRememberLogin(autologin);
            connectionController.getCallbacks().setLoginParams(loginParams);
        }
        if (loginTask != null) {
            loginTask.setNewRegistration(newRegistration);
            loginTask.start();
        }
    }

    /**
     * Direct-login sign-in with a stored ticket. Unlike loginWithStoredTicket, it registers the
     * task and opens a server connection with the configured timeout before starting the task.
     */
    private void loginWithTicket(String username, String password, boolean autologin,
                                 boolean showProgress) {
        if (showProgress && loginTask != null)
        {
            MainFlows.Companion.showProgressBar(false, 8,
                                                getFragmentTag(), this.loginTask.getStartTime());
        }
        MainController mainController = MainController.getInstance();
        SiteConnectionController connectionController =
                mainController.getConnectionController(true);

        connectionController.registerTask(loginTask);

        // The preference is in seconds and is multiplied by 1000 below. A value of 30 gives 30000
        // ms, and an unset preference gives 0.
        long timeoutValue = (Long) mainController.getPreferenceOr("TimeOutForJSONAPI", (long) 0);

        connectionController.connectToServer(0, getSiteUrl(), getSiteId(), timeoutValue * 1000);

        connectionController.getCallbacks().setSiteSessionId(null);
        connectionController.getCallbacks().setSiteUserName(username);
        connectionController.getCallbacks().setSitePasswordTicket(password);
        connectionController.setRememberLogin(autologin);

        loginTask.start();
    }

    private void loginWithPassword(String username, String password, boolean autologin,
                                   boolean showProgress) {
        // The task is cleared after every result (and may not exist yet), so it is made here as
        // loadLoginPage makes it.
        if (loginTask == null) {
            loginTask = new ClsLoginTask(getFragmentTag());
        }
        if (showProgress && loginTask != null)
        {
            MainFlows.Companion.showProgressBar(false, 8,
                                                getFragmentTag(), this.loginTask.getStartTime());
        }
        // Used by the native fields: the site receives the SHA-256 hex of the trimmed password in
        // the ticket slot, not the password itself.
        MainController mainController = MainController.getInstance();
        SiteConnectionController connectionController =
                mainController.getConnectionController(true);

        connectionController.registerTask(loginTask);

        long timeoutValue = (Long) mainController.getPreferenceOr("TimeOutForJSONAPI", (long) 0);

        connectionController.connectToServer(0, getSiteUrl(), getSiteId(), timeoutValue * 1000);

        connectionController.getCallbacks().setSiteSessionId(null);
        connectionController.getCallbacks().setSiteUserName(username);
        try {
            // If hashing throws, the ticket is not set by this call and the task still starts
            // below.
            connectionController.getCallbacks().setSitePasswordTicket(sha256Hex(password));
        } catch (Exception ex) {
        }
        connectionController.setRememberLogin(autologin);

        loginTask.start();
    }
    //endregion

    private String stripScheme(String urlStr) {
        String longUrl = urlStr;

        if (longUrl == null) {
            return null;
        }

        if (longUrl.toLowerCase().startsWith("https://")) {
            longUrl = longUrl.substring(8);
        } else if (longUrl.toLowerCase().startsWith("http://")) {
            longUrl = longUrl.substring(7);
        } else {
            return longUrl;
        }

        return longUrl;
    }

    // Uses the fragment tag, or else the layer id from the arguments.
    private String getFragmentTag() {
        String tag = getTag() == null ? null : getTag().toString();
        if (tag == null || tag.length() <= 0) {
            tag = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                // A layer id of 0 counts as absent, so the result is null when there is neither a
                // tag nor a non-zero id. An empty tag with id 42 gives "42".
                long id = arguments.getLong("fragment_layer_id", 0);
                if (id != 0) {
                    tag = "" + id;
                }
            }
        }
        return tag;
    }

    /**
     * Only assigns the field; no listener is notified of the change.
     */
    private void setState(int newState) {
        if (this.loadState != newState) {
            this.loadState = newState;
        }
    }

    /**
     * Reads the launch arguments and the saved state, which onSaveInstanceState writes under the
     * same keys, and creates the handler used by the later lifecycle methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        stayOnSiteLogin = false;

        Bundle args = getArguments();

        if (args != null) {
            // With arguments present but no key, the default is true; with no arguments at all,
            // the value stays false.
            stayOnSiteLogin = args.getBoolean("isStayOnSiteLogin", true);
        }
        boolean isCancelledProgressBar =
                savedInstanceState != null ? savedInstanceState.getBoolean("isCancelledProgressBar",
                                                                           false) : false;
        // A progress bar cancelled before recreation forces the value to true.
        stayOnSiteLogin = stayOnSiteLogin || isCancelledProgressBar;

        // The saved state is trusted only when MainController is already initialized. A restarted
        // process therefore begins at STATE_NONE, which makes the first focus reload the page.
        setState(savedInstanceState != null && savedInstanceState.containsKey("cls_state") &&
                 MainController.getInstance().isInitialized()
                 ? savedInstanceState.getInt("cls_state")
                 : STATE_NONE);

        if (savedInstanceState != null && savedInstanceState.containsKey("cls_lastOrientation")) {
            lastOrientation = savedInstanceState.getInt("cls_lastOrientation");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("cls_lastLocaleString")) {
            lastLocale = savedInstanceState.getString("cls_lastLocaleString");
        }

        handler = new Handler();
    }

    /**
     * Sends a progress step of 20 for the current task's bar, unless progress was cancelled or no
     * task exists.
     */
    public void reportPageProgress() {
        if (!progressCancelled && loginTask != null) {
            MainFlows.Companion.sendProgressUpdate(getFragmentTag(), loginTask.getStartTime(), 20);
        }
    }

    /**
     * Handles three outcomes. Success with a session id moves to native login with the page's
     * parameters. Success without one means a page such as the login or registration page has
     * loaded, and a non-empty message marks it as failed and forces a reload. A failure closes the
     * progress bar and reports the message.
     */
    public void handleLoadResult(boolean success, boolean hasSessionId, boolean newRegistration,
                                 String message, boolean reload, boolean forceRemoveWebView) {
        log.trace("handleLoadResult() succes: " + success + " hasSessionID: " + hasSessionId +
                  " message: " + message + " reload: " + reload,
                  FileLogger.ZONE_V + FileLogger.INFO);

        boolean failed;

        // The LOGGED_IN check keeps a repeated success result from starting a second login.
        if (success && hasSessionId && this.loadState != STATE_LOGGED_IN) {
            setState(STATE_LOGGED_IN);

            String email = webView.getParameterValue("email", true);
            String sessionId = webView.getParameterValue("loginsessionid", true);
            String autoLoginValue = webView.getParameterValue("autologin", true);
            // Autologin is on only when the page's value is exactly "1".
            boolean autologin = autoLoginValue != null && autoLoginValue.equals("1");
            String loginParams = webView.getParameterValue("loginparams", false);

            // An empty or missing email removes any stored login name.
            if (email != null && email.length() > 0) {
                MainController.getInstance().setPreference("loginname", email);
            } else {
                MainController.getInstance().removePreference("loginname");
            }

            // The remember flag is stored only when both the email and the session id are present.
            if (email != null && email.length() > 0 && sessionId != null && sessionId.length() > 0) {
                MainController.getInstance().setPreference("loginremember", autologin);
            }

            SiteConnectionController.clearAutologin();

            // The web view is hidden because native login takes over from here, without a progress
            // bar.
            webViewBorder.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.INVISIBLE);

            loginWithSession(email, sessionId, newRegistration, autologin, loginParams, false);
            failed = false;
        } else if (success) {
            setState(STATE_LOADING);

            String url = webView.getUrl();

            if (url.toLowerCase().contains("/login.aspx")) {
                MainController.dispatchMessage("FragmentCLS - login page loaded");
            } else if (url.toLowerCase().contains("/registration.aspx")) {
                MainController.dispatchMessage("FragmentCLS - registration page loaded");
            }

            failed = message != null && message.length() > 0;

            if (!failed) {
                if (loginTask != null) {
                    MainFlows.Companion.closeProgressBar(getFragmentTag(), loginTask.getStartTime());
                }

                // Delayed so that applyLayoutSize can read the loaded page's content height when
                // sizing the web view.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLayout();
                    }
                }, 100);
            } else {
                reload = true;
            }
        } else {
            failed = true;
        }

        // Any failure closes the task's progress bar and reports a non-empty message through the
        // settings ticket report.
        if (failed) {
            setState(STATE_LOADING);

            if (loginTask != null) {
                MainFlows.Companion.closeProgressBar(getFragmentTag(), loginTask.getStartTime());
            }

            if (message != null && message.length() > 0) {
                MainController.getSettings().reportMessageWithTicket(message, null);
            }
        } else {
            progressCancelled = false;
        }

        // Any successful load turns off the CLSForceCaptcha preference, so later login URLs no
        // longer force it.
        if (success) {
            MainController.getInstance().setPreference("CLSForceCaptcha", Boolean.FALSE);
        }

        // The reload is strict when the caller asks to remove the web view or the web view has no
        // history to go back to, which sends loadLoginPage into its no-network branch.
        if (reload) {
            reload2(true, false, forceRemoveWebView || !webView.canGoBack(),
                    "handleLoadResult() says we have to do it");
        }
    }

    /**
     * Dismisses the dialog whose tag ends in _0 for this fragment and task start time, then shows
     * the progress bar again for the new page.
     */
    public void onPageLoadStarted(String url) {
        if (!progressCancelled && loginTask != null) {
            ProgressDialogFragment.dismissByTag(
                    "DialogFragmentProgress_" + getFragmentTag() + "_" + loginTask.getStartTime() + "_0");
            MainFlows.Companion.showProgressBar(false, 8, getFragmentTag(), loginTask.getStartTime());
        }
    }

    /**
     * Returns false, so onKey uses the reload branch for Back instead of goBack.
     */
    private boolean isBackHandledByWeb() {
        return false;
    }

    /**
     * Enables the button only when both fields hold text. The check uses the untrimmed text, so a
     * field with only spaces counts even though the click handler trims it.
     */
    private void updateLoginButton() {
        if (loginButton != null && passwordField != null && usernameField != null) {
            loginButton.setEnabled(passwordField.getText().toString().length() > 0 &&
                                   usernameField.getText().toString().length() > 0);
        }
    }

    /**
     * Looks up every view by resource name with getIdentifier, which returns 0 for a name the
     * layout does not define. Each view is therefore optional: the web-page layout and the fields
     * layout each leave the other's fields null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cls, container, false);
        TextWatcher textChecker = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        };


        int contentId = getResources().getIdentifier("cls_content", "id",
                                                     container.getContext().getPackageName());
        if (contentId != 0) {
            contentFrame = (FrameLayout) view.findViewById(contentId);
        }

        int webpartId = getResources().getIdentifier("cls_webpart", "id",
                                                     container.getContext().getPackageName());
        if (webpartId != 0) {
            webPartLayout = (LinearLayout) view.findViewById(webpartId);
            // Posts updateLayout only when the web part's height actually changes, so the layout
            // pass this triggers does not loop.
            webPartLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newHeight = bottom - top;
                    if (lastWebPartHeight != newHeight) {
                        lastWebPartHeight = newHeight;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateLayout();
                            }
                        });
                    }
                }
            });
        }

        int webviewId = getResources().getIdentifier("cls_webview", "id",
                                                     container.getContext().getPackageName());
        if (webviewId != 0) {
            webView = (WebView4CLS) view.findViewById(webviewId);
            webView.setParentFragmentTag(getFragmentTag());
            // Visibility follows the state restored in onCreate, before the state is reset at the
            // end of this method.
            webView.setVisibility(this.loadState >= STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
            webView.setOnKeyListener(this);
        }

        int borderId = getResources().getIdentifier("cls_webview_border", "id",
                                                    container.getContext().getPackageName());
        if (borderId != 0) {
            webViewBorder = (LinearLayout) view.findViewById(borderId);
            webViewBorder.setVisibility(webView.getVisibility());
        }

        int noNetId = getResources().getIdentifier("cls_no_net_alert", "id",
                                                   container.getContext().getPackageName());
        if (noNetId != 0) {
            noNetAlert = (LinearLayout) view.findViewById(noNetId);
            noNetAlert.setVisibility(
                    this.loadState == STATE_NOT_LOGGED_IN ? View.VISIBLE : View.INVISIBLE);

            int noNetTitleId = getResources().getIdentifier("cls_no_net_title", "id",
                                                            container.getContext().getPackageName());
            if (noNetTitleId != 0) {
                String titleStr = getString(R.string.login_no_net_title);
                TextView titleText = (TextView) noNetAlert.findViewById(noNetTitleId);
                if (titleStr != null && titleText != null) {
                    titleText.setText(titleStr);
                }
            }

            int noNetDescId = getResources().getIdentifier("cls_no_net_desc", "id",
                                                           container.getContext().getPackageName());
            if (noNetDescId != 0) {
                String descStr = getString(R.string.login_no_net_desc);
                TextView descText = (TextView) noNetAlert.findViewById(noNetDescId);
                if (descText != null && descStr != null) {
                    descText.setText(descStr);
                }
            }
        }

        this.retryButtonId = getResources().getIdentifier("cls_retry_button", "id", container.getContext().getPackageName());
        if (this.retryButtonId != 0) {
            retryButton = (Button) view.findViewById(retryButtonId);
            retryButton.setOnClickListener(this);
            retryButton.setText(MainController.getInstance().getLocalizationHandler().getMessage(229));
        }

        int id = getResources().getIdentifier("etUsername", "id", container.getContext().getPackageName());
        if (id != 0) {
            usernameField = (EditText) view.findViewById(id);

            usernameField.addTextChangedListener(textChecker);
        }

        id = getResources().getIdentifier("etPassword", "id", container.getContext().getPackageName());
        if (id != 0) {
            passwordField = (EditText) view.findViewById(id);

            passwordField.addTextChangedListener(textChecker);
        }

        id = getResources().getIdentifier("cbKeepMeLoggedIn", "id", container.getContext().getPackageName());
        if (id != 0) {
            keepLoggedInBox = (CheckBox) view.findViewById(id);
        }

        id = getResources().getIdentifier("btnLogIn", "id", container.getContext().getPackageName());
        if (id != 0) {
            loginButton = (Button) view.findViewById(id);

            // Signs in with the trimmed name and password, uses the keep-logged-in box as the
            // autologin flag, and shows progress.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithPassword(usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), keepLoggedInBox.isChecked(), true);
                }
            });
        }

        updateLayout();

        // Any state other than LOGGING_IN or LOGGED_IN is reset to NONE after the views are set
        // up. The next focus in isValidRsaId then reloads the page instead of trusting a stale
        // loading state.
        int oldState = this.loadState;

        if (oldState != STATE_LOGGING_IN && oldState != STATE_LOGGED_IN) {
            setState(STATE_NONE);
        }

        return view;
    }

    /**
     * Does nothing while LOGGING_IN, so a login in progress is never interrupted by a reload.
     * clearCaches clears the stored autologin before loadLoginPage runs.
     */
    public void reload2(boolean clearCaches, boolean showProgress, boolean strictRefresh, String reason) {
        log.trace("reload() - clearAoutoLogin: " + clearCaches + " showProgress: " + showProgress + " forceRemoveWebView: " + strictRefresh + " reason: " + reason,
                  FileLogger.ZONE_V + FileLogger.INFO);

        if (this.loadState != STATE_LOGGING_IN) {
            if (clearCaches) {
                SiteConnectionController.clearAutologin();
            }

            loadLoginPage(showProgress, strictRefresh, reason);
        }
    }

    /**
     * Returns true only when a page load was actually in progress and was stopped.
     */
    public boolean stopLoading2() {
        log.trace("stopLoading()", FileLogger.INFO);
        if (webView != null && webView.isLoading()) {
            webView.stopLoading();
            return true;
        }
        return false;
    }

    /**
     * The exception is swallowed, so a call made while getResources cannot be used skips the
     * layout step without an error.
     */
    public void updateLayout() {
        try {
            Configuration conf = getResources().getConfiguration();
            applyLayoutSize(conf);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Starts from a 460 by 405 box with a 5-pixel border and uses a full-screen web view unless
     * the app is in full-screen mode and the scaled box fits. Without a content frame or a web
     * view, only the login button is refreshed.
     */
    @SuppressLint("NewApi")
    public void applyLayoutSize(Configuration newConfig) {

        if (contentFrame != null && webView != null) {
            boolean fullScreen = true;

            int width = 460;
            int height = 405;
            int border = 5;

            // When the network is unavailable, the current screen is asked to refresh its menu.
            if (MainController.getInstance().isNetworkUnavailable()) {
                MainActivityImpl mainActivity = MainController.getInstance()
                                                              .getCurrentScreenController();

                if (mainActivity != null) {
                    mainActivity.requestMenuRefresh(menu, true);
                }
            }
            if (MainController.getInstance().isFullScreen()) {
                try {
                    Display display = DeviceUtils.getDisplay(
                            MainController.getInstance().getAppCompatActivity());

                    DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(display);
                    int displayWidth = display.getWidth();
                    int displayHeight = display.getHeight();

                    // For density 2.0 this gives 2.0 × 160 / 130 × 0.8 ≈ 1.969, so the width
                    // becomes round(460 × 1.969) = 906 and the border becomes 10.
                    float scaleFactor = (metrics.density * 160 / 130) * 0.8f;

                    width = scaleFactor != 1 ? Math.round(width * scaleFactor) : width;

                    border = Math.round(border * metrics.density);

                    float startWidth = displayWidth * 0.8f;

                    // The height recorded by the web-part layout listener is preferred over the
                    // frame's height; a height of 0 falls back to the display height.
                    int parentHeight = (lastWebPartHeight != INVALID_WEBPART_HEIGHT) ? lastWebPartHeight : contentFrame.getHeight();

                    if(parentHeight == 0){
                        parentHeight = displayHeight;
                    }

                    // Full screen when 80% of the display width is narrower than the scaled width.
                    // A 1080-pixel display gives 864 < 906, so the view fills the frame; a
                    // 1440-pixel display gives 1152, so the box is used.
                    fullScreen = startWidth < width;

                    if (!fullScreen) {
                        int startHeight = Math.round(height * scaleFactor);
                        int maxHeight = Math.round(parentHeight * 0.8f);
                        // This keeps maxHeight at least startHeight, so the first test below
                        // reduces to whether the content is shorter than startHeight.
                        maxHeight = Math.max(maxHeight, startHeight);
                        // Uses the larger of the two content-height measures, scales it by the
                        // density, and adds the vertical padding.
                        int realHeight = Math.round(Math.max(webView.getContentHeight(),
                                                             webView.getContentHeightByJavaScript())
                                                    * metrics.density) +
                                         (webView.getPaddingTop() + webView.getPaddingBottom());
                        // We want to use the full height of the WebView

                        log.debug(
                                "Content height by the webview is: " + realHeight, FileLogger.INFO);

                        // With startHeight 798 and maxHeight 1600: content of 500 uses 798,
                        // content of 1800 uses 1600, and content of 1000 uses 1000.
                        if (realHeight < startHeight && startHeight <= maxHeight) {
                            height = startHeight;
                            log.debug("We use the minimum height: " + startHeight, FileLogger.INFO);
                        } else if (realHeight > maxHeight) {
                            height = maxHeight;
                            log.debug("We use the maximum height: " + maxHeight, FileLogger.INFO);
                        } else {
                            height = realHeight;
                            log.debug("We use this content height.", FileLogger.INFO);
                        }
                    }
                } catch (Exception ex) {
                    log.error("Error during measuring screen dimensions and calculate size for the webview: " +
                              ex.toString(), FileLogger.INFO);
                }
            }

            if (fullScreen) {
                webView.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                      LinearLayout.LayoutParams.MATCH_PARENT));

                // In full screen the border box collapses to zero size.
                webViewBorder.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            } else {
                // The border box is the web view plus the border on each side: 906 by 798 with a
                // 10-pixel border gives 926 by 818.
                webView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                webViewBorder.setLayoutParams(
                        new LinearLayout.LayoutParams(width + (border * 2), height + (border * 2)));
            }

            contentFrame.requestLayout();
            contentFrame.invalidate();
        }
        // Runs even without a web view, so the fields layout also gets its button state refreshed.
        updateLoginButton();
    }

    @Override
    public void onPause() {
        log.trace("onPause()", FileLogger.ZONE_V);
        super.onPause();
    }

    @Override
    public String getTitle() {
        return getString(R.string.main_nav_login);
    }

    /**
     * When the current screen reports this fragment as its host-or-cloud page, a restart is
     * requested and runPendingResume is skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        log.trace("onResume()", FileLogger.ZONE_V + FileLogger.INFO);

        MainActivityImpl currentScreenController =
                MainController.getInstance().getCurrentScreenController();
        boolean isActualPageCAS =
                currentScreenController != null ? currentScreenController.isHostOrCloudPage(this) : false;

        if (isActualPageCAS) {
            AppRestartManager.requestRestart(this);
            return;
        }

        runPendingResume();
    }

    /**
     * Writes the keys that onCreate reads back; the state is restored only if MainController is
     * initialized.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("cls_state", this.loadState);
        outState.putInt("cls_lastOrientation", this.lastOrientation);
        outState.putString("cls_lastLocaleString", this.lastLocale);
    }

    /**
     * Handles a cancelled progress bar. The task is found by reference in MainController, or is
     * taken as loginTask when the start times match; it is then cancelled, removed and cleared.
     */
    @Override
    public void onReference(long reference) {
        MainController mainController = MainController.getInstance();
        BaseAsyncTask sender = mainController.getTask(reference);

        if (sender == null) {
            if (loginTask != null && loginTask.getStartTime() == reference) {
                sender = loginTask;
            }
        }
        MainFlows.Companion.closeProgressBar(getFragmentTag(), reference);

        if (sender != null) {
            sender.cancel(true);
        }
        mainController.removeFinishedTask(sender);
        loginTask = null;

        MainActivityProxy mainActivityReference = mainController.getMainActivity();

        // Cancelling while the page itself is loading, with a main activity present, finishes that
        // activity. In every other case the state is set to LOADING first, so reload2 does not
        // skip, and the page reloads without progress.
        if (mainActivityReference == null || loadState != STATE_LOADING) {
            setState(STATE_LOADING);
            reload2(true, false, false, "Previous progress cancelled.");
        } else {
            mainActivityReference.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Focus hook, logged as onFocusReceived, that may reload the page; it returns the super call's
     * result unchanged.
     */
    @Override
    public boolean isValidRsaId(String id) {
        boolean retVal = super.isValidRsaId(id);

        log.trace("onFocusReceived(" + id + ") STATE: " + this.loadState,
                  FileLogger.ZONE_V + FileLogger.INFO);

        MainActivityProxy mainActivityRef = (MainActivityProxy) getActivity();

        MainActivityImpl mainActivity = mainActivityRef != null ? (MainActivityImpl) mainActivityRef.getImpl() : null;

        Application app = mainActivityRef != null ? mainActivityRef.getApplication() : null;

        ForegroundWatcher fw = app != null ? ((Ignition) app).getForegroundWatcher() : null;

        // The reload logic runs only when a ForegroundWatcher exists and no unlock is needed. The
        // page checks also require the super call to return true and the activity to be unlocked;
        // a page without a web view (the fields layout) still loads, so a stored ticket signs in.
        if (fw != null && !fw.needsUnlock()) {
            if (retVal) {
                if (mainActivity != null && !mainActivity.isLocked()) {
                    // An unknown state reloads the page with progress, using stayOnSiteLogin to
                    // decide whether autologin is cleared first.
                    if (this.loadState == STATE_NONE) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reload2(stayOnSiteLogin, true, false, "State is unknown.");
                            }
                        });
                    } else if (this.loadState == STATE_LOADING && webView != null) {
                        String onlyHostString = stripScheme(getSiteUrl());

                        if (!onlyHostString.endsWith("/") && !onlyHostString.endsWith("\\")) {
                            onlyHostString = onlyHostString + "/";
                        }

                        onlyHostString = trimUrlSuffix(onlyHostString);

                        String cachedHostString = stripScheme(webView.getLastLoadedStartURL());


                        String curLocale = getLocaleString();

                        if ((cachedHostString != null && !cachedHostString.startsWith(
                                onlyHostString)) || !curLocale.equals(lastLocale))
                        {
                            // The locale is stored before posting, so a second focus before the
                            // reload runs does not queue another reload. Nothing happens while a
                            // page is still loading.
                            if (!webView.isLoading()) {
                                lastLocale = curLocale;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reload2(true, true, false, "Locale changed.");
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // For direct login, an unknown state still reloads when the block above could not run,
            // because the super call failed or the activity was missing or locked. The negated
            // condition keeps the two reloads from both being posted.
            if (DeviceInfo.isDirectLogin() && this.loadState == STATE_NONE &&
                !(retVal && mainActivity != null && !mainActivity.isLocked())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reload2(stayOnSiteLogin, true, false, "State is unknown.");
                    }
                });
            }

            if (mainActivityRef != null) {
                mainActivityRef.checkPermissions();
            }
        } else {
            log.debug("Skipped because unlock screen will be displayed.", FileLogger.ZONE_T);
        }
        // The alerts menu is hidden on every focus, whether or not an unlock is needed.
        if (mainActivity != null) {
            mainActivity.setAlertsMenuVisible(false);
        }
        return retVal;
    }

    @Override
    public void onClick(View v) {
        getActivity();

        // Retry reloads with progress but keeps the stored autologin.
        if (v.getId() == retryButtonId) {
            reload2(false, true, false, "User pressed retry button.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        // Only an orientation change re-applies the layout; other configuration changes are
        // ignored here.
        if (lastOrientation != orientation) {
            lastOrientation = orientation;
            applyLayoutSize(newConfig);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        // Key-down events are passed on, so Back is acted on at key-up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (this.webView != null) {
                    String lastURL = webView.getLastFinallyLoadedURL();
                    // The comparison ignores letter case and query-parameter order, so the login
                    // URL with its parameters in a different order still counts as the login page.
                    String firstURL = webView.getCachedValue(getLoginUrlForUser());

                    boolean isCurLogin = lastURL != null && firstURL != null &&
                                         FeedbackUtil.sameUrlIgnoringQueryOrder(lastURL.toLowerCase(),
                                                                                firstURL.toLowerCase());
                    if (isBackHandledByWeb() && webView.canGoBack() && !isCurLogin) {
                        webView.goBack();
                        handled = true;
                    } else {
                        // When the web view has history, is not loading and is not on the login
                        // page, Back clears the session and reloads the login page with progress,
                        // consuming the key. On the login page, Back is left to the activity.
                        if (!webView.isLoading() && webView.canGoBack() && !isCurLogin)
                        {
                            webView.clearSessionData(getSiteUrl());
                            reload2(false, true, false, "User pressed Back.");
                            handled = true;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Looks the task up through the connection controller, then by the start-time match with
     * loginTask. Only a ClsLoginTask reporting exactly two extras, a Long profile id followed by a
     * ComputerList, completes the login. loginTask is cleared in every case.
     */
    @Override
    public void onSuccess(long reference, Object... extra) {
        log.trace("onTaskSuccess(" + reference + ", " + extra + ")", FileLogger.INFO);

        MainController mainController = MainController.getInstance();
        SiteConnectionController connectionController =
                mainController.getConnectionController(false);
        BaseAsyncTask sender =
                connectionController != null ? connectionController.getTask(reference) : null;

        if (sender == null) {
            if (loginTask != null && loginTask.getStartTime() == reference) {
                sender = loginTask;
            }
        }

        MainFlows.Companion.closeProgressBar(getFragmentTag(), reference);

        if (sender != null && sender instanceof ClsLoginTask &&
            extra != null && extra.length == 2) //profileID and the computer list
        {
            final long profileId = (Long) extra[0];
            ComputerList list = (ComputerList) extra[1];

            log.debug("Site login success. (profileID: " + profileId + ", computerList:" + list +
                      ")", FileLogger.INFO);

            connectionController.setState(STATE_LOGGED_IN);
            // The site session is ready: the host list and host pages check it (isReady).
            MainFlows.Companion.setSessionActive(true);

            // The account email is the user name last set on the connection callbacks by whichever
            // login method ran.
            mainController.setPreference("AccountEmail",
                                         connectionController.getCallbacks().getSiteUserName());

            // SelectedProfile comes from the controller's current profile, while LastValidProfile
            // is the id the task reported.
            AppSettings.getInstance().put("SelectedProfile", connectionController.getActualProfileId());

            AppSettings.getInstance().put("LastValidProfile", profileId);

            MainFlows.Companion.jumpToFirstTab(false);
            // Periodic pinging starts only when not in offline mode.
            if (!AppInfo.isOfflineMode()) {
                connectionController.startPeriodicPing2();
            }

            connectionController.removeFinishedTask(sender);
        }

        loginTask = null;
    }

    @Override
    public void onProgress(long reference, int diff) {
        // Forwards the step to the progress bar keyed by this fragment's tag and the task
        // reference.
        MainFlows.Companion.sendProgressUpdate(getFragmentTag(), reference, diff);
    }

    @Override
    public void onError(long reference, Object... extra) {
        // extra[0] must be a Long; without extras, or with a null code, the mode is 0. The int
        // cast keeps the low 32 bits, which are what the negative case labels match.
        long mode = extra != null && extra.length > 0 && extra[0] != null ? (Long) extra[0] : 0;
        // Logs the mode as hex; a mode of 0 appears as 0x0.
        log.trace(String.format("onTaskFailed(" + reference + ", 0x%X)", mode), FileLogger.INFO);

        // By default a failure clears the stored autologin and does not take the error-display
        // path.
        boolean clearAutoLogin = true, displayError = false;

        MainController mainController = MainController.getInstance();
        SiteConnectionController connectionController =
                mainController.getConnectionController(false);

        BaseAsyncTask sender;
        long errRef;

        if (connectionController != null) {
            sender = connectionController.getTask(reference);

            // The native controller handle is the reference used below to fetch the error details
            // and HTTP status; it is 0 when there is no connection controller.
            errRef = connectionController.getNativeController(false);
        } else {
            sender = null;
            errRef = 0;
        }

        if (sender == null) {
            if (loginTask != null && loginTask.getStartTime() == reference) {
                sender = loginTask;
            }
        }

        MainFlows.Companion.closeProgressBar(getFragmentTag(), reference);

        if (sender != null && sender instanceof ClsLoginTask) {

            // Error mapping runs only with at least two extras; otherwise the code goes straight
            // to cleanup and reload.
            if (extra != null && extra.length >= 2) {
                log.debug("Site login failed.", FileLogger.INFO);

                String origMsg = MainController.getIgnitionLib().getErrorDetails(errRef);

                if (origMsg == null) {
                    origMsg = "";
                }

                int httpStatus = MainController.getIgnitionLib().getHTTPStatus(errRef);

                String errDesc = null;

                int iMode = (int) mode;

                // Some cases set no description and report nothing. The -1073741819 case and the
                // default keep autologin and take the error-display path; the -1073741819 case
                // shows no text for HTTP 503. Cases 69 and 62 also clear the stored password and
                // autologin.
                switch (iMode) {
                    case -1073741821:
                        break;
                    case -1073741819:
                        clearAutoLogin = false;
                        displayError = true;

                        if (httpStatus == 503) {
                            errDesc = null;
                        } else {
                            errDesc = mainController.getLocalizationHandler().getMessage(49);
                        }
                        break;
                    case 31:
                        errDesc = mainController.getLocalizationHandler().getMessage(452);
                        break;
                    case 65:
                        MainFlows.Companion.postRawMessage(new ConfirmMessage(523, 237, 0, 192, 2));
                        break;
                    case 69:
                        SiteConnectionController.clearSiteLoginPasswordAndAutologin();
                        break;
                    case 72:
                        errDesc = "Invalid source.";
                        break;
                    case 500:
                    case 61:
                        break;
                    case 62:
                        errDesc = mainController.getLocalizationHandler().getMessage(459);
                        SiteConnectionController.clearSiteLoginPasswordAndAutologin();
                        break;
                    case 50: {
                        // For example, DETAILS:12 parses as 12 and selects message 276 with %s
                        // replaced by 12. Text that does not parse, such as DETAILS: 12 with a
                        // space, or a value of 0, selects message 270.
                        origMsg = origMsg.replace("DETAILS:", "");
                        int errorDetail = 0;
                        try {
                            errorDetail = Integer.valueOf(origMsg);
                        } catch (NumberFormatException nfex) {
                        } // silently ignore

                        errDesc = (errorDetail == 0) ?
                                  mainController.getLocalizationHandler().getMessage(270) :
                                  mainController.getLocalizationHandler().getMessage(276)
                                                .replace("%s", "" + errorDetail);
                        break;
                    }
                    case 51:
                        errDesc = mainController.getLocalizationHandler().getMessage(459);
                        break;
                    case 52:
                        errDesc = mainController.getLocalizationHandler().getMessage(96);
                        break;
                    case 53:
                        errDesc = mainController.getLocalizationHandler().getMessage(210);
                        break;
                    case 54:
                        errDesc = mainController.getLocalizationHandler().getMessage(325);
                        break;
                    case 55:
                        errDesc = "Ignition license required.";
                        break;
                    case 56:
                    case 57:
                        break;
                    default:
                        errDesc = mainController.getLocalizationHandler().getMessage(49);
                        clearAutoLogin = false;
                        displayError = true;
                        break;
                }

                // Direct login replaces any description with the raw error details, or with a
                // fixed fallback text when the details are empty. Cases that set no description
                // therefore still report something.
                if (DeviceInfo.isDirectLogin()) {
                    errDesc = origMsg.length() > 0 ? origMsg :
                              "Something went wrong. Contact ExampleCorp Support.";
                }

                if (displayError) {
                    if (webView != null) {
                        // Taking the error-display path hides the web view, its border and the
                        // no-network alert.
                        webViewBorder.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.INVISIBLE);
                        noNetAlert.setVisibility(View.INVISIBLE);
                    }
                }

                // The tracking event records the description, or an empty reason when there is
                // none.
                LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_ACCOUNT_LOGIN_FAILED).setString(LMITrackHelper.PROP_LOGIN_FAILED_REASON, (errDesc != null ? errDesc : "")).send();

                if (errDesc != null) {
                    String additionalData = "";

                    // A third string extra is appended in parentheses, so description X with
                    // detail D is reported as X (D).
                    if (extra.length >= 3 && extra[2] != null && extra[2] instanceof String) {
                        additionalData = errDesc + " (" + (String) extra[2] + ")";
                    } else {
                        additionalData = errDesc;
                    }

                    MainController.getSettings().reportMessageWithTicket(additionalData, null);
                }

                // A connection that never finished logging in is logged out.
                if (connectionController != null && !connectionController.isLoggedIn()) {
                    connectionController.logout(false, true, false);
                }
            }
        }

        // removeFinishedTask is called even when no sender was found.
        mainController.removeFinishedTask(sender);
        loginTask = null;

        // The state is set to LOADING first so reload2 is not skipped as LOGGING_IN. Because
        // displayError is passed as the strict flag, a displayed error ends on the no-network
        // alert with its retry button rather than on a reloaded page.
        setState(STATE_LOADING);
        reload2(clearAutoLogin, false, displayError, "Previous task failed.");
    }
}

/*
 * Full-screen lock screen that puts the app, or a change of the "appLock" preference, behind
 * biometric authentication tied to an AndroidKeyStore AES key. onCreate reads the intent extras
 * that choose the mode. onResume either shows a one-time root alert or starts the flow, and
 * startBiometricFlow, runNextSteps and startNewAuthFlow check the permission, the key state and
 * the stored values before handing a prepared cipher to BiometricHelper. The helper answers
 * through onSuccess, which stores or checks a test value kept under "appLock_EV" and "appLock_IV",
 * or through onErrorCode, which steps back or schedules a retry. The resumed flag,
 * biometricHelper, retryTimer and the shared cipher carry state between these lifecycle and
 * callback paths.
 */
package com.mivilin.ignition.android.ui.screen

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.controller.ForegroundWatcher
import app.controller.MainController
import app.debugconfig.MainSettingsFragment
import app.errors.AppInfo
import com.mivilin.ignition.android.util.BiometricHelper
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignitionpro.android.Ignition
import com.mivilin.ignitionpro.android.R
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.UnrecoverableKeyException
import java.util.Base64
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Acts as the BiometricHelper callback target, so onSuccess, onErrorCode and onError may arrive
 * while the activity moves through its lifecycle, and every path ends in finish, a logout or a
 * scheduled retry.
 */
class UnlockActivity : OrientedActivity(), BiometricHelper.BiometricCallback {

    /**
     * Stays null when AndroidKeyStore cannot be obtained in onCreate; runNextSteps then logs the
     * user out or closes the screen.
     */
    private var keyStore: KeyStore? = null
    /**
     * Non-null only while an authentication prompt is running; cleared on success, on stop and by
     * cancelActiveAuth.
     */
    private var biometricHelper: BiometricHelper? = null
    /**
     * Set once a successful authentication has happened; from then on startBiometricFlow refuses
     * to start another flow on this instance.
     */
    private var biometricRegistered: Boolean = false
    /**
     * Pending delayed retry; while it is set, runNextSteps does not start a flow itself and leaves
     * that to the timer task.
     */
    private var retryTimer: Timer? = null
    /**
     * True between onResume and onPause; startNewAuthFlow does nothing while it is false, and
     * stepBack defers to the next resume.
     */
    private var resumed: Boolean = false

    /**
     * Read from the intent once and cleared after the dialog is shown, so the alert appears on the
     * first resume only.
     */
    private var showRootAlert: Boolean = false
    /**
     * Forced to true in onCreate whenever no root alert is shown, so either the alert or the
     * biometric flow runs on resume.
     */
    private var biometricPending: Boolean = false

    /**
     * True when the screen only confirms switching app lock on or off instead of unlocking the
     * app; error paths then just finish instead of logging out.
     */
    private var confirmationMode: Boolean = false

    /**
     * Key for the current flow; runNextSteps resets it to null and then picks a new, existing or
     * no key.
     */
    private var secretKey: SecretKey? = null
    private var appClosing: Boolean = false

    /**
     * Chooses what the cancel button and the root alert's negative button do: log out (default) or
     * leave the app.
     */
    private var logoutMode: Boolean = true

    /**
     * Delay before a retry after a non-terminal authentication error: 30 * 1000 = 30000 ms.
     */
    private val authTimeoutMillis: Long = 30 * 1000L

    /**
     * One cipher instance shared by all flows; each flow calls init again, which resets its mode,
     * key and IV.
     */
    private val cipher: Cipher
            = Cipher.getInstance("AES/CBC/PKCS7Padding")


    /**
     * Clears the field before calling cancel, so a cancel that leads back into this method finds
     * null and does not cancel twice.
     */
    private fun cancelActiveAuth() {
        val bh = biometricHelper
        biometricHelper = null

        bh?.cancel()
    }

    /**
     * Closes this screen and the main activity's task; appClosing lets other code see through
     * isAppClosing that the whole app is going away.
     */
    private fun finishAndLeaveApp() {
        LOG6.trace("#UL# finishLockScreenAndJustLeaveTheApp()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        appClosing = true
        finish()
        MainController.getInstance().getMainActivity().finishAffinity()
        foregroundWatcher.recordPauseTime()
    }

    /**
     * Only marks the current screen controller to skip its resume; it does not finish this
     * activity, so callers finish separately or later.
     */
    private fun forceLogout() {
        LOG6.trace("#UL# forceLogout()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        MainController.getInstance().getCurrentScreenController()?.markSkipResume()
    }

    private fun forceLogoutAndFinish() {
        LOG6.trace("#UL# forceLogoutAndFinish()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        forceLogout()
        finish()
    }

    /**
     * Casts the Application to Ignition, so it assumes the app runs with that Application class.
     */
    private val foregroundWatcher: ForegroundWatcher
        get() {
            return (application as Ignition).foregroundWatcher;
        }

    /**
     * Chooses the key and flow after the permission is in place: checks app init, biometric
     * readiness and the key store, reads the target value, then tests the key state. In auth mode
     * a key state other than valid means no key is loaded, so the flow falls into the final error
     * branch, which deletes the key and turns app lock off.
     */
    private fun runNextSteps() {
        LOG6.trace("#UL# nextSteps()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        val e = MainController.getInstance()
        val l = e.localizationHandler
        val m = e.messageSink

        if (null == l || null == m) {
            LOG6.warning("#UL# App isn't inited yet.", FileLogger.ZONE_T + FileLogger.ZONE_U)
            finish()
            return
        }

        // With no enrolled biometric, app lock is switched off before leaving; the first message
        // id depends on whether the SDK is below Q.
        if (!BiometricHelper.isBiometricReady(this)) {
            LOG6.error("#UL# There is no biometric registered. Turning off the feature and loging the user out.",
                    FileLogger.ZONE_T + FileLogger.ZONE_U)
            m.set("appLock", false)
            Toast.makeText(this, "${l.getMessage(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) 6 else 420)} ${l.getMessage(172)}", Toast.LENGTH_LONG).show()
            forceLogoutOrFinish()
            return
        }

        if (null == keyStore) {
            LOG6.error("#UL# No keystore.", FileLogger.ZONE_T + FileLogger.ZONE_U)
            forceLogoutOrFinish()
            return
        }

        // Outside confirmation mode this stays false; in it, the extra gives the target, and a
        // missing extras bundle keeps it true from confirmationMode.
        var enable: Boolean = confirmationMode
        if (enable) {
            // mess around with the target enable/disable action
            try {
                enable = intent.extras!!.getBoolean(EXTRA_CONFIRMATION_TARGET_VALUE)
                LOG6.debug("#UL# Configuration: confirmation=$confirmationMode, enable=$enable", FileLogger.ZONE_T + FileLogger.ZONE_U)
            } catch (e: NullPointerException) {
                LOG6.warning("#UL# Cannot determine the configuration. Using the default mode: authentication",
                        FileLogger.ZONE_T + FileLogger.ZONE_U)
            }
        }

        // INVALIDATED comes from checkKeyState when the key exists but a cipher can no longer use
        // it.
        val keyState: Int = getKeyStateForStore(keyStore)
        if (keyState == STATE_INVALIDATED) {
            LOG6.warning("#UL# Invalid state. Logging the user out.",
                FileLogger.ZONE_T + FileLogger.ZONE_U)
            // An invalidated key can never decrypt the stored test value, so the key is deleted
            // and app lock is turned off before leaving.
            removeKeyForStore(keyStore)
            MainController.getInstance().setPreference("appLock", false)
            Toast.makeText(this, l.getMessage(22) + " " + l.getMessage(172), Toast.LENGTH_LONG).show()
            forceLogoutOrFinish()
            return
        }

        val isValid: Boolean = keyState == STATE_VALID

        if (isValid) {
            LOG6.debug("#UL# Has invalidation key.", FileLogger.ZONE_T + FileLogger.ZONE_U)
        } else {
            LOG6.warning("#UL# Has no invalidation key.", FileLogger.ZONE_T + FileLogger.ZONE_U)
        }

        // Cases: enabling in confirmation mode creates a new key; disabling or unlocking needs a
        // key whose state is VALID, otherwise secretKey stays null and needsAuth stays false.
        var needsAuth: Boolean = false
        secretKey = null
        if (confirmationMode) {
            if (enable) {
                LOG6.debug("#UL# New confirmation flow with new key.", FileLogger.ZONE_T + FileLogger.ZONE_U)
                secretKey = createKeyForStore(keyStore)
                needsAuth = true
            } else {
                if (isValid) {
                    LOG6.debug("#UL# New confirmation flow with existing key.", FileLogger.ZONE_T + FileLogger.ZONE_U)
                    secretKey = getKeyForContext(this, keyStore)
                    needsAuth = true
                }
            }
        } else {
            if (isValid) {
                LOG6.debug("#UL# New auth flow with existing key.", FileLogger.ZONE_T + FileLogger.ZONE_U)
                secretKey = getKeyForContext(this, keyStore)
                needsAuth = true
            }
        }

        // createKeyForStore or getKeyForContext can return null even when needsAuth is true, so
        // both are checked before a prompt is shown.
        if (needsAuth && null != secretKey) {
            // A pending retry timer will call startNewAuthFlow itself; starting here too would run
            // two prompts.
            if (null == retryTimer) {
                startNewAuthFlow()
            } else {
                LOG6.debug("#UL# Timer is already started, startNewAuthFlow() will be called soon.",
                    FileLogger.ZONE_T + FileLogger.ZONE_U
                )
            }
        } else {
            LOG6.error("#UL# Unknown error occured. Logging the user out.",
                FileLogger.ZONE_T + FileLogger.ZONE_U
            )
            removeKeyForStore(keyStore)
            MainController.getInstance().setPreference("appLock", false)
            Toast.makeText(this, l.getMessage(172), Toast.LENGTH_LONG).show()
            // As in every other error branch: in confirmation mode only the screen is closed.
            forceLogoutOrFinish()
        }
    }

    /**
     * Negative button of the root alert: in logout mode logs out and resets the alert time,
     * otherwise closes the whole app.
     */
    private fun onRootAlertAccept(di: DialogInterface?, whichButton: Int) {
        if (logoutMode) {
            forceLogoutAndFinish()
            foregroundWatcher.resetRootAlertTime()
        } else {
            finishAndLeaveApp()
        }
    }

    /**
     * Positive button of the root alert: continues with the biometric flow if one is pending,
     * otherwise just closes the screen.
     */
    private fun onRootAlertDismiss(di: DialogInterface?, whichButton: Int) {
        foregroundWatcher.resetRootAlertTime()
        if (biometricPending) {
             startBiometricFlow()
        } else {
            finish()
        }
    }

    /**
     * Writes the opposite of the requested target, undoing a change that was not confirmed; a
     * missing extra counts as false, so appLock is set to true.
     */
    private fun resetAppLockFlag() {
        val e = MainController.getInstance()
        val target: Boolean = intent?.extras?.getBoolean(EXTRA_CONFIRMATION_TARGET_VALUE) ?: false
        e.setPreference("appLock", !target)
    }

    /**
     * Called from the Timer thread by the retry task to clear the pending retry before the new
     * flow starts.
     */
    fun setRetryTimer(timer: Timer?) {
        retryTimer = timer
    }

    fun isAppClosing(): Boolean {
        return appClosing
    }

    /**
     * Entry point of a new flow from onResume or the root alert; the permission check may defer
     * runNextSteps to onRequestPermissionsResult.
     */
    private fun startBiometricFlow() {
        if (!BiometricHelper.isHardwareSupported(this)) {
            LOG6.debug("#UL# Device doesn't have biometric sensor.", FileLogger.ZONE_T + FileLogger.ZONE_U);
            forceLogoutOrFinish()
            // The screen is finishing: no permission request and no flow on it.
            return
        }

        // A running helper or an earlier success means this instance already authenticated or is
        // authenticating, so nothing new starts.
        if (null == biometricHelper && !biometricRegistered) {
            LOG6.debug("#UL# BiometricHelper hasn't been registered yet, it seems to be a new flow.",
                FileLogger.ZONE_T + FileLogger.ZONE_U)

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC)
                != PackageManager.PERMISSION_GRANTED) {
                LOG6.warning("#UL# Do not have the permission to use biometric! Request now.",
                    FileLogger.ZONE_T + FileLogger.ZONE_U)
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.USE_BIOMETRIC), BIOMETRIC_PERMISSION_REQUEST_CODE)
            } else {
                LOG6.debug(
                    "#UL# App has the permission to use biometric. Start the new flow.",
                    FileLogger.ZONE_T + FileLogger.ZONE_U
                )
                runNextSteps()
            }
        } else {
            LOG6.debug("#UL# BiometricHelper has been already registered, or we are over authentication, so it is not a new flow.",
                FileLogger.ZONE_T + FileLogger.ZONE_U)
        }
    }

    /**
     * Shows the prompt for the key chosen by runNextSteps; it runs only while resumed, so a flow
     * started in the background waits for the next resume.
     */
    private fun startNewAuthFlow() {
        LOG6.trace("#UL# startNewAuthFlow()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        if (!resumed) {
            return
        }

        // Cancels any running prompt so that only one authentication callback chain is active.
        biometricHelper?.let() {
            LOG6.warning("#UL# Cancelling previous auth flow!",
                    FileLogger.ZONE_T + FileLogger.ZONE_U)
            it.cancel()
        }
        runOnUiThread(::showMessageOnUi)

        // Stays false unless confirmation mode disables app lock with no stored test value; then
        // the prompt is shown without a cipher.
        var newUserEnrolled = false
        if (null != secretKey) {
            // Encrypting with a fresh key lets the cipher pick a new IV, which onSuccess stores
            // next to the encrypted test value.
            val enable: Boolean = confirmationMode && (intent?.extras?.getBoolean(EXTRA_CONFIRMATION_TARGET_VALUE) ?: false)
            if (enable) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            } else {
                // Both Base64 strings must exist; decrypting needs the stored IV, and onSuccess
                // needs the encrypted value to compare.
                val ivValueBase64 = MainController.getInstance().getPreferenceOr("appLock_IV", null) as String?
                val enValueBase64 = MainController.getInstance().getPreferenceOr("appLock_EV", null) as String?
                if (null != ivValueBase64 && null != enValueBase64) {
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, secretKey,
                            IvParameterSpec(Base64.getDecoder().decode(ivValueBase64)))
                    } catch(e: Exception) {
                        LOG6.error("#UL# Failed to initialize cipher. Should not happen.", FileLogger.ZONE_T + FileLogger.ZONE_U);
                        forceLogoutAndFinish()
                        return
                    }
                } else if (!confirmationMode) {
                    // no stored test value: authenticate with a cipher that stores a new one
                    try {
                        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                    } catch(e: Exception) {
                        LOG6.error("#UL# Failed to initialize cipher. Should not happen.", FileLogger.ZONE_T + FileLogger.ZONE_U);
                        forceLogoutAndFinish()
                        return
                    }
                } else {
                    // no stored IV: authenticate without a cipher
                    newUserEnrolled = true
                }
            }

            // With no localization handler the reason text is empty instead of failing.
            val title: String = AppInfo.APP_NAME;
            val reason: String = MainController.getInstance().localizationHandler?.let { if (confirmationMode) { it.getMessage(184) } else { it.getMessage(14) } } ?: "";
            biometricHelper = BiometricHelper(this)
            // The cipher passed in is the one onSuccess receives back and uses for doFinal.
            biometricHelper?.authenticate(this, title, reason, confirmationMode, if (newUserEnrolled) { null } else { cipher })
        } else {
            forceLogoutAndFinish()
        }
    }

    /**
     * Handles cancel and back: in auth mode alsoLogout picks a logout over leaving the app; in
     * confirmation mode the change is undone and only this screen closes.
     */
    private fun stepBack(alsoLogout: Boolean) {
        LOG6.trace("#UL# stepBack()", FileLogger.ZONE_T + FileLogger.ZONE_U);

        // The prompt is cancelled first in every branch, so no callback for it remains active
        // after the screen closes.
        cancelActiveAuth()

        if (!confirmationMode) {
            if (resumed) {
                if (alsoLogout) {
                    forceLogoutAndFinish();
                } else {
                    finishAndLeaveApp()
                }
            } else {
                // the flow is restarted once the screen gets focus back
                LOG6.debug("#UL# App seems to be sent to the background. Flow will be restarted on next focus.",
                    FileLogger.ZONE_T + FileLogger.ZONE_U)
            }
        } else {
            LOG6.trace("#UL# Simply closing the activity as the configuration was set to confirmation mode.",
                FileLogger.ZONE_T + FileLogger.ZONE_U)

            resetAppLockFlag()
            finish()
        }
    }

    /**
     * Runs on the UI thread from startNewAuthFlow to show the prompt hint text; the message id is
     * passed through as it stands.
     */
    private fun showMessageOnUi() {
        showMessage(504);
    }

    /**
     * Only code 13 asks for a logout; codes 5 and 10 step back with alsoLogout false, which leaves
     * the app in auth mode.
     */
    private fun handleAuthErrityOnUi(errorCode: Int) {
        val isBackRequired = errorCode == 13
        stepBack(isBackRequired)
    }

    /**
     * Does nothing until localization is available; otherwise the text goes through onError into
     * the status TextView.
     */
    fun showMessage(id: Int) {
        val l = MainController.getInstance().localizationHandler
        if (null == l) {
            return
        }

        val s: String = l.getMessage(id);

        onError(s)
    }

    /**
     * Shared exit for error paths: confirmation mode only closes this screen, any other mode also
     * marks a logout.
     */
    fun forceLogoutOrFinish() {
        LOG6.trace("#UL# forceLogoutOrFinishForConfirmation()",
            FileLogger.ZONE_T + FileLogger.ZONE_U)
        try {
            if (confirmationMode) {
                finish()
                return
            }
        } catch (e: NullPointerException) {
            // cannot determine the mode...
        }

        forceLogoutAndFinish()
    }

    /**
     * Reads the mode from the intent extras, sets up the window and the button text, and opens the
     * key store; the flow itself starts later in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        LOG6.trace("#UL# onCreate()", FileLogger.ZONE_T + FileLogger.ZONE_U);

        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE keeps the lock screen out of screenshots and screens shown on non-secure
        // displays.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Missing extras count as false, so a plain launch shows no root alert and goes straight
        // to the biometric flow.
        showRootAlert = intent?.extras?.getBoolean(EXTRA_ROOT_ALERT) ?: false
        biometricPending = intent?.extras?.getBoolean(EXTRA_BIOMETRICS) ?: false
        if (!showRootAlert) {
            biometricPending = true;
        }

        confirmationMode = intent?.extras?.getBoolean(EXTRA_JUST_FOR_CONFIRMATION) ?: false
        // Defaults to true, so logging out is offered unless the caller asks otherwise.
        logoutMode =       intent?.extras?.getBoolean(EXTRA_OFFER_LOGOUT) ?: true

        setContentView(R.layout.screen_unlock)

        // Clears the status text left in the layout.
        onError("")

        // The button text depends on logoutMode and is overridden in confirmation mode; with no
        // localization handler the layout text stays.
        MainController.getInstance().localizationHandler?.let { lh ->
            findViewById<Button>(R.id.biometricLogoutCancel)?.let() {
                it.text = lh.getMessage(if (logoutMode) 14 else 456)
                try {
                    if (confirmationMode) {
                        it.text = lh.getMessage(184)
                    }
                } catch (e: NullPointerException) {
                    // nevermind
                }
            }
        }

        // Only the instance is fetched here; every key helper calls load(null) on it before use.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            LOG6.errorWithThrowable("#UL# Cannot get KeyStore instance.", e,
                FileLogger.ZONE_T + FileLogger.ZONE_U)
        }
    }

    /**
     * Cancels a pending retry so its task does not start a flow on a destroyed activity.
     */
    override fun onDestroy() {
        LOG6.trace("#UL# onDestroy()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        retryTimer?.cancel()

        super.onDestroy()
    }

    /**
     * Clearing resumed makes a retry or error that arrives in the background wait instead of
     * finishing the screen.
     */
    override fun onPause() {
        LOG6.trace("#UL# onPause()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        resumed = false

        super.onPause()
    }

    /**
     * Answers the request made in startBiometricFlow: a grant continues with runNextSteps, a
     * refusal or an empty result leaves through forceLogoutOrFinish.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == BIOMETRIC_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LOG6.debug("#UL# Permission request has just been granted.", FileLogger.ZONE_T + FileLogger.ZONE_U);
                runNextSteps()
            } else {
                LOG6.warning("#UL# Permission request has been rejected!", FileLogger.ZONE_T + FileLogger.ZONE_U);
                this.forceLogoutOrFinish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Starts or restarts the flow each time the screen comes to the front; a flow deferred in the
     * background starts again from here.
     */
    override fun onResume() {
        super.onResume()
        LOG6.trace("#UL# onResume()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        resumed = true

        val e = MainController.getInstance();
        val l = e.localizationHandler
        val m = e.messageSink

        // Without localization, message sink or context the app is not ready, so the screen just
        // closes without a decision.
        if (null == l || null == m || null == e.context) {
            LOG6.warning("#UL# App is NOT in inited state.", FileLogger.ZONE_T + FileLogger.ZONE_U);

            finish()
            return
        }

        // The dialog is not cancelable, so one of its two buttons has to decide how to go on.
        if (showRootAlert) {
            showRootAlert = false

            AlertDialog.Builder(this, R.style.LMIAlertDialogTheme)
                .setTitle(getString(R.string.root_title))
                .setMessage(getString(R.string.root_message).replace(getString(R.string.default_brand_string_to_replace), getString(R.string.custom_brand_string)))
                .setCancelable(false)
                .setNegativeButton(e.getRawMessage(if (logoutMode) { 14 } else { 456 })) { di, which -> this.onRootAlertAccept(di, which) }
                .setPositiveButton(getString(R.string.root_ack)) { di, which -> this.onRootAlertDismiss(di, which) }
                .create()
                .show()
        } else if (biometricPending) {
            startBiometricFlow()
        }

        // Reports lost focus to the current screen controller while the lock screen covers it.
        MainController.getInstance()?.currentScreenController?.handleWindowFocusChanged(false)
    }

    /**
     * Cancels any running prompt when the screen is no longer visible, so a later resume starts a
     * new one.
     */
    override fun onStop() {
        LOG6.trace("#UL# onStop()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        val bh = biometricHelper
        biometricHelper = null
        bh?.cancel()

        super.onStop()
    }

    /**
     * Callback from BiometricHelper and local code; the text is posted to the UI thread because
     * calls may come from other threads.
     */
    override fun onError(text: String) {
        findViewById<TextView>(R.id.biometricText)?.let {
            runOnUiThread { it.text = text }
        }
    }

    /**
     * Button handler; the same exit as the error paths, so confirmation mode only closes the
     * screen.
     */
    fun logoutOrCancelClicked(v: View) {
        LOG6.trace("#UL# logoutOrCancelClicked()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        forceLogoutOrFinish()
    }

    /**
     * Back behaves like cancel without logout, which in auth mode closes the whole app.
     */
    override fun onBackPressed() {
        LOG6.trace("#UL# onBackPressed()", FileLogger.ZONE_T + FileLogger.ZONE_U);
        stepBack(false)
    }

    /**
     * Runs after a successful authentication with the cipher given to the helper, or null when the
     * prompt ran without one.
     */
    override fun onSuccess(cipher: Cipher?) {
        LOG6.trace("#UL# authenticated()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        // Marking the flow registered keeps startBiometricFlow from starting another prompt before
        // finish takes effect.
        biometricHelper = null
        biometricRegistered = true

        // Reports the settings change only when the caller asked for it through the extra.
        val sendTracking: Boolean = intent?.extras?.getBoolean(EXTRA_SEND_TRACKING) ?: false
        if (sendTracking) {
            val set = HashSet<String>()
            set.add("KEY_PREF_APP_LOCK_CHECKBOX")

            MainSettingsFragment.trackSettingsClosed(set)
        }

        val e: MainController = MainController.getInstance()
        // In confirmation mode the target value is stored first, then the test value is written
        // (enable) or removed (disable).
        if (confirmationMode) {
            // for constructing and storing test crypto-fragment
            val enable: Boolean = intent?.extras?.getBoolean(EXTRA_CONFIRMATION_TARGET_VALUE) ?: false
            e.setPreference("appLock", enable)
            if (enable) {
                try {
                    // Test value: the package name in UTF-8, encrypted with the authenticated
                    // cipher and stored as Base64 together with the cipher's own IV.
                    val value = packageName.toByteArray(Charset.forName("UTF-8"))
                    val enValue: ByteArray = cipher!!.doFinal(value)
                    val enValueBase64 = Base64.getEncoder().encodeToString(enValue)
                    val ivValueBase64 = Base64.getEncoder().encodeToString(cipher.iv)
                    e.setPreference("appLock_EV", enValueBase64)
                    e.setPreference("appLock_IV", ivValueBase64)
                } catch (e: Exception) {
                    LOG6.errorWithThrowable("#UL# Cannot encrypt and store test value.", e, FileLogger.ZONE_T + FileLogger.ZONE_U)

                    // Only a missing cipher undoes the change and logs out; other encryption
                    // failures leave app lock on with no stored test value.
                    if (null == cipher) {
                        // no cipher to store the test value with: undo the setting and log out
                        resetAppLockFlag()
                        forceLogout()
                    }
                }
            } else {
                // for check-and-wipe of crypto-fragment
                if (null != e.getPreferenceOr("appLock_EV", null) && null != e.getPreferenceOr("appLock_IV", null)) {
                    // Without a cipher the authentication does not show that the key still works,
                    // so the change is undone and a logout is marked.
                    if (null != cipher) {
                        try {
                            e.removePreference("appLock_EV")
                            e.removePreference("appLock_IV")
                        } catch (e: Exception) {
                            LOG6.errorWithThrowable("#UL# Cannot remove test value.", e, FileLogger.ZONE_T + FileLogger.ZONE_U);

                            // left it there...
                        }
                    } else {
                        resetAppLockFlag()
                        forceLogout();
                    }
                }
            }
        } else {
            // for opening app
            val enValueBase64 = e.getPreferenceOr("appLock_EV", null) as String?
            val storedIvBase64 = e.getPreferenceOr("appLock_IV", null) as String?
            if (null == enValueBase64 || null == storedIvBase64) {
                // no test value yet: store one with the cipher of this authentication
                try {
                    // First unlock with no test value: the cipher was put in encrypt mode by
                    // startNewAuthFlow, so this stores one for later checks.
                    val value = packageName.toByteArray(Charset.forName("UTF-8"))
                    val newEnValue: ByteArray = cipher!!.doFinal(value)
                    e.setPreference("appLock_EV", Base64.getEncoder().encodeToString(newEnValue))
                    e.setPreference("appLock_IV", Base64.getEncoder().encodeToString(cipher.iv))
                } catch (ex: Exception) {
                    LOG6.errorWithThrowable("#UL# Cannot encrypt and store test value.", ex, FileLogger.ZONE_T + FileLogger.ZONE_U)
                    forceLogoutAndFinish()
                    return
                }
            } else {
                // Later unlocks decrypt the stored value; it must equal the package name,
                // otherwise the user is logged out.
                try {
                    val enValue = Base64.getDecoder().decode(enValueBase64)
                    val value: String = String(cipher!!.doFinal(enValue), Charset.forName("UTF-8"))
                    if (packageName == value) {
                        LOG6.debug("#UL# Checked successfully.", FileLogger.ZONE_T + FileLogger.ZONE_U)
                    } else {
                        LOG6.debug("#UL# Crypto check failed.", FileLogger.ZONE_T + FileLogger.ZONE_U)
                        forceLogoutAndFinish()
                        return
                    }
                } catch (e: Exception) {
                    // best effort
                    LOG6.errorWithThrowable("#UL# Cannot decrypt and check.", e, FileLogger.ZONE_T + FileLogger.ZONE_U)
                    forceLogoutAndFinish()
                    return
                }
            }
        }

        // Every path that did not return closes the screen, including the paths that only marked a
        // logout with forceLogout.
        finish()
    }

    /**
     * Error callback from the helper: code 11 only undoes a confirmation, codes 5, 10 and 13 step
     * back on the UI thread, and any other code schedules a retry after 30 s.
     */
    override fun onErrorCode(errorCode: Int) {
        LOG6.trace("#UL# authenticationError()", FileLogger.ZONE_T + FileLogger.ZONE_U)

        // stop a pending retry, if any
        retryTimer?.cancel()
        retryTimer = null

        // terminal error codes stop the flow; any other error is retried later
        when(errorCode) {
            // Only the preference is undone here; the screen is not finished in this branch.
            11 -> {
                if (confirmationMode) {
                    resetAppLockFlag()
                }
            }
            5,
            10,
            13 -> {
                runOnUiThread { handleAuthErrityOnUi(errorCode) }
            }
            else -> {
                cancelActiveAuth()
                val timer = Timer()
                retryTimer = timer
                // The task runs on the Timer thread. retryTimer is cleared before startNewAuthFlow
                // so that runNextSteps can start flows directly again. The prompt is a fragment of
                // this screen: started from the Timer thread it failed and no prompt came back.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        setRetryTimer(null)
                        runOnUiThread { startNewAuthFlow() }
                    }
                }, authTimeoutMillis)
            }
        }
    }

    companion object {
        /**
         * Base of the alias; buildKeyAlias adds a suffix from the login name, so each login gets
         * its own key entry.
         */
        private val KEY_ALIAS_BASE = "unlockKey"

        /**
         * Results of checkKeyState: INVALIDATED leads to deleting the key, UNKNOWN counts as
         * having no key.
         */
        private val STATE_INVALIDATED: Int = 0
        private val STATE_UNKNOWN: Int = -1
        private val STATE_VALID: Int = 1

        private val LOG6: FileLogger.TagLogger = FileLogger.createTagLogger("UnlockActivity")

        /**
         * Request code matched in onRequestPermissionsResult to tell this request apart from
         * others.
         */
        const val BIOMETRIC_PERMISSION_REQUEST_CODE: Int = 1207;

        /**
         * Intent extra keys read in onCreate, startNewAuthFlow, onSuccess and resetAppLockFlag.
         */
        const val EXTRA_JUST_FOR_CONFIRMATION = "justForConfirmation"
        const val EXTRA_CONFIRMATION_TARGET_VALUE = "confirmationTargetValue"
        const val EXTRA_SEND_TRACKING = "sendTracking"

        const val EXTRA_ROOT_ALERT = "rootAlert"
        const val EXTRA_BIOMETRICS = "biometrics"

        const val EXTRA_OFFER_LOGOUT = "offerLogout"

        /**
         * Thin wrappers that bind the helpers below to the fixed alias base.
         */
        private fun getKeyForContext(context: Context?, store: KeyStore?): SecretKey? {
            return loadKey(context, store, KEY_ALIAS_BASE)
        }

        private fun getKeyStateForStore(store: KeyStore?): Int {
            return checkKeyState(store, KEY_ALIAS_BASE)
        }

        private fun removeKeyForStore(store: KeyStore?) {
            deleteKey(store, KEY_ALIAS_BASE)
        }

        private fun createKeyForStore(store: KeyStore?): SecretKey? {
            return generateNewKey(store, KEY_ALIAS_BASE)
        }

        /**
         * Returns null when there is no context, biometrics are not ready, or loading fails; a
         * null store throws inside the try and also ends in null.
         */
        private fun loadKey(context: Context?, store: KeyStore?, keyName: String): SecretKey? {
            LOG6.trace("#UL# getKey()", FileLogger.ZONE_T + FileLogger.ZONE_U)

            if (null == context || !BiometricHelper.isBiometricReady(context)) {
                return null
            }

            try {
                store!!.load(null)
                // don't check for validity here, let the cipher do it later.
                return store.getKey(buildKeyAlias(keyName), null) as SecretKey
            } catch (s: Exception) {
                LOG6.warningWithThrowable("#UL# Cannot test key (${describeKey(keyName)}).", s,
                    FileLogger.ZONE_T + FileLogger.ZONE_U)
            }

            return null
        }

        // key name followed by the hex SHA-256 of the login name (or the login name itself if hashing fails)
        private fun buildKeyAlias(keyName: String): String {
            var alias = keyName
            try {
                val username = MainController.getInstance().getPreference("loginname") as String
                // When the digest fails, the login name itself becomes the suffix instead of its
                // hash.
                val hex = try {
                    val md = MessageDigest.getInstance("SHA256")
                    val utf8 = "UTF-8"

                    md.update(username.toByteArray(Charset.forName(utf8)))
                    val digest = md.digest()

                    val hexString = StringBuffer()
                    for (b in digest) {
                        // The mask with 0xFF turns the signed byte into 0..255 before it is
                        // written in hex.
                        hexString.append(Integer.toHexString(0xFF and b.toInt()))
                    }
                    hexString.toString()
                } catch (any: Exception) {
                    username
                }

                // An empty suffix keeps the bare key name as the alias.
                if (!TextUtils.isEmpty(hex)) {
                    alias = keyName + hex
                }
            } catch (e: Exception) {
                LOG6.errorWithThrowable("#UL# Cannot generate key name.", e, FileLogger.ZONE_T + FileLogger.ZONE_U)
            }

            return alias
        }

        /**
         * Creates an AES/CBC/PKCS7 key under the current alias that needs biometric authentication
         * for each use and is invalidated by new biometric enrollments; returns null on a null
         * store or any failure.
         */
        private fun generateNewKey(store: KeyStore?, keyName: String): SecretKey? {
            LOG6.trace("#UL# storeNewKey()", FileLogger.ZONE_T + FileLogger.ZONE_U)

            if (null == store) {
                LOG6.error("#UL# Cannot store new key in null KeyStore.", FileLogger.ZONE_T)

                return null
            }

            try {
                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder

                store.load(null)

                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )

                val builder = KeyGenParameterSpec.Builder(
                    buildKeyAlias(keyName),
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setInvalidatedByBiometricEnrollment(true)

                // From R on, a timeout of 0 with strong biometrics asks for authentication on
                // every use; older versions get the same effect from a validity of -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                } else {
                    @Suppress("DEPRECATION")
                    builder.setUserAuthenticationValidityDurationSeconds(-1)
                }

                keyGenerator.init(builder.build())

                val key: SecretKey = keyGenerator.generateKey()

                LOG6.debug("#UL# New key (${describeKey(keyName)}) generated successfully.", FileLogger.ZONE_T)

                return key
            } catch (e: Exception) {
                LOG6.errorWithThrowable("#UL# Unexpected error.", e, FileLogger.ZONE_T)
            }

            return null
        }

        /**
         * A key counts as VALID when it exists and, if an IV is stored, a decrypt cipher can be
         * initialized with it; an invalidated key fails that init with one of the exceptions
         * caught below.
         */
        private fun checkKeyState(store: KeyStore?, keyName: String): Int {
            LOG6.trace("#UL# getKeyState()", FileLogger.ZONE_T + FileLogger.ZONE_U)

            if (null == store) {
                return STATE_UNKNOWN
            }

            try {
                store.load(null)

                if (store.isKeyEntry(buildKeyAlias(keyName))) {
                    LOG6.debug("#UL# Already has a key.", FileLogger.ZONE_T + FileLogger.ZONE_U)

                    // even if there is a key, test that a cipher can still be initialized with it
                    val ivValueBase64 = MainController.getInstance().getPreferenceOr("appLock_IV", null) as String?

                    if (null != ivValueBase64) {
                        LOG6.debug("#UL# Testing the key...", FileLogger.ZONE_T + FileLogger.ZONE_U)

                        val key: SecretKey = store.getKey(buildKeyAlias(keyName), null) as SecretKey;

                        // The cipher is only initialized, never used, so nothing is decrypted and
                        // no prompt is needed.
                        Cipher.getInstance("AES/CBC/PKCS7Padding").init(Cipher.DECRYPT_MODE, key, IvParameterSpec(Base64.getDecoder().decode(ivValueBase64)))
                    }

                    return STATE_VALID
                }

                // A missing key falls through to UNKNOWN, which callers treat like having no key.
                LOG6.debug("#UL# Do not have the key.", FileLogger.ZONE_T + FileLogger.ZONE_U)
            } catch (e: KeyPermanentlyInvalidatedException) {
                return STATE_INVALIDATED
            } catch (e: UnrecoverableKeyException) {
                return STATE_INVALIDATED
            } catch (e: InvalidKeyException) {
                return STATE_INVALIDATED
            } catch (e: Exception) {
                LOG6.errorWithThrowable("#UL# Cannot check the existence of the key.", e, FileLogger.ZONE_T + FileLogger.ZONE_U)
            }

            return STATE_UNKNOWN
        }

        /**
         * Shortens the alias for logs to its first and last three characters; "unlockKey" gives
         * "unl...Key", and a two-character alias "ab" gives "ab..." because position is clamped to
         * countedTail.
         */
        private fun describeKey(keyName: String): String {
            val fullKeyName = buildKeyAlias(keyName);
            val headCount = 3
            val countedTail = Math.min(headCount, fullKeyName.length)
            val position = Math.max(countedTail, fullKeyName.length - headCount);

            return fullKeyName.subSequence(0, countedTail).toString() + "..." + fullKeyName.subSequence(position, fullKeyName.length);
        }

        /**
         * Failures, including a null store, are logged and not thrown, so callers go on to switch
         * app lock off anyway.
         */
        private fun deleteKey(store: KeyStore?, keyName: String) {
            LOG6.trace("#UL# removeKey()", FileLogger.ZONE_T + FileLogger.ZONE_U)

            try {
                store!!.load(null)
                store.deleteEntry(buildKeyAlias(keyName))
            } catch (e: Exception) {
                LOG6.warningWithThrowable("Cannot delete key (${describeKey(keyName)}).", e, FileLogger.ZONE_T + FileLogger.ZONE_U);
            }
        }
    }
}

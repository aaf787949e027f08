/*
 * Locks the app behind a fingerprint check, and in its companion keeps an AES key in the Android
 * keystore whose invalidation shows that the enrolled fingerprints have changed. Control runs from
 * onCreate, which gets the keystore, to onResume, which checks the sensor and permission.
 * proceedWithNextSteps then reads the intent extras and the key state. startNewAuthFlow starts a
 * FingerprintAuthenticator, whose callbacks either store a fresh key and finish, or retry after a
 * delay. The authenticator, timer and resumed fields keep these steps from starting overlapping
 * flows. The extras choose between confirmation mode, which sets the appLock setting and just
 * finishes on cancel, and authentication mode, which logs the user out on cancel.
 */
package com.mivilin.ignitionpro.android

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.mivilin.ignition.android.AppController
import com.mivilin.ignition.android.logging.AppLog
import com.mivilin.ignition.android.net.NetworkSession
import com.mivilin.ignition.android.ui.preferences.PreferenceUpdater
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.UnrecoverableKeyException
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * An activity that locks the app until the user authenticates with a fingerprint.
 */

class UnlockActivity : AppCompatActivity(), FingerprintAuthenticator.Callback {
    /**
     * Stays null if KeyStore.getInstance failed in onCreate; proceedWithNextSteps then logs out or
     * finishes instead of checking the key.
     */
    private var keyStore: KeyStore? = null
    /**
     * Fetched once, on the first onResume that finds the app initialised, and reused on later
     * resumes.
     */
    private var fingerprintManager: FingerprintManager? = null
    /**
     * Non-null while a fingerprint listener is running; onResume uses this to avoid starting a
     * second flow. It is cleared in onStop, onAuthenticated and onAuthenticationError.
     */
    private var authenticator: FingerprintAuthenticator? = null
    /**
     * Non-null while a delayed retry is pending; proceedWithNextSteps then leaves starting the
     * flow to the timer task.
     */
    private var timer: Timer? = null
    /**
     * True only between onResume and onPause, so a retry that fires while the screen is paused
     * starts no listener.
     */
    private var resumed: Boolean = false

    // Constants
    private val lockoutDelayMillis = 30000L


    /**
     * The timer task calls this with null on the UI thread to mark that the pending retry has
     * fired.
     */
    fun setTimer(timer: Timer?) {
        this.timer = timer
    }

    /**
     * Initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.trace("#UL# onCreate()", AppLog.tagPrefix + AppLog.tagSuffix)

        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps preview while
        // the lock screen shows.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        this.setContentView(R.layout.screen_unlock)
        // Shows the initial prompt; nothing is shown if the strings are not loaded yet.
        showMessage(536)

        // Set the button.
        val controller = AppController.getInstance()
        val strings = controller.getStrings()
        if (strings != null) {
            val logoutCancelButton = findViewById<Button>(R.id.fingerprintLogoutCancel)
            if (logoutCancelButton != null) {
                logoutCancelButton.text = AppController.getInstance().getStrings().getMessage(14)

                // Apply confirmation.
                try {
                    // Missing extras make the !! throw; the empty catch below then leaves the
                    // button with its default label.
                    val extras = intent.extras!!
                    if (extras.getBoolean(EXTRA_JUST_FOR_CONFIRMATION)) {
                        logoutCancelButton.text = strings.getMessage(178)
                    }
                } catch (e: NullPointerException) {}

            }
        }

        // Get the keystore
        try {
            // Only gets the instance; every companion helper calls load(null) before it reads or
            // writes entries.
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            LOG.error("#UL# Cannot get KeyStore instance.", e, AppLog.tagPrefix + AppLog.tagSuffix)
        }
    }

    /**
     * Looks the text up by id in the controller's strings and does nothing if they are not loaded.
     */
    fun showMessage(messageId: Int) {
        val controller = AppController.getInstance()
        val strings = controller.getStrings()
        if (strings != null) {
            val message = strings.getMessage(messageId)
            setStatusText(message)
        }
    }

    /**
     * Callback hook through which status text reaches the fingerprintText view; a missing view is
     * ignored.
     */
    override fun setStatusText(message: String) {
        val statusText = findViewById<TextView>(R.id.fingerprintText)
        if (statusText != null) {
            statusText.text = message
        }
    }

    /**
     * Set up the screen.
     */
    override fun onResume() {
        super.onResume()

        LOG.trace("#UL# onResume()", AppLog.tagPrefix + AppLog.tagSuffix)
        // Set before any flow starts, because startNewAuthFlow returns at once while this is
        // false.
        resumed = true

        // Load global objects.
        val controller = AppController.getInstance()
        val strings = controller.getStrings()
        val settings = controller.getSettings()

        // Proceed only in inited state.
        if (strings != null && settings != null) {
            // Check fingerprint
            if (fingerprintManager == null) {
                LOG.info("#UL# Trying to use Fingerprint Service!", AppLog.tagPrefix + AppLog.tagSuffix)
                fingerprintManager = getSystemService(FINGERPRINT_SERVICE) as FingerprintManager?
                if (fingerprintManager == null) {
                    LOG.warn("#UL# Cannot use Fingerprint Service!", AppLog.tagPrefix + AppLog.tagSuffix)
                } else {
                    LOG.info("#UL# Can use Fingerprint Service.", AppLog.tagPrefix + AppLog.tagSuffix)
                }
            }

            // Device doesn't have a fingerprint sensor.
            if (fingerprintManager != null && !fingerprintManager!!.isHardwareDetected) {
                LOG.info("#UL# Device doesn't have fingerprint sensor.", AppLog.tagPrefix + AppLog.tagSuffix)
                forceLogoutOrFinish()
                return
            }

            // Handling flows
            if (authenticator == null) { // This is a NEW flow.

                // A resume after onPause alone keeps the running authenticator, because only
                // onStop clears it.
                LOG.info("#UL# Fingerprint Handler hasn't been registered yet, it seems to be a new flow.", AppLog.tagPrefix + AppLog.tagSuffix)
                // Permission check.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    LOG.warn("#UL# Do not have the permission to use Fingerprint Service! Request now.", AppLog.tagPrefix + AppLog.tagSuffix)
                    // The result arrives later in onRequestPermissionsResult, which continues with
                    // proceedWithNextSteps or exits.
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.USE_FINGERPRINT), PERMISSION_REQUEST_CODE)
                    // Go to onRequestPermissionsResult()
                } else {
                    LOG.info("#UL# App has the permission to use Fingerprint Service. Start the new flow.", AppLog.tagPrefix + AppLog.tagSuffix)
                    proceedWithNextSteps()
                }

            } else { // This is an EXISTING flow. Keep going.
                LOG.info("#UL# Fingerprint Handler has been already registered, it doesn't seem to be a new flow.", AppLog.tagPrefix + AppLog.tagSuffix)
            }

        } else {

            LOG.warn("#UL# App is NOT in inited state.", AppLog.tagPrefix + AppLog.tagSuffix)
            // Without the strings and settings, the screen closes without logging out.
            finish()
        }
    }

    override fun onPause() {
        LOG.trace("#UL# onPause()", AppLog.tagPrefix + AppLog.tagSuffix)
        // Cleared before super so that a retry firing from here on is ignored by startNewAuthFlow.
        resumed = false
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are ignored.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                LOG.info("#UL# Permission request has just been granted.", AppLog.tagPrefix + AppLog.tagSuffix)
                proceedWithNextSteps()

            } else {
                // Permission denied, logout/finish.
                LOG.warn("#UL# Permission request has been rejected!", AppLog.tagPrefix + AppLog.tagSuffix)
                forceLogoutOrFinish()
            }

        }
    }

    override fun onStop() {
        LOG.trace("#UL# onStop()", AppLog.tagPrefix + AppLog.tagSuffix)
        // Cancels the listener and clears it, so the next onResume treats the return as a new flow
        // and checks the permission again. A pending timer survives this and is cancelled only in
        // onDestroy.
        if (this.authenticator != null) {
            this.authenticator!!.cancel()
        }
        this.authenticator = null
        super.onStop()
    }

    override fun onDestroy() {
        LOG.trace("#UL# onDestroy()", AppLog.tagPrefix + AppLog.tagSuffix)
        // Stops a pending retry so that it cannot call startNewAuthFlow on a destroyed activity.
        if (this.timer != null) {
            this.timer!!.cancel()
        }
        super.onDestroy()
    }

    /**
     * Handles onResume().
     */
    private fun proceedWithNextSteps() {

        LOG.trace("#UL# nextSteps()", AppLog.tagPrefix + AppLog.tagSuffix)

        // Load global objects.
        val controller = AppController.getInstance()
        val strings = controller.getStrings()
        val settings = controller.getSettings()

        // Proceed only in inited state.
        if (strings != null && settings != null) {
            // No fingerprint enrolled

            // Turn off the fingerprint feature and force log out if there is no registered fingerprint
            if (fingerprintManager == null || !fingerprintManager!!.hasEnrolledFingerprints()) {
                LOG.error("#UL# There is no fingerprint registered. Turning off the feature and loging the user out.", AppLog.tagPrefix + AppLog.tagSuffix)
                settings.set("appLock", false)
                Toast.makeText(this, strings.getMessage(269) + " " + strings.getMessage(168),
                        Toast.LENGTH_LONG).show()
                forceLogoutOrFinish()

            } else { // Enrolled fingerprint exists so we move forward.

                if (keyStore == null) {
                    forceLogoutOrFinish()
                    return
                }

                // Both stay false when the intent has no extras, because the !! on the next lines
                // throws before either assignment; the mode is then plain authentication.
                var justForConfirmation = false
                var confirmationTarget = false
                try {
                    val extras = intent.extras!!
                    justForConfirmation = extras.getBoolean(EXTRA_JUST_FOR_CONFIRMATION)
                    val extras1 = intent.extras!!
                    confirmationTarget = extras1.getBoolean(EXTRA_CONFIRMATION_TARGET)
                    LOG.info("#UL# Configuration: confirmation=$justForConfirmation, enable=$confirmationTarget", AppLog.tagPrefix + AppLog.tagSuffix)
                } catch (e: NullPointerException) {
                    LOG.warn("#UL# Cannot determine the configuration. Using the default mode: authentication", AppLog.tagPrefix + AppLog.tagSuffix)
                }

                // Getting the invalidation key state.
                var state = STATE_VALID
                // The key check is skipped only when confirming in order to enable the lock (both
                // extras true). For example, confirmation=true and target=true keep STATE_VALID,
                // and onAuthenticated stores a fresh key on success. confirmation=true and
                // target=false still checks the key.
                if (!justForConfirmation || !confirmationTarget) {
                    state = getInvalidationKeyState(fingerprintManager, keyStore)
                }

                // The state is OK, start listening.
                if (state == STATE_NOT_SET || state == STATE_VALID) {

                    if (state == STATE_NOT_SET) {
                        LOG.info("#UL# Invalidation state NOT SET, starting new auth flow.", AppLog.tagPrefix + AppLog.tagSuffix)
                    } else {
                        LOG.info("#UL# VALID invalidation state, starting new auth flow.", AppLog.tagPrefix + AppLog.tagSuffix)
                    }

                    // When a retry is already scheduled, the timer task calls startNewAuthFlow, so
                    // the flow is not started twice.
                    if (timer == null) {
                        startNewAuthFlow()
                    } else {
                        LOG.info("#UL# Timer is already started, startNewAuthFlow() will be called soon.", AppLog.tagPrefix + AppLog.tagSuffix)
                    }

                } else if (state == STATE_INVALID) { // The state is invalid. Force log out or finish.

                    LOG.warn("#UL# Invalid state. Logging the user out.", AppLog.tagPrefix + AppLog.tagSuffix)
                    // Deletes the invalid key, so the next successful unlock stores a fresh one; a
                    // failed delete is only logged.
                    removeInvalidationKey(keyStore)
                    Toast.makeText(this, strings.getMessage(24) + " " + strings.getMessage(235),
                            Toast.LENGTH_LONG).show()
                    forceLogoutOrFinish()

                } else { // Some generic error. Force log out or finish.

                    LOG.error("#UL# Unknown error occured. Logging the user out.", AppLog.tagPrefix + AppLog.tagSuffix)
                    // Handles any state value other than the three constants: the lock feature is
                    // switched off, then the screen logs out or finishes.
                    AppController.getInstance().setSetting("appLock", false)

                    val extras = intent.extras!!
                    if (extras.getBoolean(EXTRA_JUST_FOR_CONFIRMATION)) {
                        Toast.makeText(this, "#UL# Unknown error occured.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "#UL# Unknown error occured." + strings.getMessage(168),
                                Toast.LENGTH_LONG).show()
                    }
                    forceLogoutOrFinish()
                }
            }

        } else { // Not inited state.

            LOG.warn("#UL# App isn't inited yet.", AppLog.tagPrefix + AppLog.tagSuffix)
            finish()
        }
    }

    /**
     * Starts a new authentication flow.
     */
    private fun startNewAuthFlow() {
        LOG.trace("#UL# startnewAuthFlow()", AppLog.tagPrefix + AppLog.tagSuffix)

        // Ignored while paused; the next onResume starts the flow again if the authenticator was
        // cleared.
        if (resumed) {

            // Cancel the previous authenticator if it exists.
            if (authenticator != null) {
                LOG.warn("#UL# Cancelling previous auth flow!", AppLog.tagPrefix + AppLog.tagSuffix)
                // The old listener is cancelled before it is replaced, so only one authenticator
                // listens at a time.
                authenticator!!.cancel()
            }

            // The status view is updated through the UI thread.
            this.runOnUiThread { showMessage(536) }

            // Start the new auth
            authenticator = FingerprintAuthenticator(this)
            if (authenticator != null) {
                authenticator!!.start(fingerprintManager, null)
            }

        }
    }

    /**
     * Called if the system confirmed that the fingerprint is OK.
     */
    override fun onAuthenticated() {
        LOG.trace("#UL# authenticated()", AppLog.tagPrefix + AppLog.tagSuffix)
        // Cleared first, so onStop, which runs after finish, does not cancel a flow that has
        // already succeeded.
        authenticator = null

        try {
            val extras = intent.extras!!
            // In confirmation mode the appLock setting takes the value passed in the target extra,
            // for example false when the user confirms turning the lock off.
            if (extras.getBoolean(EXTRA_JUST_FOR_CONFIRMATION)) {
                val controller = AppController.getInstance()
                val extras1 = intent.extras!!
                controller.setSetting("appLock", extras1.getBoolean(EXTRA_CONFIRMATION_TARGET))
            }

            val extras1 = intent.extras!!
            // When asked by the caller, passes the lock checkbox's preference key to
            // PreferenceUpdater.
            if (extras1.getBoolean(EXTRA_SEND_TRACKING)) {
                val s = HashSet<String>()
                s.add("KEY_PREF_APP_LOCK_CHECKBOX")
                PreferenceUpdater.update(s)
            }
        } catch (e: NullPointerException) {}


        // Runs even when the extras are missing, because the NullPointerException above is caught.
        // A new key ties key validity to the fingerprints enrolled now.
        storeNewInvalidationKey(keyStore)
        finish()

    }

    /**
     * Called if the authentication has failed with an error.
     * Unless it was cancelled, a new authentication is started after a delay.
     */
    override fun onAuthenticationError(errMsgId: Int) {

        LOG.trace("#UL# authenticationError()", AppLog.tagPrefix + AppLog.tagSuffix)

        // Cancel the authenticator and the deferred timer.
        if (authenticator != null) {
            authenticator!!.cancel()
        }
        authenticator = null
        if (timer != null) {
            timer!!.cancel()
        }

        // Errors caused by cancel(), such as the one from onStop, do not reschedule. Any other
        // error retries after 30000 ms, which is 30 seconds.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            // Start a new auth after a delay
            timer = Timer()
            // The timer runs on its own thread, so the work is moved to the UI thread. The timer
            // field is cleared first, so later calls to proceedWithNextSteps know no retry is
            // pending.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        setTimer(null)
                        startNewAuthFlow()
                    }
                }
            }, lockoutDelayMillis.toLong())
        }

    }

    /**
     * Configuring the behavior of the back button.
     */
    override fun onBackPressed() {

        LOG.trace("#UL# onBackPresed()", AppLog.tagPrefix + AppLog.tagSuffix)

        // Determine whether this is a confirmation or an authentication.
        var justForAuthentication = true
        try {
            val extras = intent.extras!!
            if (extras.getBoolean(EXTRA_JUST_FOR_CONFIRMATION)) {
                justForAuthentication = false
            }
        } catch (e: NullPointerException) {}

        // It is an authentication
        if (justForAuthentication) {

            LOG.info("#UL# Asking the user whether he/she really wants to log out.", AppLog.tagPrefix + AppLog.tagSuffix)
            // The user is logged out only after agreeing in the confirmation dialog; dismissing it
            // leaves the lock screen up.
            AppController.showConfirmDialog(this, DialogInterface.OnClickListener { dialog, which -> forceLogout() })
            // It is a confirmation
        } else {

            LOG.trace("#UL# Closing the activity as the configuration was set to confirmation mode.", AppLog.tagPrefix + AppLog.tagSuffix)
            // In confirmation mode, back just closes the screen and the appLock setting stays as
            // it was.
            finish()
        }
    }

    /**
     * Log the user out or finish the activity, depending on a context.
     */
    fun logoutOrCancelClicked(view: View) {
        LOG.trace("#UL# logoutOrCancelClicked()", AppLog.tagPrefix + AppLog.tagSuffix)
        forceLogoutOrFinish()
    }

    /**
     * Confirmation mode only closes the screen; authentication mode, or an intent without extras,
     * logs the user out.
     */
    fun forceLogoutOrFinish() {

        LOG.trace("#UL# forceLogoutOrFinishForConfirmation()", AppLog.tagPrefix + AppLog.tagSuffix)
        try {
            val extras = intent.extras!!
            if (extras.getBoolean(EXTRA_JUST_FOR_CONFIRMATION)) {
                finish()
                return
            }
        } catch (e: NullPointerException) {}

        forceLogout()
    }

    /**
     * Does nothing when the controller or its context is null, and the lock screen then stays
     * open.
     */
    private fun forceLogout() {
        LOG.trace("#UL# forceLogout()", AppLog.tagPrefix + AppLog.tagSuffix)

        val controller = AppController.getInstance()
        if (controller != null) {

            val session = controller.getNetworkSession(false)
            val context = controller.getAppContext()
            if (context != null) {
                // Force logout.
                NetworkSession.setForceLogout(true)
                // A live session is disconnected and the task is sent back to
                // MainPagerActivityProxy with CLEAR_TOP. Without a logged-in, connected session,
                // only this screen closes.
                if (controller.isLoggedIn() && session != null && session.isConnected()) {
                    session.disconnect(false, true, false)
                    val intent = Intent(context, MainPagerActivityProxy::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } // Finish otherwise.
                else {
                    finish()
                }
            }
        }
    }

    /**
     * Keystore helpers kept static so that maintainInvalidationKey can run without an activity
     * instance.
     */
    companion object InvalidationKeys {

        /**
         * Member data.
         */
        private val LOG = AppLog.forTag("UnlockActivity")
        /**
         * Base keystore alias; getKeyName appends a per-user suffix to it.
         */
        private var unlockKeyName: String = "unlockKey"
        /**
         * STATE_NOT_SET means no usable key was found, STATE_VALID means the key still initialises
         * a cipher, and STATE_INVALID means the keystore refused the key.
         */
        private val STATE_INVALID = 0
        private var STATE_NOT_SET = -1
        private var STATE_VALID = 1

        /**
         * Returns true from API level 26 (Android O) up.
         */
        private fun supportsKeyWithoutAuth() : Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }

        private fun canStoreWithoutAuth() : Boolean {
            return supportsKeyWithoutAuth();
        }

        /**
         * Reads the current login name from settings
         * and appends its hash as a postfix to {@link #unlockKeyName}
         * @return Android keystore alias for the invalidation key
         */
        private fun getKeyName() : String {
            // The alias is the base name plus a hex SHA-256 of the login name. Each byte is
            // appended by Integer.toHexString with no padding, so byte 0x0a adds "a" and 0xff adds
            // "ff".
            var finalKeyName = unlockKeyName;

            try {
                val controller = AppController.getInstance()
                // A missing or non-String setting makes the cast throw; the outer catch then
                // returns the bare base name.
                val username = controller.getSetting("loginname") as String
                var hashedUsername = username
                try {
                    val digest = MessageDigest.getInstance("SHA256")
                    digest.update(username.toByteArray(Charset.forName("UTF-8")))
                    val hash = digest.digest()
                    val hexString = StringBuffer()
                    for (i in hash.indices)
                        hexString.append(Integer.toHexString(0xFF and hash[i].toInt()))

                    hashedUsername = hexString.toString()
                } catch (e: Exception) {
                    // If the digest cannot be made, the raw login name is used as the suffix.
                    hashedUsername = username
                }

                // An empty suffix leaves the bare base name.
                if (!TextUtils.isEmpty(hashedUsername)) {
                    finalKeyName = finalKeyName + hashedUsername;
                }
            } catch (e: Exception) {
                LOG.error("#UL# Cannot generate key name.",
                        e, AppLog.tagPrefix + AppLog.tagSuffix)
            }

            return finalKeyName;
        }

        /**
         * Used only in log lines. It keeps the first and last three characters; for example
         * "unlockKeyab12" becomes "unl...b12", and a two-character name "ab" gives beginEnd 2 and
         * endStart 2, so "ab...".
         */
        private fun getMaskedKeyName() : String {
            val finalKeyNameS = getKeyName();
            val beginEnd = minOf(3, finalKeyNameS.length)
            val endStart = maxOf(beginEnd, finalKeyNameS.length - 3)
            return finalKeyNameS.subSequence(0, beginEnd).toString() +
                    "..." + finalKeyNameS.subSequence(endStart, finalKeyNameS.length).toString()
        }

        /**
         * Exposed as a Java static. It works only when appLock is on: it checks the stored key
         * against the current fingerprints and may store a new key, remove it, or switch the
         * feature off.
         */
        @JvmStatic
        fun maintainInvalidationKey() {

            LOG.trace("#UL# maintainInvalidationKeyAfterLogin()", AppLog.tagPrefix + AppLog.tagSuffix)

            try {
                val controller = AppController.getInstance()
                if (controller.getSetting("appLock", false) as Boolean) {
                    // If feature is turned on,
                    // check keyStore state + registered fingerprints,
                    // if state is not valid do turn off keyStore, alert user, and store a new one
                    // if state is valid/doesn't exists store a new one

                    // Get KeyStore
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")

                    // We don't know if we should store a new one yet
                    val makeNewKey : Boolean

                    // Check key state
                    if (hasInvalidationKey(keyStore)) {
                        // We have a keystore, we need to check if fingerprint env is valid
                        val context = controller.getAppContext()!!
                        // Without the fingerprint service nothing can be checked, so the existing
                        // key and setting are left as they are.
                        val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
                        if (fingerprintManager == null) {
                            LOG.warn("#UL# Cannot use Fingerprint Service therefore cannot check invalidation key validity!",
                                    AppLog.tagPrefix + AppLog.tagSuffix)
                            // We cannot do anything...
                            return
                        }

                        // Both a sensor and at least one enrolled fingerprint are required before
                        // the key can be tested.
                        val fingerprintsOk = fingerprintManager.isHardwareDetected
                                && fingerprintManager.hasEnrolledFingerprints()
                        if (fingerprintsOk) {
                            // Any state but VALID leads to a new key here, including NOT_SET
                            // caused by an error while testing the key.
                            val invalidationKeyState = getInvalidationKeyState(fingerprintManager, keyStore)
                            if (invalidationKeyState == STATE_VALID) {
                                // All ok, nothing to do
                                LOG.info("#UL# Everyting seems to be OK with fingerprint environment!",
                                        AppLog.tagPrefix + AppLog.tagSuffix)
                                makeNewKey = false
                            }
                            else {
                                // Not valid anymore but fingerprint exists, so the fingerprints
                                // must have changed
                                // Alert the user, store a new one
                                LOG.warn("#UL# Invalidation key is invalid, we alert the user, and try to store a new one.",
                                        AppLog.tagPrefix + AppLog.tagSuffix)
                                // The toast is posted through the controller instead of being
                                // shown directly from this method.
                                controller.post(object:Runnable {
                                    override fun run() {
                                        Toast.makeText(context, controller.getMessage(24),
                                                Toast.LENGTH_LONG).show()
                                    }
                                })
                                makeNewKey = true
                            }
                        }
                        else {
                            // Not valid and no fingerprint
                            // Remove key
                            // Alert user
                            // Turn off feature
                            LOG.warn("#UL# No fingerprint is available. Remove the key, turn off the feature, and alert the user.",
                                    AppLog.tagPrefix + AppLog.tagSuffix)
                            // With no fingerprints left, the key is deleted and the lock is
                            // switched off, so no later unlock is required.
                            removeInvalidationKey(keyStore)
                            controller.setSetting("appLock", false)
                            controller.post(object:Runnable {
                                override fun run() {
                                    Toast.makeText(context, controller.getMessage(269),
                                            Toast.LENGTH_LONG).show()
                                }
                            })
                            makeNewKey = false
                        }
                    } else {
                        LOG.info("#UL# The feature is turned on, but there is no invalidation key stored. Try to store a new one.",
                                AppLog.tagPrefix + AppLog.tagSuffix)

                        // Turned on, but no key
                        makeNewKey = true
                    }

                    if (makeNewKey) {
                        // Below API 26 no key is made here; the next successful unlock in the
                        // activity stores it instead.
                        if (canStoreWithoutAuth()) {
                            // We can store a new one
                            LOG.info("#UL# It is possible to store a new invalidation key without authentication on this device.",
                                    AppLog.tagPrefix + AppLog.tagSuffix)

                            storeNewInvalidationKey(keyStore)
                        }
                        else {
                            LOG.warn("#UL# Cannot store new invalidation key without authentication on this device.",
                                    AppLog.tagPrefix + AppLog.tagSuffix)

                        }
                    }
                }

            } catch (e: Exception) {
                LOG.error("#UL# Cannot finish checking (and/or storing new) invalidation key.",
                        e, AppLog.tagPrefix + AppLog.tagSuffix)
            }

        }

        /**
         * Matched in onRequestPermissionsResult to recognise the USE_FINGERPRINT request.
         */
        @JvmField
        var PERMISSION_REQUEST_CODE = 1207

        /**
         * Boolean extra: true makes the screen confirm a change to the appLock setting instead of
         * guarding the app.
         */
        @JvmField
        var EXTRA_JUST_FOR_CONFIRMATION = "justForConfirmation"
        /**
         * Boolean extra: the appLock value written after a confirmed fingerprint.
         */
        @JvmField
        var EXTRA_CONFIRMATION_TARGET = "confirmationTargetValue"
        /**
         * Boolean extra: when true, a successful unlock passes the lock checkbox key to
         * PreferenceUpdater.
         */
        @JvmField
        var EXTRA_SEND_TRACKING = "sendTracking"

        /**
         * Stores a new invalidation key.
         */

        private fun storeNewInvalidationKey(keyStore: KeyStore?) {
            LOG.trace("#UL# storeNewInvalidationKey()", AppLog.tagPrefix + AppLog.tagSuffix)

            // Only logs and returns; it does not throw for a null keystore.
            if (keyStore == null) {
                LOG.error("#UL# Cannot store new invalidation key in null KeyStore.",
                        AppLog.tagPrefix)

                return
            }

            // Store a new one.

            keyStore.load(null)
            // Keystore load and generation errors are not caught here and reach the caller:
            // maintainInvalidationKey logs them, and onAuthenticated lets them propagate.
            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // AES-CBC with PKCS7 that requires user authentication. getInvalidationKeyState builds
            // the same transformation to test the key.
            val keyGenBuilderArgs = KeyGenParameterSpec.Builder(
                    getKeyName(),
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(
                            KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 (Android N), enrolling a new biometric invalidates the key, which
                // makes getInvalidationKeyState report STATE_INVALID.
                keyGenBuilderArgs.setInvalidatedByBiometricEnrollment(true)
            }
            keyGen.init(keyGenBuilderArgs.build())

            val result = keyGen.generateKey()
            if (result != null) {
                LOG.info("#UL# New invalidating key (" + getMaskedKeyName() + ") stored successfully.",
                        AppLog.tagPrefix);
            } else {
                LOG.error("#UL# Failed to store new invalidating key (" + getMaskedKeyName() + ")!",
                        AppLog.tagPrefix);
            }
        }

        /**
         * Checks whether there is an invalidation key stored.
         * @return True if there is an invalidation key.
         */
        private fun hasInvalidationKey(keyStore: KeyStore): Boolean {
            // Any keystore error counts as having a key. maintainInvalidationKey then goes on to
            // test the key's state instead of making a new one at once.
            LOG.trace("#UL# hasInvalidationKey()", AppLog.tagPrefix + AppLog.tagSuffix)

            try {
                keyStore.load(null)
                if (keyStore.isKeyEntry(getKeyName())) {
                    LOG.info("#UL# Already has an invalidation key.",
                            AppLog.tagPrefix + AppLog.tagSuffix)
                    return true
                } else {
                    LOG.info("#UL# Do not have an invalidation key.",
                            AppLog.tagPrefix + AppLog.tagSuffix)
                    return false
                }

            } catch (e: Exception) {
                LOG.error("#UL# Cannot check invalidation key.",
                        e, AppLog.tagPrefix + AppLog.tagSuffix)
            }

            return true;
        }

        /**
         * Getting the invalidation key state
         * Returns one of three values:
         * STATE_NOT_SET: The key does not even exist, so we have to create a new one.
         * STATE_VALID: The key has been set, and it is valid.
         * STATE_INVALID: The key has been set, but it has become invalid.
         */
        private fun getInvalidationKeyState(fingerprintManager: FingerprintManager?, keyStore: KeyStore?): Int {
            LOG.trace("#UL# getInvalidationKeyState()", AppLog.tagPrefix + AppLog.tagSuffix)

            // Without enrolled fingerprints the key is never tested, and NOT_SET is returned even
            // if a key exists.
            if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
                return STATE_NOT_SET
            }

            try {
                // Get the key from KeyStore.
                keyStore!!.load(null)
                // A missing alias makes getKey return null, and the cast to a non-null SecretKey
                // then throws. The generic catch below handles that, so a missing key yields
                // STATE_NOT_SET.
                val key = keyStore.getKey(getKeyName(), null) as SecretKey
                if (key != null) { // Key exists, try to use it.

                    val defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7)

                    // Initialising a cipher is enough to test the key. A key the keystore has
                    // invalidated fails with InvalidKeyException
                    // (KeyPermanentlyInvalidatedException is a subclass), which is caught below as
                    // STATE_INVALID.
                    defaultCipher!!.init(Cipher.ENCRYPT_MODE, key)
                    return STATE_VALID
                }

            } catch (e: UnrecoverableKeyException) { // Invalid key cannot be recovered.
                return STATE_INVALID

            } catch (e: InvalidKeyException) { // Invalid key might still be recoverable.
                return STATE_INVALID

            } catch (e: Exception) { // Other errors.
                LOG.warn("Cannot test invalidating key.",
                        e, AppLog.tagPrefix + AppLog.tagSuffix)
            }

            // Reached only after a logged error other than the two key exceptions.
            return STATE_NOT_SET
        }

        /**
         * Remove an invalidation key.
         */
        private fun removeInvalidationKey(keyStore: KeyStore?) {
            LOG.trace("#UL# removeInvalidationKey()", AppLog.tagPrefix + AppLog.tagSuffix)
            try {
                // A null keystore throws at the !! and is logged like any other delete failure.
                keyStore!!.load(null)
                keyStore.deleteEntry(getKeyName())
            } catch (e: Exception) {
                LOG.warn("Cannot delete invalidating key.",
                        e, AppLog.tagPrefix + AppLog.tagSuffix)
            }
        }
    }


}

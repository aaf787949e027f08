/*
 * Shows the details of one host, passed in the launching intent under "HOST", and lets the user
 * act on it. onCreate builds the custom action bar, sets up bottom navigation according to
 * remote-control permission and host status, and starts an async note load. onResume fills the
 * detail fields and registers a local broadcast receiver, and onPause unregisters it. Note edits
 * and power actions go through dialogs whose buttons call companion handlers. Note tasks report
 * back through the TaskCallback methods, and onDestroy cancels pending tasks and sends a close
 * event carrying the collected tracking flags.
 */
package com.mivilin.ignition.android.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil

import app.bindings.RemoteComputerBinding
import app.broadcast.LocalBroadcast
import app.controller.MainController
import app.controller.MainController.PowerAction
import app.controller.MainFlows
import app.crash.CrashReporter
import app.dialog.ClearCredentialsDialog
import app.tasks.ComputerNoteTask
import app.tasks.SetComputerNoteTask
import app.tasks.TaskCallback

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivilin.ignition.android.model.Host
import com.mivilin.ignition.android.net.LMITrackHelper
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignition.android.util.MiscUtil
import com.mivilin.ignitionpro.android.R

import java.util.Date

class HostDetailsActivity : OrientedActivity(), View.OnClickListener, TaskCallback, BottomNavigationView.OnNavigationItemSelectedListener {

    private val TAG = "HostDetailsActivity"

    private lateinit var host: Host

    private lateinit var binding: RemoteComputerBinding

    private val logger: FileLogger.TagLogger = FileLogger.createTagLogger(TAG)

    /**
     * Set when onCreate starts the note load, cleared in onError, and cancelled in onDestroy if
     * still set.
     */
    @Volatile
    private var loadNoteTask: ComputerNoteTask? = null

    /**
     * Set by onNoteEditConfirmed when a save starts, cleared in onSuccess and onError, and
     * cancelled in onDestroy if still set.
     */
    @Volatile
    private var saveNoteTask: SetComputerNoteTask? = null

    /**
     * Written by showPowerConfirmation and read by performPendingAction; while null,
     * performPendingAction does nothing.
     */
    private var pendingAction: PowerAction? = null

    /**
     * Both texts are replaced with localized messages each time refreshHostDetails runs, and later
     * updateNoteView calls use those messages.
     */
    private var noNotesText: String = "_No notes"
    private var loadingNotesText: String = "_Loading notes"

    /**
     * Always holds a non-null string: updateNoteView turns a null or empty note into an empty
     * string, and an empty string means no note.
     */
    private var currentNote: String = ""
    private var noteHint: String? = loadingNotesText

    /**
     * Flags and label/value strings collected during the screen's life and sent as one batch with
     * the close event in onDestroy.
     */
    private var trackingProperties: Bundle = Bundle()
    /**
     * Only intents whose extras contain "name" equal to the close-tracking key are used, and both
     * label and value must be present. For example, label "a" with value "b" stores the string "b"
     * under key "a"; a later broadcast with the same label overwrites it.
     */
    private val closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val parameters = intent.extras
            if (parameters != null) {
                if (parameters.containsKey("name")) {
                    val name = parameters.getString("name", "")
                    if (name == "trk_msg_host_details_close") {
                        val label = parameters.getString("label")
                        val value = parameters.getString("value")
                        if (label != null && value != null) {
                            trackingProperties.putString(label, value)
                        }
                    }
                }
            }
        }
    }

    /**
     * Any exception during setup is reported through CrashReporter instead of crashing, so the
     * screen can remain partly built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            logger.logBanner("CREATING COMPUTER HOST ACTIVITY")
        } else {
            logger.logBanner("RECREATING COMPUTER HOST ACTIVITY")
        }
        try {
            super.onCreate(savedInstanceState)
            val mainController = MainController.getInstance()
            // Without an initialized controller the activity closes before the layout is inflated
            // or the note load starts.
            if (!mainController.isInitialized()) {
                finish()
                return
            }
            // A missing or non-Host extra makes this cast throw; the catch block below reports it.
            host = intent.getSerializableExtra("HOST") as Host
            // Status 1 is online, status 4 is busy
            val hostIsOnline = host.hostStatus == 1 ||
                host.hostStatus == 4
            setTheme(R.style.Theme_MiviLin)
            val actionBar = supportActionBar
            if (actionBar != null) {
                // setDisplayOptions(options, mask) changes only the bits in the mask, so the first
                // call sets bit 16 and the second clears bit 8.
                actionBar.setDisplayOptions(16, 16)
                actionBar.setDisplayOptions(0, 8)
                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setCustomView(R.layout.custom_actionbar)
                actionBar.setElevation(0.0f)
                // The title view is looked up only after the custom layout has been set on the
                // action bar.
                val title = findViewById<TextView>(R.id.ab_title)
                title.text = this.host.hostDescription

                // When the bar is a Toolbar, its start insets are set to zero so the custom title
                // view starts at the left edge.
                val toolbarParent = findViewById<ViewGroup>(R.id.action_bar)
                if (toolbarParent != null) {
                    if (toolbarParent is Toolbar) {
                        val toolbar = toolbarParent as Toolbar?
                        toolbar!!.setContentInsetsAbsolute(0, toolbar.getContentInsetRight())
                        toolbar.setContentInsetStartWithNavigation(0)
                    }
                }
            }
            // When the "appLock" preference is true, FLAG_SECURE blocks screenshots of this window
            // and hides its content in the recent-apps view.
            val protectApp: Boolean = mainController.getPreferenceOr("appLock", false) as Boolean
            if (protectApp) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            // Every later access to binding, including updateNoteView and refreshHostDetails,
            // depends on this assignment.
            binding = DataBindingUtil.setContentView(this, R.layout.screen_host_details)
            // With the permission, bottom navigation replaces the actions area. Items are
            // addressed by position 0, 1 and 2. The first two are disabled for Linux hosts
            // whatever their status, and the third follows only the online state. Example: a Linux
            // host with status 1 gets items 0 and 1 disabled and item 2 enabled; a non-Linux host
            // with status 4 gets all three enabled; any other status disables all three.
            if (MainController.hasRemoteControlPermission()) {
                binding.actionsTitle!!.visibility = View.GONE
                binding.actionsContainer!!.visibility = View.GONE
                binding.bottomNavigation!!.visibility = View.VISIBLE
                binding.bottomNavigation!!.setOnNavigationItemSelectedListener(this)
                val bottomEx = binding.bottomNavigation!!

                // Rename the button to action's name
                bottomEx.menu.getItem(0).setTitle(
                    MainController.getInstance()
                        .getRawMessage(448)
                )
                if (host.isLinux) {
                    bottomEx.menu.getItem(0).setEnabled(false)
                } else {
                    bottomEx.menu.getItem(0).setEnabled(hostIsOnline)
                }
                bottomEx.menu.getItem(1).setTitle(
                    MainController.getInstance()
                        .getRawMessage(207)
                )
                if (host.isLinux) {
                    bottomEx.menu.getItem(1).setEnabled(false)
                } else {
                    bottomEx.menu.getItem(1).setEnabled(hostIsOnline)
                }
                bottomEx.menu.getItem(2).setTitle(
                    MainController.getInstance()
                        .getRawMessage(512)
                )
                bottomEx.menu.getItem(2).setEnabled(hostIsOnline)
            } else {
                binding.actionsTitle!!.visibility = View.GONE
                binding.actionsContainer!!.visibility = View.GONE
                binding.bottomNavigation!!.visibility = View.GONE
            }

            // Init tracking properties
            trackingProperties = Bundle()
            // A fresh bundle replaces whatever the field held, and the four note and credential
            // flags start as false; onSuccess and other flows later set them to true.
            trackingProperties.putBoolean(LMITrackHelper.PROP_COMPUTER_PROPS_HAS_NOTE, false)
            trackingProperties.putBoolean(LMITrackHelper.PROP_COMPUTER_PROPS_SAVED_NOTE, false)
            trackingProperties.putBoolean(LMITrackHelper.PROP_COMPUTER_PROPS_COPIED_NOTE, false)
            trackingProperties.putBoolean(LMITrackHelper.PROP_COMPUTER_PROPS_CRED_CLEAR, false)

            // With no connection controller, no load starts and the note view keeps its layout
            // state. Otherwise the task reports to this activity, and the note stays disabled with
            // the loading hint until onSuccess or onError re-enables it.
            val controller = mainController.getConnectionController(false)
            if (controller != null) {
                loadNoteTask = controller.startSessionTask("", this, host.getHostId())
                updateNoteView(null, loadingNotesText, false)
            }
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * Normalizes its inputs before showing them: a null or empty note becomes "", and a null or
     * empty hint falls back to noNotesText. Without remote-control permission the field is always
     * disabled and the edit button hidden, whatever enabled says. Example: (null, null, true)
     * shows empty text with the no-notes hint.
     */
    private fun updateNoteView(note: String?, hint: String?, enabled: Boolean) {
        if (note == null || note.isEmpty()) {
            currentNote = ""
        } else {
            currentNote = note
        }
        if (hint == null || hint.isEmpty()) {
            noteHint = noNotesText
        } else {
            noteHint = hint
        }
        binding.noteText!!.text = currentNote
        binding.noteText!!.hint = noteHint
        if (MainController.hasRemoteControlPermission()) {
            binding.noteText!!.isEnabled = enabled
            binding.noteEditButton!!.isEnabled = enabled
        } else {
            binding.noteText!!.isEnabled = false
            binding.noteEditButton!!.visibility = View.GONE
        }
    }

    override fun onStart() {
        logger.logBanner("STARTING THE HOST DETAILS ACTIVITY")
        try {
            super.onStart()
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * Called from onPowerConfirmed, or directly by showPowerConfirmation when the controller
     * already holds the same pending action.
     */
    fun performPendingAction() {
        when (pendingAction) {
            PowerAction.Reboot -> restartHost()
            PowerAction.Shutdown -> shutdownHost()
            else -> {}
        }
    }

    private fun showPowerConfirmation(action: PowerAction) {
        pendingAction = action
        // When the controller already has this action pending, the confirmation dialog is skipped
        // and the action runs at once.
        if (MainController.getInstance().getPendingAction() != pendingAction) {
            var titleString = ""
            var msgString = ""
            var actionString = ""
            var cancelString: String? = ""
            when (action) {
                PowerAction.Reboot -> {
                    titleString = MainController.getInstance().localizationHandler.getMessage(428)
                    msgString = MainController.getInstance().localizationHandler.getMessage(519)
                    actionString = MainController.getInstance().localizationHandler.getMessage(254)
                    cancelString = MainController.getInstance().localizationHandler.getMessage(382)
                }

                PowerAction.Shutdown -> {
                    titleString = MainController.getInstance().localizationHandler.getMessage(375)
                    msgString = MainController.getInstance().localizationHandler.getMessage(572)
                    actionString = MainController.getInstance().localizationHandler.getMessage(384)
                    cancelString = MainController.getInstance().localizationHandler.getMessage(569)
                }

                else -> {}
            }
            val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.LMIAlertDialogTheme)
            builder.setTitle(titleString)
            builder.setMessage(msgString)
            // Both buttons delegate to companion handlers; the positive one receives this activity
            // so it can run the pending action.
            builder.setPositiveButton(actionString) { dialog, which -> onPowerConfirmed(this, dialog, which) }
            builder.setNegativeButton(cancelString) { dialog, which -> onPowerCancelled(dialog, which) }
            val dialog = builder.create()
            dialog.show()
        } else {
            performPendingAction()
        }
    }

    /**
     * Opens the power-action page for this host, marks restart as used in the usage summary, and
     * closes this screen; shutdownHost follows the same steps for shutdown.
     */
    fun restartHost() {
        MainFlows.openCustomEmptyPage(this, host, PowerAction.Reboot)
        LMITrackHelper.getSingleClientUseSummaryProperties(false)
            .putBoolean(LMITrackHelper.PROP_CSUS_BGA_RESTART_USED, true)
        finish()
    }

    fun shutdownHost() {
        MainFlows.openCustomEmptyPage(this, host, PowerAction.Shutdown)
        LMITrackHelper.getSingleClientUseSummaryProperties(false)
            .putBoolean(LMITrackHelper.PROP_CSUS_BGA_SHUTDOWN_USED, true)
        finish()
    }

    /**
     * Runs on every onResume, so labels and values are refilled each time the screen returns to
     * the front. Timestamps of zero or less are shown as "-"; positive values are read as
     * milliseconds by Date.
     */
    fun refreshHostDetails() {
        val controller = MainController.getInstance()
        val locHandler = controller.localizationHandler

        // Host name, if available
        if (host.hostName != null) {
            binding.hostNameValue.text = host.hostName
            binding.hostNameValue.visibility = View.VISIBLE
            locHandler.setTextMessage(
                binding.hostNameLabel,
                248
            )
            binding.hostNameLabel.visibility = View.VISIBLE
        } else {
            binding.hostNameValue.visibility = View.GONE
            binding.hostNameLabel.visibility = View.GONE
        }

        // Status
        locHandler.setTextMessage(
            binding.statusLabel,
            571
        )
        binding.statusValue.text = "" + host.hostStatusString

        // IP address
        locHandler.setTextMessage(
            binding.ipLabel,
            242
        )
        binding.ipValue.text = host.hostIp

        // Last online / offline
        locHandler.setTextMessage(
            binding.lastOnlineLabel,
            if (host.hostStatus == 1) 90 else 556
        )
        binding.lastOnlineValue.text = if (host.lastOnline > 0) MiscUtil.formatDateTime(Date(host.lastOnline), this) else "-"

        // Last used
        locHandler.setTextMessage(binding.lastUsedLabel, 227)
        binding.lastUsedValue.text = if (host.lastUsed > 0) MiscUtil.formatDateTime(Date(host.lastUsed), this) else "-"

        // Service type
        locHandler.setTextMessage(binding.serviceTypeLabel, 48)
        binding.serviceTypeValue.text = host.serviceTypeString

        // License expiry
        locHandler.setTextMessage(binding.licenseExpiresLabel, 219)
        val expires = if (host.licenseExpires > 0) MiscUtil.formatDateTime(Date(host.licenseExpires), this) else "-"
        binding.licenseExpiresValue.text = expires

        // Clear credentials button
        val selectedHostId = controller.getPreference("selectedhost") as String
        controller.setPreference("selectedhost", host.hostId)
        val hostLoginName = controller.getPreference("hostloginname") as String
        val hostLoginCred = controller.getPreference("hostlogincryptedcred") as String
        // Either a stored login name or a stored credential counts as stored. INVISIBLE hides the
        // button but keeps its space in the layout.
        val hasCredentials = hostLoginName.isNotEmpty() || hostLoginCred.isNotEmpty()
        controller.setPreference("selectedhost", selectedHostId)
        binding.credentialsStatus.text = getString(if (hasCredentials) R.string.computer_details_credentials_stored else R.string.computer_details_credentials_not_stored)
        binding.clearCredentialsButton.visibility = if (hasCredentials) View.VISIBLE else View.INVISIBLE

        // Computer notes
        binding.noteLabel.text = locHandler.getMessage(314)
        // These localized texts replace the field defaults for all later note updates.
        noNotesText = locHandler.getMessage(509)
        loadingNotesText = locHandler.getMessage(320)
    }

    /**
     * An exception during dispatch is reported, and the event counts as unhandled.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
            false
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.dispatchTouchEvent(event)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
            false
        }
    }

    override fun finish() {
        logger.logBanner("FINISHING THE HOST DETAILS ACTIVITY")
        super.finish()
    }

    /**
     * Every branch returns false, so the tapped item is never shown as selected. For the remote
     * item the activity finishes before the remote host flow opens.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.bottom_nav_remote -> {
                finish()
                MainFlows.openRemoteHost(host)
            }
            R.id.bottom_nav_restart -> showPowerConfirmation(PowerAction.Reboot)
            R.id.bottom_nav_shutdown -> showPowerConfirmation(PowerAction.Shutdown)
            else -> return false
        }
        return false
    }

    /**
     * Handles three targets: the clear-credentials button, the note text or edit button, and the
     * host session button.
     */
    override fun onClick(view: View?) {
        val viewId = view?.id
        if (viewId == binding.clearCredentialsButton!!.id) {
            // Clear host credentials button
            val fragment = supportFragmentManager.findFragmentByTag("DialogClearHostCredentials")
            val dialog: ClearCredentialsDialog?
            if (fragment == null) {
                dialog = ClearCredentialsDialog.newInstance(this.host, "DialogClearHostCredentials")
            } else {
                dialog = fragment as ClearCredentialsDialog
                dialog.setHost(this.host)
            }
            dialog?.show(supportFragmentManager, "DialogClearHostCredentials")
        } else if (viewId != null && (viewId == binding.noteEditButton!!.id || viewId == binding.noteText!!.id)) {
            // Note edit
            val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.LMIAlertDialogTheme)
            val inflater: LayoutInflater = layoutInflater
            val dialogView: View = inflater.inflate(R.layout.dlg_noteedit, null, false)
            val textEdit = dialogView.findViewById<View>(R.id.note_edittext) as EditText
            textEdit.setText(binding.noteText!!.text)
            builder.setTitle(
                MainController.getInstance()
                    .getRawMessage(314)
            )
            builder.setPositiveButton(
                MainController.getInstance()
                    .getRawMessage(518)
            ) { dialog, which -> onNoteEditConfirmed(this, textEdit, dialog, which) }
            builder.setNegativeButton(
                MainController.getInstance()
                    .getRawMessage(184)
            ) { dialog, which -> onNoteEditCancelled(dialog, which) }
            builder.setView(dialogView)
            builder.create().show()
        } else if (viewId != null && viewId == binding.hostSessionButton!!.id) {
            // This screen closes before the host session flow opens.
            finish()
            MainFlows.openHostSession(host)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            super.onConfigurationChanged(newConfig)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * Pending note tasks are cancelled, and the callbacks ignore tasks whose cancel was requested.
     * The close event carries the host id and all collected tracking properties. super.onDestroy
     * sits in finally so it runs even if cancelling or sending throws.
     */
    override fun onDestroy() {
        logger.logBanner("DESTROYING THE HOST DETAILS ACTIVITY")
        try {
            if (loadNoteTask != null) {
                loadNoteTask?.cancel(false)
            }
            if (saveNoteTask != null) {
                saveNoteTask?.cancel(false)
            }

            LMITrackHelper.createNewTrackEvent(LMITrackHelper.EVENT_COMPUTER_PROPERTIES_CLOSED)
                .setString(LMITrackHelper.PROP_COMPUTER_PROPS_HOST_ID, "" + host.hostId)
                .putAllProperties(trackingProperties)
                .send()
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        } finally {
            super.onDestroy()
        }
    }

    public override fun onLowMemory() {
        logger.warning(
            "WARNING! System is running low on memory!",
            FileLogger.ZONE_U + FileLogger.ZONE_S
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up button closes the screen; other items are left unhandled.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    override fun onPause() {
        logger.logBanner("PAUSING THE HOST DETAILS ACTIVITY")
        try {
            super.onPause()
            // Pairs with the registration in onResume, so the receiver listens only while the
            // activity is resumed.
            LocalBroadcast.getInstance(this).unregisterReceiver(closeReceiver)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        try {
            super.onPostCreate(savedInstanceState)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    override fun onPostResume() {
        try {
            super.onPostResume()
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        logger.logBanner("RESTORING THE HOST DETAILS ACTIVITY")
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        logger.logBanner("RESUMING THE HOST DETAILS ACTIVITY")
        try {
            super.onResume()
            val mainController = MainController.getInstance()
            // The activity is attached to the controller before the details are refreshed and the
            // receiver is registered.
            mainController.attachActivity(this)
            this.refreshHostDetails()
            LocalBroadcast.getInstance(this).registerReceiver(closeReceiver, IntentFilter("lmi_track_action_aaaa"))
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        logger.logBanner("SAVING THE HOST DETAILS ACTIVITY")
        try {
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    override fun onStop() {
        logger.logBanner("STOPPING THE HOST DETAILS ACTIVITY")
        try {
            super.onStop()
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(event)
        } catch (e: Exception) {
            CrashReporter.reportCrash(e)
            false
        }
    }

    /**
     * Looks up the finished task by id. A note load fills the note, re-enables editing and sets
     * HAS_NOTE when the note is non-empty. A note save shows the saved note, shows a toast and
     * sets SAVED_NOTE. A task whose cancel was requested leaves the UI unchanged but is still
     * detached and removed.
     */
    override fun onSuccess(taskId: Long, vararg result: Any) {
        val controller = MainController.getInstance()
        val task = controller.getTask(taskId)
        if (task != null && task is ComputerNoteTask && !task.isCancelRequested) {
            val note = task.getNote()
            updateNoteView(note, noNotesText, true)
            if (note != null && note.isNotEmpty()) {
                trackingProperties.putBoolean(LMITrackHelper.PROP_COMPUTER_PROPS_HAS_NOTE, true)
            }
        }
        if (task != null && task is SetComputerNoteTask && !task.isCancelRequested) {
            val note = task.getNote()
            updateNoteView(note, noNotesText, true)
            Toast.makeText(applicationContext, MainController.getInstance().getRawMessage(250), Toast.LENGTH_LONG).show()
            trackingProperties.putBoolean(LMITrackHelper.PROP_COMPUTER_PROPS_SAVED_NOTE, true)
        }
        saveNoteTask = null
        task.clearListener()
        controller.removeFinishedTask(task)
    }

    override fun onProgress(taskId: Long, progress: Int) {
        // N/A
    }

    override fun onError(taskId: Long, vararg result: Any) {
        // The first result is taken as the error code and must be a Long; with no results, or a
        // null code, the code is 0.
        val errorCode = if (result.size > 0) (result[0] as Long?) ?: 0L else 0L
        val controller = MainController.getInstance()
        val task = controller.getTask(taskId)
        // A failed load reports an error code to the settings store and logs the code in decimal
        // and hex; for example 255 logs as "255 ( $FF )". The note is then enabled but empty, so
        // the user can still write one.
        if (task is ComputerNoteTask) {
            if (!task.isCancelRequested) {
                MainController.getInstance()
                    .getSettingsStore()
                    .reportErrorCode(349)
                val errorString = String.format("Get central note failed! Error code: %d ( $%X ) ", errorCode, errorCode)
                logger.trace(errorString, FileLogger.ZONE_W)
                updateNoteView(null, noNotesText, true)
            }
            loadNoteTask = null
        }
        // A save failure shows a toast only if the save was not cancelled; saveNoteTask is cleared
        // in both cases.
        if (task is SetComputerNoteTask) {
            if (!task.isCancelRequested) {
                Toast.makeText(
                    applicationContext,
                    MainController.getInstance()
                        .getRawMessage(565),
                    Toast.LENGTH_LONG
                ).show()
            }
            saveNoteTask = null
        }
        // Each task is detached from this listener and removed from the controller's list, whether
        // or not it was cancelled.
        task.clearListener()
        controller.removeFinishedTask(task)
    }

    /**
     * Static dialog-button handlers; each one that needs the screen receives the activity
     * explicitly.
     */
    companion object {
        @JvmStatic
        private fun onNoteEditConfirmed(activity: HostDetailsActivity, textEdit: EditText, di: DialogInterface, i: Int) {
            val controller = MainController.getInstance().getConnectionController(false)
            if (controller != null) {
                activity.currentNote = textEdit.text.toString()
                activity.updateNoteView(activity.currentNote, activity.noNotesText, false)
                activity.saveNoteTask = controller.startDeviceSessionTask("", activity, activity.host.getHostId(), activity.currentNote)
            }
            di.dismiss()
        }

        @JvmStatic
        private fun onNoteEditCancelled(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        @JvmStatic
        private fun onPowerConfirmed(activity: HostDetailsActivity, di: DialogInterface, i: Int) {
            activity.performPendingAction()
        }

        @JvmStatic
        private fun onPowerCancelled(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}

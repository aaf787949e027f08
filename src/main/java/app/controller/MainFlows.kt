package app.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.bga.FileManager
import app.errors.DeviceInfo
import app.events.DialogMessage
import app.events.ErrorMessage
import com.mivilin.ignition.android.model.Host
import com.mivilin.ignition.android.rc.ui.screen.TerminalActivity
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl
import com.mivilin.ignition.android.ui.screen.HostLoginActivity
import com.mivilin.ignition.android.ui.screen.MainActivityImpl
import com.mivilin.ignition.android.ui.screen.OnBoardingActivity
import com.mivilin.ignition.android.util.FileLogger
import java.io.File

/**
 * The flows of the main screen. Most of them post a task message to the MainTaskHandler of the
 * main screen, which runs it on the UI thread; the message codes and their payloads are the ones
 * that MainTaskHandler.handleMessage reads.
 */
class MainFlows : BaseFlows() {

    companion object {

        private val log = FileLogger.createTagLogger("MainFlows")

        /** Extras of the last host login result that asked for a tracked (file manager) login. */
        private var trackingExtras: Bundle? = null

        // region Posting

        /**
         * Posts a task to the main screen's handler (MainTaskHandler), or to the current screen
         * when there is no main screen.
         */
        private fun sendToMain(what: Int, data: Any?) {
            val controller = MainController.getInstance()
            val target: BaseActivityImpl? = controller.currentScreenController ?: controller.currentScreenModel
            BaseFlows.send(what, data, controller, target)
        }

        private fun sendToMainDelayed(what: Int, data: Any?, delay: Long) {
            val controller = MainController.getInstance()
            val target: BaseActivityImpl? = controller.currentScreenController ?: controller.currentScreenModel
            BaseFlows.sendDelayed(what, data, delay, controller, target)
        }

        private fun progressArgs(parentFragmentTag: String?, referenceId: Long, subId: Int): Bundle {
            val args = Bundle()
            args.putString("parentFragmentTag", parentFragmentTag)
            args.putLong("referenceID", referenceId)
            args.putInt("subID", subId)
            return args
        }

        private fun taskArgs(parentFragmentTag: String?, referenceId: Long): Bundle {
            val args = Bundle()
            args.putString("parentFragmentTag", parentFragmentTag)
            args.putLong("referenceID", referenceId)
            return args
        }

        // endregion

        // region Dialog messages (206)

        /** Queues a dialog message on the current screen. */
        fun postEvent(message: DialogMessage?) {
            val controller = MainController.getInstance()
            BaseFlows.send(206, message, controller, controller.currentScreenModel)
        }

        fun postRawMessage(message: DialogMessage?) {
            postEvent(message)
        }

        /** Shows the default network error (message 49). */
        fun onNetworkUnavailable() {
            postEvent(ErrorMessage(49))
        }

        // endregion

        // region Progress overlays (300-305)

        /** Shows a progress overlay over the parent fragment (300). */
        fun showProgressBarFull(indeterminate: Boolean, properties: Int, parentFragmentTag: String?, referenceId: Long, subId: Int, delay: Long) {
            val args = progressArgs(parentFragmentTag, referenceId, subId)
            args.putBoolean("indeterminate", indeterminate)
            args.putInt("properties", properties)
            args.putLong("delay", delay)
            sendToMain(300, args)
        }

        fun showProgressBar(indeterminate: Boolean, properties: Int, parentFragmentTag: String?, referenceId: Long) {
            showProgressBarFull(indeterminate, properties, parentFragmentTag, referenceId, 0, 0L)
        }

        fun showProgress(indeterminate: Boolean, properties: Int, parentFragmentTag: String?, referenceId: Long) {
            showProgressBar(indeterminate, properties, parentFragmentTag, referenceId)
        }

        /** Shows the progress of a task that has just been registered, after delay ms. */
        fun trackTask(indeterminate: Boolean, properties: Int, parentFragmentTag: String?, taskId: Long, delay: Long) {
            showProgressBarFull(indeterminate, properties, parentFragmentTag, taskId, 0, delay)
        }

        fun trackTaskStart(indeterminate: Boolean, properties: Int, parentFragmentTag: String?, taskId: Long) {
            trackTask(indeterminate, properties, parentFragmentTag, taskId, 0L)
        }

        /** The interrupt page loads in its web view: progress over it. */
        fun onInterruptPageNavigated(indeterminate: Boolean, properties: Int, parentFragmentTag: String?, openedAt: Long, delay: Long) {
            trackTask(indeterminate, properties, parentFragmentTag, openedAt, delay)
        }

        /** Sets the progress of an overlay (302). */
        fun sendProgressUpdate(parentFragmentTag: String?, referenceId: Long, progress: Int) {
            val args = progressArgs(parentFragmentTag, referenceId, 0)
            args.putInt("progress", progress)
            sendToMain(302, args)
        }

        fun updateProgress(parentFragmentTag: String?, referenceId: Long, progress: Int) {
            sendProgressUpdate(parentFragmentTag, referenceId, progress)
        }

        fun reportProgress(parentFragmentTag: String?, referenceId: Long, progress: Int) {
            sendProgressUpdate(parentFragmentTag, referenceId, progress)
        }

        /** Closes an overlay (305); copct counts the retries of a close whose dialog was missing. */
        fun closeProgressBarDelayed(parentFragmentTag: String?, referenceId: Long, subId: Int, delay: Long, copct: Int) {
            val args = progressArgs(parentFragmentTag, referenceId, subId)
            args.putInt("copct", copct)
            if (delay > 0) {
                sendToMainDelayed(305, args, delay)
            } else {
                sendToMain(305, args)
            }
        }

        fun closeProgressBarWithSub(parentFragmentTag: String?, referenceId: Long, subId: Int) {
            closeProgressBarDelayed(parentFragmentTag, referenceId, subId, 0L, 0)
        }

        fun closeProgressBar(parentFragmentTag: String?, referenceId: Long) {
            closeProgressBarWithSub(parentFragmentTag, referenceId, 0)
        }

        fun dismissProgress(parentFragmentTag: String?, referenceId: Long) {
            closeProgressBar(parentFragmentTag, referenceId)
        }

        fun finishProgress(parentFragmentTag: String?, referenceId: Long) {
            closeProgressBar(parentFragmentTag, referenceId)
        }

        fun finishTask(parentFragmentTag: String?, referenceId: Long) {
            closeProgressBar(parentFragmentTag, referenceId)
        }

        fun taskFinished(parentFragmentTag: String?, referenceId: Long) {
            closeProgressBar(parentFragmentTag, referenceId)
        }

        fun removeTask(parentFragmentTag: String?, referenceId: Long) {
            closeProgressBar(parentFragmentTag, referenceId)
        }

        fun onInterruptPageLoaded(parentFragmentTag: String?, openedAt: Long) {
            closeProgressBar(parentFragmentTag, openedAt)
        }

        /**
         * A prompt of the task covers its parent: the task's overlay is taken down while the
         * prompt shows (303) and put back when the prompt is answered (304).
         */
        private fun pauseProgress(parentFragmentTag: String?, referenceId: Long) {
            sendToMain(303, progressArgs(parentFragmentTag, referenceId, 0))
        }

        private fun resumeProgress(parentFragmentTag: String?, referenceId: Long) {
            sendToMain(304, progressArgs(parentFragmentTag, referenceId, 0))
        }

        fun onDialogShown(parentFragmentTag: String?, referenceId: Long) = pauseProgress(parentFragmentTag, referenceId)
        fun onDialogConfirmed(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        @JvmOverloads
        fun onDialogCancelled(parentFragmentTag: String?, referenceId: Long = 0L) = resumeProgress(parentFragmentTag, referenceId)
        fun notifyParent(parentFragmentTag: String?, referenceId: Long) = pauseProgress(parentFragmentTag, referenceId)
        fun onHostLoginFinished(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        fun onHostLoginCancelled(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        fun trackPasscodeShown(parentFragmentTag: String?, referenceId: Long) = pauseProgress(parentFragmentTag, referenceId)
        fun trackPasscodeAccepted(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        fun trackPasscodeCancelled(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        fun onExtraSecurityLeft(parentFragmentTag: String?, referenceId: Long) = pauseProgress(parentFragmentTag, referenceId)
        fun onExtraSecuritySubmitted(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        fun onExtraSecurityCancelled(parentFragmentTag: String?, referenceId: Long) = resumeProgress(parentFragmentTag, referenceId)
        fun sendFragmentRef(panelTag: String?, nativePanelPtr: Long) = pauseProgress(panelTag, nativePanelPtr)
        fun sendFragmentMessage(panelTag: String?, nativePanelPtr: Long) = resumeProgress(panelTag, nativePanelPtr)

        // endregion

        // region Pages and fragments

        /** Removes an attached fragment (350). */
        fun closeFragment(fragment: Fragment?) {
            if (fragment != null) sendToMain(350, fragment)
        }

        fun removeFragment(fragment: Fragment?) = closeFragment(fragment)
        fun sendFragment(fragment: Fragment?) = closeFragment(fragment)
        fun removeDialog(fragment: Fragment?) = closeFragment(fragment)
        fun trackFragmentDone(fragment: Fragment?) = closeFragment(fragment)

        /** Removes the fragment with this tag (350). */
        fun close(tag: String?) {
            if (tag != null) sendToMain(350, tag)
        }

        /** Adds the local file list as page 0 unless a page for it exists (422 without payload). */
        fun addLocalFileListIfMissing() = sendToMain(422, null)

        /** Opens a file list page with these arguments and selects the files tab (422). */
        fun openFiles(arguments: Bundle?) {
            if (arguments != null) sendToMain(422, arguments)
        }

        /** The QSR settings page (600) belongs to the QSR edition only. */
        fun addQsrSettingsIfMissing() {
            if (DeviceInfo.isQsrEdition()) sendToMain(600, null)
        }

        /** Updates the page with this tag (239). */
        fun sendPageTag(tag: String?) {
            val args = Bundle()
            args.putString("pageTag", tag)
            sendToMain(239, args)
        }

        fun sendPageName(tag: String?) = sendPageTag(tag)

        /** Selects the computers (or login) tab (418). */
        fun jumpToFirstTab(@Suppress("UNUSED_PARAMETER") force: Boolean) = sendToMain(418, null)

        /** The login or host list page left the pager; the computers tab comes back unless it is restored. */
        fun onLoginPageRemoved(killedToRestore: Boolean) {
            if (!killedToRestore) {
                jumpToFirstTab(false)
            }
        }

        /** Index of the pager page that belongs to the host, or -1. */
        fun findHostTabIndex(mainScreen: MainActivityImpl?, host: Host?): Int {
            return if (mainScreen != null && host != null) mainScreen.findPageForHost(host.getHostId()) else -1
        }

        /** Shows the interrupt page of the account (415). */
        fun sendEmptyMessage() = sendToMain(415, null)

        fun openInterruptPage() = sendEmptyMessage()

        // endregion

        // region Host login prompts

        /** RSA SecurID prompt of the host login (221). */
        fun showRsaScreen(parentFragmentTag: String?, referenceId: Long, rsaType: Int, message: String?) {
            val args = taskArgs(parentFragmentTag, referenceId)
            args.putInt("rsaType", rsaType)
            args.putString("dialogMessage", message)
            sendToMain(221, args)
        }

        /** Personal password (passcode) page (401). */
        fun showPersonalPassword(parentFragmentTag: String?, referenceId: Long) = sendToMain(401, taskArgs(parentFragmentTag, referenceId))

        /** Change password dialog (402). */
        fun showChangePassword(parentFragmentTag: String?, referenceId: Long) = sendToMain(402, taskArgs(parentFragmentTag, referenceId))

        /** Host login page (403); the domain is read by the page from the settings. */
        fun showHostLogin(parentFragmentTag: String?, referenceId: Long, loginType: Int,
                          @Suppress("UNUSED_PARAMETER") hostDomain: String?, @Suppress("UNUSED_PARAMETER") saveDomain: Boolean) {
            val args = taskArgs(parentFragmentTag, referenceId)
            args.putInt("loginType", loginType)
            sendToMain(403, args)
        }

        fun openStandardLogin(parentFragmentTag: String?, referenceId: Long, loginType: Int, hostDomain: String?, saveDomain: Boolean) =
            showHostLogin(parentFragmentTag, referenceId, loginType, hostDomain, saveDomain)

        /** Extra security code screen of the account login (400). */
        fun sendSecurityMessage(message: String?, parentFragmentTag: String?, referenceId: Long, type: String?) {
            val args = taskArgs(parentFragmentTag, referenceId)
            args.putString("extraSecurityMessage", message)
            args.putString("extra_security_type", type)
            sendToMain(400, args)
        }

        // endregion

        // region Sessions

        /** Host login screen for a session of the given kind: 1 remote control, 2 files, 3 power action, 4 BGA (425). */
        private fun startHostSession(host: Host?, trackingTypeIndex: Int, remember: Boolean) {
            if (host == null) return
            val args = Bundle()
            args.putSerializable("selectedhost", host)
            args.putInt("trackingTypeIndex", trackingTypeIndex)
            args.putBoolean("hostloginremember", remember)
            sendToMain(425, args)
        }

        fun startRemoteControl(host: Host?) = startHostSession(host, 1, true)
        fun startFileManager(host: Host?, remember: Boolean) = startHostSession(host, 2, remember)
        fun startBgaSession(host: Host?) = startHostSession(host, 4, true)
        fun openRemoteHost(host: Host?) = startRemoteControl(host)
        fun openHostSession(host: Host?) = startBgaSession(host)

        /** Reboots or shuts down the host after its login, in the host login screen. */
        fun openCustomEmptyPage(activity: Activity?, host: Host?, action: MainController.PowerAction?) {
            if (activity == null || host == null) return
            MainController.getInstance().pendingAction = action
            val intent = Intent(activity, HostLoginActivity::class.java)
            intent.putExtra("selectedhost", host)
            intent.putExtra("trackingTypeIndex", 3)
            intent.putExtra("hostloginremember", true)
            activity.startActivity(intent)
        }

        /** Starts the remote control connection with the RC parameters of the host login (410). */
        fun openHostLogin(arguments: Bundle?) {
            if (arguments != null) sendToMain(410, arguments)
        }

        /** Opens the connect page of a host, or of the Files cloud root (id -2), in the pager (424). */
        fun openHostPage(arguments: Bundle?) {
            if (arguments != null) sendToMain(424, arguments)
        }

        /** Opens the remote control screen (411). */
        fun showRemoteControl(arguments: Bundle?) {
            if (arguments != null) sendToMain(411, arguments)
        }

        /** Opens the terminal ("ConnectURL", "HostDescription", "selectedhost"). */
        fun openTerminal(activity: Activity?, arguments: Bundle?) {
            val context: Context = activity ?: MainController.getInstance().context ?: return
            val intent = Intent(context, TerminalActivity::class.java)
            if (arguments != null) intent.putExtras(arguments)
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** A host login result with a connect URL opens it in the terminal screen. */
        fun loginWithConnectUrl(activity: Activity?, extras: Bundle?) = openTerminal(activity, extras)

        fun setTrackingExtras(extras: Bundle?) {
            trackingExtras = extras
        }

        /** Opens the file list of the host whose login result was stored by setTrackingExtras (422). */
        fun startTrackedLogin() {
            val extras = trackingExtras ?: return
            trackingExtras = null
            val args = Bundle(extras)
            // The file list reads the host id as a string.
            args.putString("selectedhost", extras.getLong("selectedhost").toString())
            openFiles(args)
        }

        // endregion

        // region Session state and logout

        /**
         * Logs out and cleans up (700). inline runs it at once on this thread, for callers whose
         * screen is going away and would drop the message.
         */
        fun disconnect(forgotPasswordTicket: Boolean, inline: Boolean, callSource: String?) {
            if (inline) {
                MainTaskHandler.logOutAndCleanUp(forgotPasswordTicket, callSource)
            } else {
                val args = Bundle()
                args.putBoolean("forgotPasswordTicket", forgotPasswordTicket)
                args.putString("callSource", callSource)
                sendToMain(700, args)
            }
        }

        /** The file panel of this client lost its connection: it is closed. */
        fun disconnect(clientId: Long) {
            FileManager.getInstance().uiCallback?.closeFMPanel(clientId, false)
        }

        /** Unlock asked for a forced logout instead of resuming. */
        fun resumeAfterSkip() = disconnect(false, false, "Forced logout on resume.")

        /** "Log out" button of the profile selector. */
        fun onProfileSelectNeutral() = disconnect(true, false, "Profile selector.")

        /** The host list of the previous profile is no longer valid. */
        fun onProfileChanged() {
            MainController.getInstance().setPreference("IsHostListInvalid", true)
        }

        fun setSessionActive(active: Boolean) {
            MainController.getInstance().setConnectionReady(active)
        }

        // endregion

        // region Other screens

        /** Onboarding pages; the "TYPE" extra selects the page set. */
        fun showOnboarding(activity: Activity?, arguments: Bundle?) {
            if (activity == null) return
            val intent = Intent(activity, OnBoardingActivity::class.java)
            if (arguments != null) intent.putExtras(arguments)
            activity.startActivity(intent)
        }

        fun showDialog(activity: Activity?, arguments: Bundle?) = showOnboarding(activity, arguments)
        fun showLookAround(activity: Activity?, arguments: Bundle?) = showOnboarding(activity, arguments)

        /** Opens a local file in a viewer app, through the system activity task (412). */
        fun openFile(path: String?) {
            if (path == null) return
            val context = MainController.getInstance().context ?: return
            try {
                val uri: Uri = if (path.startsWith("content:")) Uri.parse(path)
                else FileProvider.getUriForFile(context, "com.mivilin.ignitionpro.android.fileprovider", File(path))
                val extension = MimeTypeMap.getFileExtensionFromUrl(path)
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension?.lowercase())
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, type ?: "*/*")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sendToMain(412, intent)
            } catch (e: Exception) {
                log.errorWithThrowable("Cannot open file: $path", e, FileLogger.ZONE_W)
            }
        }

        fun trackFileOpen(path: String?) = openFile(path)

        // endregion
    }
}

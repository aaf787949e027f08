/*
 * Static helpers send numbered commands through BaseFlows to the current remote controller and its
 * session, which RemoteController.getOrCreate(false) supplies afresh on each call. Immediate sends
 * go through sendCommand, which drops the command when no controller comes back. Delayed sends go
 * through sendCommandWithDefaultDelay, which picks the delay from the command number. Several
 * helpers first require a RemoteControlScreen session, show its top toolbar and then send an
 * anchor view, falling back to the screen's render surface. SessionUtilsCallback asks
 * MainController's session state to refresh.
 */
package app.flow

import android.view.View
import com.mivilin.ignition.android.util.FileLogger
import input.AbstractKeyboardManager
import app.controller.BaseFlows
import app.controller.MainController
import app.remotecontrol.RemoteControlScreen

class RemoteControlFlows : BaseFlows() {

    companion object {

        private val log = FileLogger.createTagLogger("RCFlows")


        private fun sendCommand(cmd: Int, arg: Any?) {
            // The controller is looked up on every call rather than cached, so a command goes to
            // whichever controller and session exist at that moment.
            var rc = RemoteController.getOrCreate(false)
            if (rc != null) {
                BaseFlows.send(cmd, arg, rc, rc.session)
            }
        }

        private fun sendCommandWithDelay(cmd: Int, arg: Any?, delay: Long) {
            var rc = RemoteController.getOrCreate(false)
            // There is no null check here: rc and session are handed to sendDelayed as they are,
            // null included.
            var session = rc?.session
            BaseFlows.sendDelayed(cmd, arg, delay, rc, session)
        }

        /**
         * Sends a remote call after a delay: 200 ms for commands 303, 333 and 334, 450 ms otherwise.
         */
        private fun sendCommandWithDefaultDelay(cmd: Int, arg: Any?) {
            // Example: sendCommand303 waits 200 ms, while sendCommand302 and sendDelayedCommand224
            // wait 450 ms.
            val delay =
                    if ((cmd == 303 || (cmd == 333 || cmd == 334))) 200L else 450L
            sendCommandWithDelay(cmd, arg, delay)
        }


        fun sendCommand232() {
            sendCommand(232, null)
        }

        fun sendDelayedCommand224(arg: Any?) {
            sendCommandWithDefaultDelay(224, arg)
        }

        fun showTopToolbar(softKeyAnchor: View?) {
            var rc = RemoteController.getOrCreate(false)
            val session = rc?.session
            // A null rc gives a null session, which fails this type check, so nothing is shown or
            // sent.
            if (session is RemoteControlScreen) {
                session.showTopToolBar(false)
                sendCommand(308, softKeyAnchor ?: session.getRenderSurface())
            }
        }

        fun sendCommand307() {
            sendCommand(307, null)
        }

        fun sendCommand203() {
            sendCommand(203, null);
        }

        fun sendCommand306() {
            sendCommand(306, null)
        }

        fun sendCommand309() {
            sendCommand(309, null)
        }

        fun sendCommandWithInt(x: Int) {
            sendCommand(207, x)
        }

        fun sendCommandWithArg(arg: Any?) {
            sendCommand(206, arg)
        }

        fun sendCommand303(softKeyAnchor: View) {
            sendCommandWithDefaultDelay(303, softKeyAnchor);
        }

        fun sendCommand302() {
            sendCommandWithDefaultDelay(302, null);
        }

        fun showTopToolbarAndKeyboard(softKeyAnchor: View?) {
            // isSoftKeyboardAllowed is queried again below for the decision, so the logged value
            // and the value acted on come from separate calls.
            log.debug("showTopToolbarAndSoftwareKeyboardIfRequired - should software keyboard be used? : ${AbstractKeyboardManager.isSoftKeyboardAllowed()}", FileLogger.ZONE_W)

            var rc = RemoteController.getOrCreate(false)
            val session = rc?.session
            if (session is RemoteControlScreen) {
                session.showTopToolBar(false)
                if (AbstractKeyboardManager.isSoftKeyboardAllowed()) {
                    // This goes through sendCommand303, so the command is sent after the 200 ms
                    // delay, not immediately.
                    sendCommand303(softKeyAnchor ?: session.getRenderSurface())
                }
            }
        }

        fun sendCommand261() {
            sendCommand(261, null)
        }

        /**
         * Updates the monitor switch and zoom buttons on the activity after the host's monitor
         * list changed.
         */
        fun refreshMonitors() {
            val rc = RemoteController.getOrCreate(false)
            val session = rc?.session
            if (session is RemoteControlScreen) {
                // rc is smart-cast to non-null here, because the session check only passes when rc
                // was non-null.
                rc.runOnActivity(Runnable { session.updateMonitorUi() })
            }
        }

        /**
         * The layout reached the full display height while the session controls are hidden: the
         * soft keyboard was closed.
         */
        fun onSessionOffline(softKeyAnchor: View?) {
            sendCommand(231, softKeyAnchor)
        }


    }

    /** Resynchronises the session state (clipboard) with the host. */
    object SessionUtilsCallback {
        @JvmStatic
        fun reset() {
            // If getSessionState returns null, the safe call skips refresh and nothing happens.
            MainController.getInstance().getSessionState()?.refresh()
        }
    }
}

package app.controller

import com.mivilin.ignition.android.ui.screen.BaseActivityImpl

/**
 * Base of the flow objects. A flow posts a task message to a screen through the dispatcher of a
 * controller; the screen's handler runs the task on the UI thread.
 */
open class BaseFlows {

    companion object {

        /**
         * Posts cmd with arg to the handler of session. A null controller falls back to the main
         * controller's dispatcher; a null session drops the message.
         */
        @JvmStatic
        fun send(cmd: Int, arg: Any?, controller: BaseController?, session: BaseActivityImpl?) {
            (controller ?: MainController.getInstance()).helper.sendMessage(cmd, arg, session)
        }

        /**
         * Like send, after delay milliseconds.
         */
        @JvmStatic
        fun sendDelayed(cmd: Int, arg: Any?, delay: Long, controller: BaseController?, session: BaseActivityImpl?) {
            (controller ?: MainController.getInstance()).helper.sendDelayed(cmd, arg, delay, session)
        }
    }
}

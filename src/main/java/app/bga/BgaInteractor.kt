package app.bga

import app.controller.MainController
import com.mivilin.ignition.android.util.FileLogger
import org.json.JSONException
import org.json.JSONObject

class BgaInteractor {

    var response: JSONObject = JSONObject()
        private set
    var result: JSONObject? = JSONObject()
        private set

    /**
     * Execute user command via JNI Interface
     *
     * @param command      The command the control program wants to execute
     * @param params       Parameters of the command
     * @param outputFormat Output format requested by the control program
     *
     * @return  the status returned by the native call
     *          1073741825 if the call could not be made
     */
    @Throws(JSONException::class)
    fun invokeBga(handle: Long, command: String, params: HashMap<String, Any?>, outputFormat: Int, printResponse: Boolean): Int {

        log.trace("call($command)", FileLogger.ZONE_R)

        // The native call fills this list, and only its first element is read.
        val result = ArrayList<String>(1)

        val main = MainController.getInstance()
        val connection = main.getConnectionController(false)

        // 1073741825 is returned when there is no connection controller, native controller or
        // library, or when bgaCall yields null.
        return connection?.let {
            connection.getNativeController(false)?.let { nativeController ->
                main.ignitionLibrary?.bgaCall(nativeController, handle, command, params, outputFormat, result)
                    ?.toInt()
                    ?.also { status ->
                        if (status == 0 && printResponse && result.size > 0) {
                            // response and result change only on status 0 with printResponse and
                            // non-empty output. Otherwise they keep the previous call's values. A
                            // JSONException from parsing propagates to the caller.
                            response = JSONObject(result[0])
                            this.result =
                                if (response.has("result"))
                                    // result becomes null when the response has no "result" key.
                                    response.getJSONObject("result")
                                else
                                    null
                        }
                    }
            }
        } ?: 1073741825
    }

    companion object {
        private val log: FileLogger.TagLogger = FileLogger.createTagLogger("BGAInteractor")
    }
}

package app.tasks

import com.mivilin.ignition.android.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class LmiAsyncTask<ParamType, ProgressType, ResultType> {

    enum class Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private val log: FileLogger.TagLogger = FileLogger.createTagLogger("LMISupportAsyncTask")

    /**
     * Each task owns one scope. Once it is cancelled the scope stays inactive, so core and
     * publishProgress return at once from then on.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private var cancelRequested: Boolean = false

    var status: Status = Status.PENDING

    /**
     * This reflects only the request, not whether the work actually stopped.
     */
    val isCancelled: Boolean
        get() = cancelRequested
    val isCancelRequested: Boolean
        get() = cancelRequested

    open fun cancel(mayInterrupt: Boolean): Boolean {

        // is the task in a cancelable state?
        if (cancelRequested || status == Status.FINISHED) {
            return false
        }

        // On a pending task the flag alone is enough, because core checks it and never launches.
        cancelRequested = true

        if (status != Status.RUNNING) {
            return true
        }
        // was asked to cancel but we have no reason to interrupt
        // the task explicitly
        else if (!mayInterrupt) {
            // The flag stays set although false is returned. The task runs to its end and then
            // gets onCancelled instead of onPostExecute.
            return false
        } else {
            try {
                // doInBackground is not suspending, so this does not stop it. withContext then
                // fails on the cancelled job, so neither main-thread callback runs.
                scope.cancel()
                return true
            } catch (e: IllegalStateException) {
                return false
            }
        }
    }

    fun core(vararg params: ParamType) {

        if (cancelRequested || !scope.isActive) return

        try {
            scope.launch {

                var result: ResultType? = null
                var error: Throwable? = null

                try {
                    // run the task only if it has not been started yet
                    if (status == Status.PENDING) {
                        status = Status.RUNNING
                        result = doInBackground(*params)
                        // If doInBackground throws, the status stays RUNNING.
                        status = Status.FINISHED
                    }

                } catch (e: CancellationException) {
                    log.debugWithThrowable("Task has been forced to cancel.", e, FileLogger.ZONE_T)
                } catch (e: Exception) {
                    // Exceptions are logged and swallowed, and the callbacks receive a null
                    // result. Other Throwables are kept and rethrown after the callbacks, failing
                    // the coroutine.
                    log.errorWithThrowable("Unexpected error while running the task.", e, FileLogger.ZONE_T)
                } catch (e: Throwable) {
                   error = e
                }

                withContext(Dispatchers.Main) {
                    // check for result cancel
                    if (isCancelled) {
                        try {
                            onCancelled(result)
                        } catch (e: Exception) {
                            log.errorWithThrowable("Unexpected error while calling onCancelled().", e, FileLogger.ZONE_T)
                        }
                    } else {
                        try {
                            onPostExecute(result)
                        } catch (e: Exception) {
                            log.errorWithThrowable("Unexpected error while calling onPostExecute().", e, FileLogger.ZONE_T)
                        }
                    }
                }

                // always re-throw, if there was an unexpected error
                error?.let { e -> throw e }
            }
        } catch (e: Exception) {
            log.errorWithThrowable("Failed to launch task.", e, FileLogger.ZONE_T)
        }
    }

    fun execute(vararg params: ParamType) {
        core(*params)
    }

    protected abstract fun doInBackground(vararg params: ParamType) : ResultType?

    protected open fun onPostExecute(result: ResultType?) {

    }

    protected open fun onCancelled() {

    }

    protected open fun onCancelled(result: ResultType?) {
        onCancelled()
    }

    fun publishProgress(vararg values: ProgressType) {
        if (cancelRequested || !scope.isActive) return

        try {
            // Each update runs in its own coroutine, so no ordering is promised among updates or
            // against onPostExecute.
            scope.launch {
                withContext(Dispatchers.Main) {
                    try {
                        onProgressUpdate(*values)
                    } catch (e: Exception) {
                        log.errorWithThrowable("Unexpected error while publishing progress.", e, FileLogger.ZONE_T)
                    }
                }
            }
        } catch (e: Exception) {
            log.errorWithThrowable("Failed to publish progress.", e, FileLogger.ZONE_T)
        }
    }

    protected open fun onProgressUpdate(vararg values: ProgressType) {

    }
}

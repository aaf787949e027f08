@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs new coroutine on the current thread in the context of the completion
 * and resumes the completion with its result, unless the coroutine has suspended.
 */
fun <R,T> (suspend R.() -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion's thread-context elements are installed only while the block runs
        // synchronously on this thread, and the finally restores them even if the block throws.
        val invokeUndispatched = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, invokeUndispatched)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension goes to the completion, not to the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended coroutine resumes the completion itself later, so resuming here would complete
    // it twice.
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(value as T))
}

/**
 * Runs the block on the current thread as this scope coroutine and returns its completed state,
 * or [COROUTINE_SUSPENDED] if it has not completed yet.
 */
internal fun <T,R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val state = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (state === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    return when(val s = makeCompletingOnce(state)) {
        // Children are still running, so the final state arrives later through this scope
        // coroutine; the caller sees a suspension.
        COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        is CompletedExceptionally -> throw s.cause
        else -> s.unboxState()
    }
}

/*
 * Helpers that start or resume coroutines by wrapping the continuation with intercepted() and
 * resuming it with Unit through CancellableResumer. If any step throws, the completion
 * continuation is failed with that error and the error is rethrown, so the body starts on its
 * context's dispatcher or the caller sees the failure.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Fails [continuation] with [e] and rethrows [e].
 */
internal fun resumeWithException(continuation: Continuation<*>, e: Throwable): Nothing {
    continuation.resumeWith(Result.failure(e))
    // The Nothing return type means control never continues past a call to this helper.
    throw e
}

/**
 * If resuming through the interceptor throws, fatalCompletion is failed with that error and the
 * error is rethrown.
 */
internal fun resumeCancellable(continuation: Continuation<Unit>, fatalCompletion: Continuation<*>) {
    try {
        CancellableResumer.resume(continuation.intercepted(), Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(fatalCompletion, e)
    }
}

internal fun <R, T> startCoroutineCancellableWithReceiver(
    function: suspend R.() -> T,
    receiver: R,
    continuation: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // createCoroutineUnintercepted only builds the coroutine, and resuming its intercepted
        // form with Unit runs the first step; onCancellation is passed along unchanged.
        CancellableResumer.resume(
            function.createCoroutineUnintercepted(receiver, continuation).intercepted(),
            Result.success(Unit),
            onCancellation
        )
    } catch (e: Throwable) {
        resumeWithException(continuation, e)
    }
}

internal fun <T> (suspend () -> T).startCoroutineCancellable(continuation: Continuation<T>) {
    try {
        CancellableResumer.resume(createCoroutineUnintercepted(continuation).intercepted(), Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(continuation, e)
    }
}

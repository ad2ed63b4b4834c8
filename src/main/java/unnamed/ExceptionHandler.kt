/*
 * A context element contract for handling coroutine exceptions; the key object lets such an
 * element be looked up in a CoroutineContext.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

interface ExceptionHandler : CoroutineContext.Element {
    fun handleException(context: CoroutineContext, exception: Throwable)

    object ExceptionHandlerKey : CoroutineContext.Key<ExceptionHandler>
    companion object {
        val key = ExceptionHandlerKey
    }
}

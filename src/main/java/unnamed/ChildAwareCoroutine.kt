/*
 * A scoped coroutine whose cancelIgnoringChild returns true without cancelling when the cause is a
 * ChildCancelledException, and otherwise returns whatever cancelWithCause returns.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

internal class ChildAwareCoroutine<T>(
        context: CoroutineContext,
        uCont: Continuation<T>
) : ScopedCoroutine<T>(context, uCont) {
    override fun cancelIgnoringChild(cause: Throwable): Boolean {
        if (cause is ChildCancelledException) return true
        return cancelWithCause(cause)
    }
}

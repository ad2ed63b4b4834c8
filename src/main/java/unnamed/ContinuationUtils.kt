/*
 * Continuation helpers: one reuses a HolderProvider's reusable holder or builds a new
 * CancellableHolder, the other registers a RemoveOnCancelHandler for a token.
 */
package unnamed

import kotlin.coroutines.Continuation

public fun <T> Continuation<T>.getOrCreateCancellable(): CancellableHolder<T> {
    return if (this is HolderProvider<T>) {
        holder?.takeIf { it.isReusable() } ?: CancellableHolder(this, 2)
    } else {
        CancellableHolder(this, 1)
    }
}

fun CancellableHandle<*>.resumeWithCancel(token: CancelToken) {
    addCancelHandler(RemoveOnCancelHandler(token))
}

package unnamed

import kotlin.jvm.JvmField

internal class UndeliveredElementSender<E>(
    pollResult: E,
    continuation: ResumableContinuation<in Unit>,
    @JvmField val onUndelivered: (E) -> Unit
) : ElementSender<E>(pollResult, continuation) {
    /**
     * Hands the undelivered element to onUndelivered, in the waiting continuation's context.
     */
    override fun onCancellation() {
        UndeliveredElements.callOnUndelivered(onUndelivered, pollResult, continuation.context)
    }

    override fun remove(): Boolean {
        if (!super.remove()) return false
        // The element is reported only when this sender was actually removed
        onCancellation()
        return true
    }
}

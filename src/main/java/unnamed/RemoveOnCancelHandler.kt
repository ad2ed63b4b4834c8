/*
 * Cancellation handler that removes its node on every invocation, whatever the cause.
 */
package unnamed

internal class RemoveOnCancelHandler(private val handle: RemovableNode) : RemoveOnCancelBase() {
    override fun invoke(cause: Throwable?) {
        handle.remove()
    }
    override fun toString(): String = "RemoveOnCancel[$handle]"
}

/*
 * A cancel handler that passes the cancellation cause, which may be null, straight to the wrapped
 * lambda. invoke and onCancel behave the same, and toString names the lambda's class and this
 * object's address.
 */
package unnamed

class InvokeOnCancel(
        private val handler: (Throwable?) -> Unit
) : CancelHandler() {

    override fun onCancel(cause: Throwable?) {
        handler(cause)
    }
    override fun invoke(cause: Throwable?) = onCancel(cause)
    override fun toString() = "InvokeOnCancel[${DebugStrings.classSimpleName(handler)}@${DebugStrings.hexAddress(this)}]"
}

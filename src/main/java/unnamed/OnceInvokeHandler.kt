/*
 * A handler node that forwards its cause to the wrapped lambda at most once, however many times or
 * from however many threads it is invoked.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class OnceInvokeHandler(
        private val handler: (Throwable?) -> Unit
) : HandlerNode() {
    @Volatile
    private var _invoked = 0

    override fun invokeOnce(cause: Throwable?) {
        // The compare-and-set moves _invoked from 0 to 1 atomically, so only the first caller runs
        // the handler; every later call sees 1 and returns.
        if (INVOKED_UPDATER.compareAndSet(this, 0, 1))
            handler.invoke(cause)
    }

    override fun invoke(cause: Throwable?) {
        invokeOnce(cause)
    }

    companion object {
        /**
         * The updater finds the field by the exact name "_invoked" and needs it to be a volatile
         * Int, so renaming or retyping the field breaks this at runtime.
         */
        private val INVOKED_UPDATER =
                AtomicIntegerFieldUpdater.newUpdater(OnceInvokeHandler::class.java, "_invoked")
    }
}

/*
 * Holds six named Symbol constants in one object; @JvmField exposes each as a plain static field
 * to Java callers rather than through a getter.
 */
package unnamed

import kotlin.jvm.JvmField

internal object ChannelSymbols {
    @JvmField val EMPTY = Symbol("EMPTY")
    @JvmField val OFFER_SUCCESS = Symbol("OFFER_SUCCESS")
    @JvmField val OFFER_FAILED = Symbol("OFFER_FAILED")
    @JvmField val POLL_FAILED = Symbol("POLL_FAILED")
    @JvmField val ENQUEUE_FAILED = Symbol("ENQUEUE_FAILED")
    @JvmField val ON_CLOSE_HANDLER_INVOKED = Symbol("ON_CLOSE_HANDLER_INVOKED")
}

/*
 * Top-level wrappers that hand emitAll to ChannelEmitter.emitAllImpl and cancelConsumed to
 * CollectorCancellation without adding logic of their own.
 */
package unnamed

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector

public suspend fun <T> emitAll(
        collector: FlowCollector<T>,
        channel: ReceiveChannel<T>
) = ChannelEmitter.emitAllImpl(collector, channel)

internal fun cancelConsumed(collector: FlowCollector<*>) = CollectorCancellation.cancelConsumed(collector)

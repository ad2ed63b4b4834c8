package unnamed

/**
 * Sends every value received from channel into collector, suspending while it does.
 */
public suspend fun <T> emitAll(
        collector: Collector<T>,
        channel: ValueChannel<T>
) = ChannelEmitter.emitAllImpl(collector, channel)

internal fun cancelConsumed(channel: Collector<*>) = CollectorCancellation.cancelConsumed(channel)

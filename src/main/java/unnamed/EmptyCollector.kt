package unnamed

internal class EmptyCollector : Collector<Any?> {
    /**
     * Discards every value. Collecting into it only runs the upstream for its effects.
     */
    override suspend fun emit(value: Any?) = Unit
}

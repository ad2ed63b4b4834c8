/*
 * Builds the Main dispatcher from a factory. If creation throws, it falls back to a
 * MissingMainDispatcher that carries the cause and the factory's error hint.
 */
package unnamed

internal object MainDispatchers {
    // When set, a missing Main dispatcher yields a placeholder instead of an exception.
    private val ALLOW_MISSING_DISPATCHER = true

    fun createMissingDispatcher(cause: Throwable? = null, message: String? = null): MissingMainDispatcher {
        // When the flag is false, a given cause is rethrown and otherwise the missing-module error
        // is thrown, so that branch never returns.
        return if (ALLOW_MISSING_DISPATCHER) MissingMainDispatcher(cause, message) else {
            cause?.let() { throw it }
            missingMainDispatcherError()
        }
    }

    fun isMissingDispatcher(dispatcher: MainDispatcher): Boolean = dispatcher.parentJob is MissingMainDispatcher

    fun missingMainDispatcherError(): Nothing =
            throw IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'")


    /**
     * Any Throwable from the factory, errors included, is caught here, so while the flag is set
     * the caller gets a placeholder dispatcher instead of an exception.
     */
    fun createDispatcherSafely(factory: MainDispatcherFactory, allFactories:List<MainDispatcherFactory>): MainDispatcher {
        return try {
            factory.createDispatcher(allFactories)
        } catch (e: Throwable) {
            createMissingDispatcher(e, factory.errorHint())
        }
    }
}

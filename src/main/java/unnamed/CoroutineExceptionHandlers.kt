/*
 * Loads ExceptionHandler implementations through ServiceLoader once, when the object is first
 * used. Each coroutine exception is passed to every loaded handler in turn, then to the current
 * thread's uncaught-exception handler.
 */
package unnamed

import java.util.ServiceLoader

import kotlin.coroutines.CoroutineContext

internal object CoroutineExceptionHandlers {

    val handlers: List<ExceptionHandler> =
            ServiceLoader.load(ExceptionHandler::class.java, ExceptionHandler::class.java.classLoader).iterator()
                    .asSequence().toList()

    fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
        handlers.forEach {
            try {
                it.handleException(context, exception)
            } catch (t: Throwable) {
                val currentThread = Thread.currentThread()
                currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, HandlerExceptions.wrap(exception, t))
            }
        }

        val currentThread = Thread.currentThread()
        currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, exception)
    }

    /**
     * Reading ExceptionHandler.key forces the companion object and its key to initialize.
     */
    fun initHandlers() {
        ExceptionHandler.key
    }

}

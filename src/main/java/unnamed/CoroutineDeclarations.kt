package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// What the coroutine-like files in this package refer to: the public kotlinx-coroutines types
// where they are the same thing, otherwise the smallest declarations their callers need.

/** The dispatcher with its parentJob (itself when the Main dispatcher is missing). */
typealias MainDispatcher = AbstractDispatcherJob

abstract class JobBase
interface JobState
interface Dispatcher
interface ContinuationMarker
interface SuspendMarker
interface SuspendFunction
interface Marker
interface BaseHandler
interface Handle
class StateList

interface ListState {
    val isActive: Boolean
    val list: StateList?
}

/** Identity marker; the name only shows in toString. */
class Symbol(val name: String) {
    override fun toString() = "<$name>"
}

class ChildCancelledException : CancellationException("Child of the scoped flow was cancelled")

/** A node that can be removed once: remove() is true only for the call that removed it. */
open class RemovableNode {
    private val removed = AtomicBoolean()
    open fun remove(): Boolean = removed.compareAndSet(false, true)
}

open class CancelToken : RemovableNode() {
    class Key
}

abstract class CancelHandler : (Throwable?) -> Unit {
    abstract fun onCancel(cause: Throwable?)
}

abstract class RemoveOnCancelBase : (Throwable?) -> Unit

abstract class HandlerNode : (Throwable?) -> Unit {
    abstract fun invokeOnce(cause: Throwable?)
}

interface CancellableHandle<T> {
    fun addCancelHandler(handler: (Throwable?) -> Unit)
}

interface HolderProvider<T> : Continuation<T> {
    val holder: CancellableHolder<T>?
}

/** mode 2 is the reusable one. */
class CancellableHolder<T>(val continuation: Continuation<T>, val mode: Int) {
    fun isReusable() = mode == 2
}

interface ResumableContinuation<T> : Continuation<T>

open class ElementSender<E>(val pollResult: E, val continuation: ResumableContinuation<in Unit>) : RemovableNode() {
    open fun onCancellation() {}
}

object UndeliveredElements {
    /** A failure of onUndelivered goes to the exception handlers of [context]. */
    fun <E> callOnUndelivered(onUndelivered: (E) -> Unit, element: E, context: CoroutineContext) {
        try {
            onUndelivered(element)
        } catch (e: Throwable) {
            CoroutineExceptionHandlers.handleCoroutineException(context, e)
        }
    }
}

object HandlerExceptions {
    /** The handler's own failure, carrying the exception it was handling as suppressed. */
    fun wrap(original: Throwable, thrown: Throwable): Throwable =
        if (original === thrown) original
        else RuntimeException("Exception while trying to handle coroutine exception", thrown).apply { addSuppressed(original) }
}

/** An intercepted continuation's resumeWith goes through its dispatcher. */
object CancellableResumer {
    fun <T> resume(continuation: Continuation<T>, result: Result<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) =
        continuation.resumeWith(result)
}

object CoroutineDispatch {
    fun <T> dispatchResume(continuation: Continuation<T>, result: Result<T>) = continuation.resumeWith(result)
}

object ResultWrapper {
    /** A Throwable is the failure, anything else the value. */
    @Suppress("UNCHECKED_CAST")
    fun <T> wrap(data: Any?, continuation: Continuation<T>): Result<T> =
        if (data is Throwable) Result.failure(data) else Result.success(data as T)
}

abstract class AbstractResumable<T>(context: CoroutineContext?, private val uCont: Continuation<T>?) {
    val continuation: Continuation<T> get() = uCont!!
    abstract fun onResume(data: Any?)
    abstract fun resumeWith(data: Any?)
}

abstract class ScopedCoroutine<T>(val context: CoroutineContext, val uCont: Continuation<T>) {
    /** The first cancellation cause; null while not cancelled. */
    var cancelCause: Throwable? = null
        private set

    abstract fun cancelIgnoringChild(cause: Throwable): Boolean

    fun cancelWithCause(cause: Throwable): Boolean {
        if (cancelCause == null) cancelCause = cause
        return true
    }
}

object ChannelEmitter {
    suspend fun <T> emitAllImpl(collector: FlowCollector<T>, channel: ReceiveChannel<T>) = collector.emitAll(channel)
}

object CollectorCancellation {
    /** A collector holds no channel, so there is nothing to cancel. */
    fun cancelConsumed(collector: FlowCollector<*>) {}
}

object DebugStrings {
    fun classSimpleName(any: Any): String = any::class.java.simpleName
    fun hexAddress(any: Any): String = Integer.toHexString(System.identityHashCode(any))
}

object AssertionsConfig {
    fun isEnabled() = AssertionsConfig::class.java.desiredAssertionStatus()
}

class MissingMainDispatcher(val cause: Throwable?, val errorHint: String?) : AbstractDispatcherJob() {
    override val parentJob: AbstractDispatcherJob get() = this
}

interface MainDispatcherFactory {
    fun createDispatcher(allFactories: List<MainDispatcherFactory>): MainDispatcher
    fun errorHint(): String?
}

interface TaskContext : Runnable {
    val taskMode: Int
}

/** The old values of the updated elements, restored in reverse order. */
class ThreadState(val context: CoroutineContext, n: Int) {
    private val saved = ArrayList<Pair<ThreadContextElement<Any?>, Any?>>(n)

    @Suppress("UNCHECKED_CAST")
    fun append(element: ThreadContextElement<*>, value: Any?) {
        saved += (element as ThreadContextElement<Any?>) to value
    }

    fun restore(context: CoroutineContext) = saved.asReversed().forEach { (e, v) -> e.restoreThreadContext(context, v) }
}

/*
 * Saves and restores thread-local state for the ThreadContextElements in a coroutine context.
 * updateState installs each element's value and returns what restoreThreadContext needs to undo
 * it: a sentinel when there are none, the single element's old state, or a ThreadState collecting
 * all of them. restoreThreadContext expects the value updateState returned for the same context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField
import kotlinx.coroutines.ThreadContextElement

object ThreadContextUtils {
    val findUpdater: ((ThreadContextElement<*>?, CoroutineContext.Element) -> ThreadContextElement<*>?)
            = { found, element ->
        if (found != null) found else element as? ThreadContextElement<*>
    }

    val stateAccumulator: (ThreadState, CoroutineContext.Element) -> ThreadState = { state, element ->
        if (element is ThreadContextElement<*>)
            state.append(element, element.updateThreadContext(state.context))
        state
    }

    // counts the thread context elements; a zero count yields the element itself
    val countAccumulator: (Any?, CoroutineContext.Element) -> Any? = { prev, element ->
        if (element is ThreadContextElement<*>) {
            // Folding from 0 yields 0 with no elements, the element itself with one, and a count
            // with more: the second element sees a non-Int prev, takes 1 and returns 2, the third
            // returns 3.
            val count = prev as? Int ?: 1
            if (count != 0) count + 1 else element
        } else prev
    }

    fun updateState(context: CoroutineContext, countOrElement: Any?): Any? {
        // A null countOrElement means the count was not precomputed, so it is folded here.
        @Suppress("NAME_SHADOWING")
        val countOrElement = countOrElement ?: threadContextElements(context)
        return when {
            countOrElement == 0 -> NO_THREAD_ELEMENTS
            countOrElement is Int -> {
                context.fold(ThreadState(context, countOrElement), stateAccumulator)
            }

            else -> {
                (countOrElement as ThreadContextElement<*>).updateThreadContext(context)
            }
        }
    }

    /**
     * Never null, since the fold starts at 0 and each step returns an Int or an element.
     */
    fun threadContextElements(context: CoroutineContext): Any = context.fold(0, countAccumulator)!!

    @JvmField
    val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return
        // For a single element, oldState is that element's saved value, so the first
        // ThreadContextElement found by findUpdater restores it.
        if (oldState is ThreadState)
            oldState.restore(context)
        else
            (context.fold(null, findUpdater) as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
    }
}

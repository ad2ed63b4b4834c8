/*
 * Stores zero, one or many elements in one field: null, the bare element, or an ArrayList.
 */
package unnamed

import kotlin.jvm.JvmInline

@JvmInline
internal value class ListValue<out E>(private val value: Any? = null) {
    @Suppress("UNCHECKED_CAST")
    operator fun plus(element: @UnsafeVariance E): ListValue<E> {
        // List elements are refused when assertions run, so they cannot be confused with the
        // ArrayList form.
        if (AssertionsConfig.isEnabled() && element is List<*>) throw AssertionError()
        return when (value) {
            null -> ListValue<E>(element) // just element
            is ArrayList<*> -> {
                (value as ArrayList<Any?>).add(element)
                ListValue<E>(value)
            }
            else -> {
                // create new array list and add both
                val list = ArrayList<Any?>(4)
                list.add(value)
                list.add(element)
                ListValue<E>(list)
            }
        }
    }
}

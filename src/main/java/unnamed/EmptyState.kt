/*
 * List state that holds no list; toString shows Active or New.
 */
package unnamed

internal class EmptyState(
    override val isActive: Boolean
) : ListState {
    override fun toString(): String = "Empty{${if (isActive) "Active" else "New"}}"
    override val list: StateList? get() = null
}

/*
 * A single shared JobState object whose string form is "Active".
 */
package unnamed

object ActiveState : JobState {
    override fun toString(): String = "Active"
}

/*
 * A task context that only reports the taskMode given at construction; its run does nothing.
 */
package unnamed

internal class ModedTask(override val taskMode: Int) : TaskContext {

    override fun run() {

    }
}

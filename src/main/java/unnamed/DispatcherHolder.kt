/*
 * A process-wide mutable slot for a Dispatcher, which stays null until a caller assigns one.
 */
package unnamed

object DispatcherHolder {
    var dispatcher: Dispatcher? = null
}

/*
 * JobBase subtype requiring each implementation to expose an optional same-type parent.
 */
package unnamed

abstract class AbstractDispatcherJob : JobBase() {

    abstract val parentJob: AbstractDispatcherJob?
}

/*
 * Another Marker implementation, likewise with no members of its own.
 */
package unnamed

internal class NoopCoroutineB : Marker

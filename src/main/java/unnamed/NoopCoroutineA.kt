/*
 * Implements Marker and adds no state or behaviour of its own.
 */
package unnamed

internal class NoopCoroutineA : Marker

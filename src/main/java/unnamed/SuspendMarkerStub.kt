package unnamed

/**
 * Implements SuspendMarker with no members, so it adds no state or behaviour.
 */
class SuspendMarkerStub : SuspendMarker

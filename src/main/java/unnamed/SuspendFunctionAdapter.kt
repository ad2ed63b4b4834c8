package unnamed

/**
 * Only carries SuspendMarker and SuspendFunction; T appears in no member.
 */
class SuspendFunctionAdapter<T> : SuspendMarker, SuspendFunction

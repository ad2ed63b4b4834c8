/*
 * Empty ContinuationMarker implementation; it declares no members or state.
 */
package unnamed

class ContinuationStub : ContinuationMarker

/*
 * BaseHandler that also takes handles; ERROR-level deprecation makes outside references fail
 * compilation.
 */
package unnamed

import kotlin.DeprecationLevel

@Deprecated(message = "This is internal API and may be removed in the future releases", level = DeprecationLevel.ERROR)
public interface InternalHandler : BaseHandler {
    public fun registerHandle(handle: Handle)
}

/*
 * Declares send, poll and key-based try-send operations, the last returning a Symbol.
 */
package unnamed

interface ChannelSender<in E> {
    fun sendValue(value: E)

    fun pollValue(): Any?

    fun trySendValue(value: E, key: CancelToken.Key): Symbol
}

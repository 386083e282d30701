/*
 * Result of checking a draft: sendable text, too long, or empty.
 */
package glass.relay.bridge.conversation

sealed class Composed {
    data class Ready(val text: String) : Composed()
    /**
     * The count and the limit are both measured in code points.
     */
    data class TooLong(val count: Int, val limit: Int) : Composed()
    data object Empty : Composed()
}

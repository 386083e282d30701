package glass.relay.bridge.conversation

/**
 * Thrown when something a card refers to is refused. [message] is the reason, [code] an optional error code, [path] names what was reached for.
 */
class CardRefusal(
    val path: String,
    message: String,
    val code: String = "",
) : Exception(message) {
    companion object {
        /** Code for something that is not present here. */
        const val NOT_HERE = "not_here"
    }
}

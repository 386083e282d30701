package glass.relay.bridge.conversation

/** Reactions on one line, by the relay and by you. */
data class LineReactions(val relay: String? = null, val you: String? = null) {
    /**
     * True only when neither the relay nor you reacted.
     */
    val isEmpty: Boolean get() = relay == null && you == null
}

package glass.relay.bridge.goals

/** Who a reply is spoken for: the owner, a named role, or nobody said. */
sealed class LoopSpeaker {
    /** The owner. */
    data object Owner : LoopSpeaker()

    /** Any other named role. */
    data class Role(val name: String) : LoopSpeaker()

    /** Nothing said: a missing word. */
    data object Unsaid : LoopSpeaker()

    companion object {
        /** Classify the wire string. `owner` (in any case) is the owner;
         *  null folds to unsaid; anything else is a role. */
        fun of(word: String?): LoopSpeaker {
            val word = word ?: return Unsaid
            // Case is ignored only when matching. A role keeps the word exactly as sent, and
            // "OWNER" is the owner.
            return when (word.lowercase()) {
                "owner" -> Owner
                else -> Role(word)
            }
        }
    }
}

package glass.relay.bridge.goals

/** A decision on a card line, by its wire name. A name that is not known reads
 * as [Unknown]. */
enum class LoopCardDecision(val wire: String) {
    Accepted("accepted"),
    Refused("refused"),
    Unknown("unknown");
    companion object {
        /** The choices offered for a line, refusal first. */
        val choices = listOf(Refused, Accepted)
        /**
         * Matching is exact and case-sensitive, so a wire name with stray spaces or different case
         * reads as Unknown.
         */
        fun of(raw: String) = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}

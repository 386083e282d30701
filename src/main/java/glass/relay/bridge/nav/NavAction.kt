package glass.relay.bridge.nav

/** The action a navigation request asks for, as named on the wire. */
enum class NavAction(
    val wire: String,
) {
    Start("start"),
    Stop("stop"),
    Status("status"),
    ;

    /**
     * Matching is exact and case-sensitive, unlike NavMode.of; an unknown word yields null.
     */
    companion object {
        /** The action whose [wire] is [word], or `null` when none matches. */
        fun of(word: String): NavAction? = entries.firstOrNull { it.wire == word }
    }
}

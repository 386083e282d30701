package glass.relay.bridge.finance

/** Tidying of finance search queries as they are typed. */
object FinanceSearch {
    /** The pause after the last keystroke before a query is sent, in milliseconds. */
    const val PAUSE_MS = 350L

    /** The shortest query worth sending. */
    const val MINIMUM_LENGTH = 2

    /**
     * Tidies a query as typed, collapsing runs of whitespace to single spaces, or answers null when it
     * is too short to be worth a read.
     */
    fun normalised(typed: String): String? {
        // Splitting on whitespace leaves empty pieces at the ends, which are dropped; "  ab \t cd
        // " becomes "ab cd".
        val tidy = typed.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // Length is counted after tidying, so " a " is refused.
        return tidy.takeIf { it.length >= MINIMUM_LENGTH }
    }
}

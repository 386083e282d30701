package glass.relay.bridge.capture

/**
 * What a recogniser measured about its own output.
 *
 * @property confidence The recogniser's confidence score.
 * @property agreement How closely other word lists matched this one, see [agreement].
 */
data class RecogniserCertainty(
    val confidence: Double,
    val agreement: Double,
) {
    companion object {
        /** Nothing measured: both numbers are zero. */
        val UNMEASURED = RecogniserCertainty(confidence = 0.0, agreement = 0.0)

        /**
         * The share of [of] words found at the same position in each of the [with]
         * lists, averaged over those lists; null when either input is empty.
         */
        fun agreement(of: List<String>, with: List<List<String>>): Double? {
            if (of.isEmpty() || with.isEmpty()) return null
            // zip stops at the shorter list, so missing words count as misses. Example: of [a,b,c]
            // against [a,x,c] and [a] scores 2/3 and 1/3, averaging 0.5.
            val together = with.sumOf { models -> of.zip(models).count { (a, b) -> a == b }.toDouble() / of.size }
            return together / with.size
        }
    }
}

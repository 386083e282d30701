package glass.relay.bridge.fitness

/**
 * The day's calorie headline: a number and the word that goes with it.
 */
data class CaloriesHeadline(
    val number: String,
    val word: Word,
    val estimate: Boolean,
    val over: Boolean,
) {
    /**
     * The word is kept apart from the number, so display never includes it.
     */
    enum class Word { Left, Over, NoTarget }

    /** An estimate carries the tilde; the dash placeholder never does. */
    val display: String
        get() = if (estimate && number != "—")
            "≈ $number" else number
}

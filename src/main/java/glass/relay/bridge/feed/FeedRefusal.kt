package glass.relay.bridge.feed

/**
 * A refused request, by its code.
 */
enum class FeedRefusal {
    Conflict,
    NotOffered,
    Other,
    ;

    /**
     * Matching is exact and case-sensitive, so "Conflict" reads as Other.
     */
    companion object {
        /** Unknown or missing codes read as [Other]. */
        fun of(code: String?): FeedRefusal =
            when (code) {
                "conflict" -> Conflict
                "not_offered" -> NotOffered
                else -> Other
            }
    }
}

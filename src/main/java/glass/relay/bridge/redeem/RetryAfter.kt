package glass.relay.bridge.redeem

/**
 * «Попробуйте через …» для тоста 429 по числу секунд. Округление — до ближайшей минуты
 * или часа.
 */
sealed class RetryAfter(
    /** Ключ строкового ресурса тоста: redeem_retry_*. */
    val resourceName: String,
    val count: Int? = null,
) {
    data object Moment : RetryAfter("redeem_retry_moment")

    data class Minutes(val n: Int) : RetryAfter("redeem_retry_minutes", n)

    data object Minute : RetryAfter("redeem_retry_minute")

    data class Hours(val n: Int) : RetryAfter("redeem_retry_hours", n)

    data object Hour : RetryAfter("redeem_retry_hour")

    companion object {
        /** Фраза тоста из `Retry-After` (секунды); null — если значения нет или оно не положительно. */
        fun of(seconds: Long?): RetryAfter? {
            // Zero or negative seconds produce no toast, the same as a missing header.
            if (seconds == null || seconds <= 0) return null
            return when {
                seconds < 60 -> Moment
                seconds < 90 -> Minute
                // Rounds to the nearest minute. For example, 150 s gives Minutes(3).
                seconds < 3600 -> Minutes(Math.round(seconds / 60.0).toInt())
                seconds < 90 * 60 -> Hour
                else -> Hours(Math.round(seconds / 3600.0).toInt())
            }
        }
    }
}

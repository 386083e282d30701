package glass.relay.bridge.fitness

/**
 * Strava's link state for the account.
 */
enum class StravaLink {
    Connected,

    /** link available, not yet connected */
    Available,

    /** not offered, or an unrecognised state */
    Off,
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Connected" or null gives Off.
         */
        fun of(raw: String?): StravaLink = when (raw) {
            "connected" -> Connected
            "available" -> Available
            else -> Off
        }
    }
}

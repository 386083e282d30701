package glass.relay.bridge.onboarding

/**
 * The stored record of the user who was last met, checked against the current
 * user.
 */
object MetCheckpoint {

    /**
     * Whether [stored] names [userId].
     *
     * Both sides must be non-empty: two blanks meeting is not a match.
     */
    fun holds(stored: String?, userId: String?): Boolean =
        !stored.isNullOrEmpty() && !userId.isNullOrEmpty() && stored == userId

    /**
     * Whether the user was met before. A replay asserts nothing.
     */
    fun metBefore(stored: String?, userId: String?, replaying: Boolean): Boolean =
        !replaying && holds(stored, userId)

    /**
     * Whether the meeting should be written now: the user was met, has an id,
     * and the stored record does not already name them.
     */
    fun shouldWrite(met: Boolean, stored: String?, userId: String?): Boolean =
        met && !userId.isNullOrEmpty() && !holds(stored, userId)
}

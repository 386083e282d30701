package glass.relay.bridge.onboarding

/**
 * The keys a setup reset clears and the flags it writes.
 */
object SetupAgain {
    const val TITLE_KEY = "setup_again_title"

    const val FROM_THE_DOOR_KEY = "setup_replay_whole"

    /**
     * CLEARED_KEYS lists this, so a reset clears the met flag; any key added to
     * MeetWhenReady.KEPT_KEYS is cleared too.
     */
    const val MET_KEY = "onboarding.met"

    /**
     * The keys cleared on reset, followed by [MeetWhenReady.KEPT_KEYS].
     */
    val CLEARED_KEYS: List<String> = listOf(
        "meet.conversation",
        MET_KEY,
        "onboarding.helloLeft",
        "onboarding.computerOffered",
        "onboarding.phoneOnly",
        "onboarding.beatsSeen",
    ) + MeetWhenReady.KEPT_KEYS

    /**
     * The flags written on reset, as one map.
     */
    val SET: Map<String, Boolean> = mapOf(
        "onboarding.replay" to true,
        "onboarding.replay.glasses" to false,
    )
}

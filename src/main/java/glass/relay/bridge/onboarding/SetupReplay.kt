/*
 * Groups the replay keys: keys to clear, flags to set, and a paired check that during replay
 * counts only glasses connected this run.
 */
package glass.relay.bridge.onboarding

object SetupReplay {
    const val KEY = "onboarding.replay"
    const val WELCOMED_KEY = "onboarding.welcomed"
    const val GLASSES_KEY = "onboarding.replay.glasses"
    val CLEARED_KEYS = listOf(WELCOMED_KEY, "onboarding.met", "onboarding.helloLeft",
        "onboarding.computerOffered", "onboarding.phoneOnly", "meet.conversation", SetupPlan.SEEN_KEY) + MeetWhenReady.KEPT_KEYS
    val SET = mapOf(KEY to true, GLASSES_KEY to false)
    fun glassesPaired(isPaired: Boolean, replaying: Boolean, connectedThisRun: Boolean): Boolean =
        if (replaying) connectedThisRun else isPaired
}

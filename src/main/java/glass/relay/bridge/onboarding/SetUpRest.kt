package glass.relay.bridge.onboarding

/**
 * The line offering the rest of setup. Shown once onboarding is done, a box is
 * there and the agent has been met, but only until a conversation starts or the
 * line is dismissed.
 */
object SetUpRest {
    const val KEY = "meet.setupRestDismissed"
    const val LINE_KEY = "setup_rest_line"

    /**
     * All five must hold: step Done, a box, agent met, no conversation started, not dismissed.
     */
    fun offers(
        step: OnboardingStep,
        hasBox: Boolean,
        met: Boolean,
        conversationStarted: Boolean,
        dismissed: Boolean,
    ): Boolean = step == OnboardingStep.Done && hasBox && met && !conversationStarted && !dismissed
}

package glass.relay.bridge.meet

import glass.relay.bridge.onboarding.OnboardingStep

/** The "set up the rest" shortcut. Pure so the rule can be tested on its own. */
object SetUpRest {
    const val LINE_KEY = "meet_set_up_the_rest"
    /** The prefs key for the dismissal. */
    const val PREFS_KEY = "meet.setupRestDismissed"

    /** Shown once onboarding is done, with a box, after meeting, before the first
     * conversation has started, and only if it has not been dismissed. */
    fun offers(
        step: OnboardingStep,
        hasBox: Boolean,
        met: Boolean,
        conversation: FirstConversation,
        dismissed: Boolean,
    ): Boolean =
        step == OnboardingStep.Done && hasBox && met && !conversation.started && !dismissed
}

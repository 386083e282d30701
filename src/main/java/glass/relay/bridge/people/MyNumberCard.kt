package glass.relay.bridge.people

import glass.relay.bridge.onboarding.OnboardingStep

/** The Relay tab's card that asks for the owner's own number. */
object MyNumberCard {
    /**
     * Offered once setup is done, to a signed-in account that is not a review account, when the
     * server answered that no number is saved and the card was not put away. A lookup that was not
     * answered is unknown, not "not set", and offers nothing.
     */
    fun offers(
        setupStep: OnboardingStep,
        signedIn: Boolean,
        reviewer: Boolean,
        lookup: MobileNumberLookup?,
        putAway: Boolean,
    ): Boolean =
        setupStep == OnboardingStep.Done && signedIn && !reviewer && !putAway &&
            lookup == MobileNumberLookup.NotSet
}

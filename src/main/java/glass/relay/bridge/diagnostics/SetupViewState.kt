package glass.relay.bridge.diagnostics

/**
 * Which setup screen is showing, and whether its Continue button is on and its Later is
 * drawn. One record per visit, by step: `onboarding.<beat>.view`.
 */
data class SetupViewState(
    val beat: Beat,
    val go: MeetViewState.Go,
    val later: MeetViewState.Later,
) {
    enum class Beat(val wire: String) {
        Welcome("welcome"),
        Tour("tour"),
        SignIn("sign-in"),
        ConnectGlasses("connect-glasses"),
        Redeem("redeem"),
        FindingOrder("finding-order"),
        AwaitingBox("awaiting-box"),
        MeetAgent("meet-agent"),
        AddComputer("add-computer"),
        Done("done"),
    }

    /** The recorded name: `onboarding.<beat>.view`. */
    val name: String get() = "onboarding.${beat.wire}.view"

    /** The record for this visit: which screen, and whether Continue is on / Later is drawn. */
    val event: AppEvent.Draft get() = AppEvent.Draft(
        kind = AppEventKind.FlowStep,
        name = name,
        fields = mapOf(
            "" to AppEventValue.Id(go.wire),
            "later" to AppEventValue.Id(later.wire),
        ),
    )

    companion object {
        /** The beat the onboarding [step] shows (Tour is its own beat while touring). */
        fun of(
            step: glass.relay.bridge.onboarding.OnboardingStep,
            touring: Boolean,
            continueShown: Boolean,
            laterShown: Boolean,
        ): SetupViewState = SetupViewState(
            beat = when (step) {
                glass.relay.bridge.onboarding.OnboardingStep.Welcome ->
                    if (touring) Beat.Tour else Beat.Welcome
                glass.relay.bridge.onboarding.OnboardingStep.SignIn -> Beat.SignIn
                glass.relay.bridge.onboarding.OnboardingStep.ConnectGlasses -> Beat.ConnectGlasses
                glass.relay.bridge.onboarding.OnboardingStep.Redeem -> Beat.Redeem
                glass.relay.bridge.onboarding.OnboardingStep.FindingOrder -> Beat.FindingOrder
                is glass.relay.bridge.onboarding.OnboardingStep.AwaitingBox -> Beat.AwaitingBox
                glass.relay.bridge.onboarding.OnboardingStep.MeetAgent -> Beat.MeetAgent
                glass.relay.bridge.onboarding.OnboardingStep.AddComputer -> Beat.AddComputer
                glass.relay.bridge.onboarding.OnboardingStep.Done -> Beat.Done
            },
            // Continue is on only when it is shown.
            go = if (continueShown) MeetViewState.Go.On
                 else MeetViewState.Go.Hidden,
            // `later=shown` only when Continue is NOT on.
            later = if (laterShown && !continueShown) MeetViewState.Later.Shown
                    else MeetViewState.Later.Hidden,
        )
    }
}

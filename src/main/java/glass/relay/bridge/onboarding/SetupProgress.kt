/*
 * Keeps the beat list shown on each landed step; once a code-first order is chosen it sticks,
 * because codeFirst is never reset.
 */
package glass.relay.bridge.onboarding

class SetupProgress {
    var beats: List<SetupBeat> = emptyList()
        private set
    private var codeFirst = false

    fun land(step: OnboardingStep, seen: Set<SetupBeat>, ahead: List<SetupBeat>) {
        val shown = step.setupBeat?.let { seen + it } ?: seen
        if (SetupPlan.codeFirst(ahead) || (step == OnboardingStep.Redeem || step == OnboardingStep.FindingOrder) && SetupBeat.Glasses !in shown)
            codeFirst = true
        beats = SetupPlan.beats(shown, ahead, codeFirst)
    }
}

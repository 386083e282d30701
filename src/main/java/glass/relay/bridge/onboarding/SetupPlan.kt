/*
 * Predicts which setup beats still lie ahead by walking the onboarding steps forward, then turns
 * seen and upcoming beats into the ordered list a progress bar shows. ahead() asks
 * OnboardingStep.of for the next step, marks that step done in a copy of the facts, and repeats.
 * beats() orders seen and upcoming beats, and codeFirst() decides whether Code goes before
 * Glasses. ordinal, fills and landed all read positions from the list beats() returns, so a step's
 * number depends on that order.
 */
package glass.relay.bridge.onboarding

import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.meet.MeetJournal

object SetupPlan {
    const val SEEN_KEY = "onboarding.beatsSeen"
    fun ahead(start: SetupFacts): List<SetupBeat> {
        val result = mutableListOf<SetupBeat>(); var facts = start; var firstStep = true
        // The walk is capped at twelve rounds, so facts that never lead to MeetAgent or Done still
        // end it.
        repeat(12) {
            val step = OnboardingStep.of(facts)
            facts = when (step) {
                OnboardingStep.Welcome -> facts.copy(welcomed = true)
                OnboardingStep.SignIn -> facts.copy(signedIn = true)
                OnboardingStep.ConnectGlasses -> facts.copy(glassesPaired = true)
                // Clearing the missing flag and the lookup lets the next step move past both code
                // screens.
                OnboardingStep.FindingOrder, OnboardingStep.Redeem -> facts.copy(redeemed = true, orderMissing = false, lookingUpOrder = false)
                is OnboardingStep.AwaitingBox -> facts.copy(hasBox = true)
                OnboardingStep.AddComputer -> facts.copy(computerJoined = true)
                // Returning here skips the beat bookkeeping; neither step maps to a beat.
                OnboardingStep.MeetAgent, OnboardingStep.Done -> return result
            }
            // The code beat only counts when it is the very first step ahead
            step.setupBeat?.let {
                // The !in check keeps one entry per beat, since FindingOrder and Redeem both map
                // to Code.
                if (it !in result && (it != SetupBeat.Code || firstStep)) result.add(it)
            }
            firstStep = false
        }
        return result
    }
    /**
     * The result keeps SetupBeat declaration order and drops any beat that is neither seen nor
     * still ahead.
     */
    fun beats(seen: Set<SetupBeat>, ahead: List<SetupBeat>, codeFirst: Boolean = false): List<SetupBeat> {
        val order = SetupBeat.entries.toMutableList()
        // Swap the code and glasses beats when the code comes first
        if (codeFirst) {
            val code = order.indexOf(SetupBeat.Code)
            val glasses = order.indexOf(SetupBeat.Glasses)
            order[code] = SetupBeat.Glasses
            order[glasses] = SetupBeat.Code
        }
        return order.filter { it in seen || it in ahead }
    }
    /**
     * For example, [Code, Glasses] gives true, while [Glasses, Code] or a list without Code gives
     * false.
     */
    fun codeFirst(ahead: List<SetupBeat>): Boolean {
        val code = ahead.indexOf(SetupBeat.Code)
        val glasses = ahead.indexOf(SetupBeat.Glasses)
        return code >= 0 && glasses >= 0 && code < glasses
    }
    fun computerJoined(computers: List<JoinedComputer>, replaying: Boolean): Boolean =
        !replaying && computers.any { !it.isAppliance && it.reachable }
    fun seen(stored: Collection<String>?): Set<SetupBeat> =
        (stored ?: emptyList()).mapNotNull { SetupBeat.of(it) }.toSet()
    /**
     * Returns null when the step has no beat or it is already seen, so callers store only real
     * changes, in declaration order.
     */
    fun see(step: OnboardingStep, seen: Set<SetupBeat>): List<String>? {
        val beat = step.setupBeat ?: return null
        if (beat in seen) return null
        val shown = seen + beat
        return SetupBeat.entries.filter { it in shown }.map { it.raw }
    }
    fun ordinal(step: OnboardingStep, beats: List<SetupBeat>): Int? =
        step.setupBeat?.let { beats.indexOf(it) }?.takeIf { it >= 0 }?.plus(1)
    fun fills(step: OnboardingStep, beats: List<SetupBeat>, succeeded: Boolean): List<Double> =
        ordinal(step, beats)?.let { n -> beats.indices.map { segmentFill(it, n, succeeded) } } ?: emptyList()
    fun landed(step: OnboardingStep, beats: List<SetupBeat>, atMs: Long): AppAct? =
        ordinal(step, beats)?.let { n ->
            AppAct(AppAct.Kind.FLOW_STEP, atMs, mapOf(
                "flow" to AppAct.Value.Id("onboarding"),
                "step" to AppAct.Value.Id("beat." + MeetJournal.beatName(step) + ".counted"),
                "n" to AppAct.Value.Number(n.toDouble()),
                "of" to AppAct.Value.Number(beats.size.toDouble()),
                "skipped" to AppAct.Value.Number((SetupBeat.entries.size - beats.size).toDouble())))
        }
    /**
     * For ordinal 3, segments 0 and 1 are full, segment 2 is 0.5 (1.0 if succeeded), and later
     * segments are 0.0.
     */
    fun segmentFill(segment: Int, ordinal: Int, succeeded: Boolean = false): Double = when {
        segment + 1 < ordinal -> 1.0
        segment + 1 == ordinal -> if (succeeded) 1.0 else 0.5
        else -> 0.0
    }
}

val OnboardingStep.setupBeat: SetupBeat?
    get() = when (this) {
        OnboardingStep.SignIn -> SetupBeat.SignIn
        OnboardingStep.ConnectGlasses -> SetupBeat.Glasses
        OnboardingStep.FindingOrder, OnboardingStep.Redeem -> SetupBeat.Code
        is OnboardingStep.AwaitingBox -> if (home == OnboardingHome.Own) SetupBeat.Box else null
        OnboardingStep.AddComputer -> SetupBeat.Computer
        OnboardingStep.Welcome, OnboardingStep.MeetAgent, OnboardingStep.Done -> null
    }

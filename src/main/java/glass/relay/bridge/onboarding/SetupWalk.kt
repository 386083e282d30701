/*
 * Tracks a ranked onboarding walk. decide sorts an offered step into stay, show or
 * hold-for-continue without touching state, and land then records the arrival: it marks the
 * departed step left, or wipes all history when the rank drops. back and forward move along the
 * trail and a stack of stepped-out steps, and while that stack is non-empty decide keeps the walk
 * where it is. keepSkipped adds revisitable steps that were jumped over, so back can still reach
 * them. The extension properties at the end give each step the rank, celebration, replay, revisit
 * and key traits these rules consult.
 */
package glass.relay.bridge.onboarding

import glass.relay.bridge.onboarding.OnboardingStep.AddComputer
import glass.relay.bridge.onboarding.OnboardingStep.AwaitingBox
import glass.relay.bridge.onboarding.OnboardingStep.ConnectGlasses
import glass.relay.bridge.onboarding.OnboardingStep.Done
import glass.relay.bridge.onboarding.OnboardingStep.FindingOrder
import glass.relay.bridge.onboarding.OnboardingStep.MeetAgent
import glass.relay.bridge.onboarding.OnboardingStep.Redeem
import glass.relay.bridge.onboarding.OnboardingStep.SignIn
import glass.relay.bridge.onboarding.OnboardingStep.Welcome

/**
 * The setup walk's memory: the step on screen, the trail of steps passed to reach it, the steps
 * already left behind, and the steps stepped back out of.
 *
 * [decide] looks at an offered step and answers with a [Move]; it does not move the walk. The
 * caller applies the move and then records the arrival with [land].
 */
class SetupWalk {

    /** A step the walk has held, waiting for continue. */
    var awaiting: OnboardingStep? = null
        private set

    /** The step on screen now. */
    var shown: OnboardingStep? = null
        private set

    /** Walk keys of the steps already left going forward. */
    private val left = mutableSetOf<String>()

    /**
     * Holds each step at most once, because land removes an earlier copy before appending, so
     * lastIndexOf and the back loop find a single position.
     */
    private val _trail = mutableListOf<OnboardingStep>()

    /**
     * The forward half of a back-walk: the steps you stepped out of, in a stack, so walking
     * forward retraces where you came from.
     */
    private val ahead = mutableListOf<OnboardingStep>()

    /** The steps passed, in the order they were passed, ending at the one on screen. */
    val trail: List<OnboardingStep> get() = _trail.toList()

    /** Whether the walk is holding a step, waiting for continue. */
    val holdsForContinue: Boolean get() = awaiting != null

    /** Hold a step until continue. */
    fun hold(next: OnboardingStep) {
        awaiting = next
    }

    /**
     * Land on the held step. Returns null when nothing was held.
     */
    fun proceed(): OnboardingStep? {
        // proceed goes through land, so continuing after a hold records the arrival exactly as a
        // direct show would, including the reset when the held step ranks lower.
        val step = awaiting ?: return null
        land(step)
        return step
    }

    /** Whether the step on screen is one you came back to — true while there is a way forward again. */
    val revisiting: Boolean get() = ahead.isNotEmpty()

    /**
     * Where back would take you: the nearest revisitable step behind you, or null when there is
     * nowhere to step back to.
     */
    val previous: OnboardingStep?
        get() {
            val here = shown ?: return null
            // Only a revisitable step, or one reached by going back, may step back further.
            if (!here.revisitable && !revisiting) return null
            // Drops the step on screen, then takes the nearest revisitable one. With trail
            // [Welcome, SignIn, ConnectGlasses, FindingOrder, Redeem, AddComputer] and AddComputer
            // shown, this gives ConnectGlasses. With Redeem shown and no way forward, the guard
            // above returns null.
            return _trail.dropLast(1).lastOrNull { it.revisitable }
        }

    /**
     * Step back to [previous]. Returns the step to show, or null when there is nowhere to go back
     * to.
     */
    fun back(): OnboardingStep? {
        val target = previous ?: return null
        val here = shown ?: return null
        // Drops any held step so a later continue cannot jump past the step we went back to.
        awaiting = null
        // Step out of each step you're leaving; the one on screen and the revisitable ones go on
        // the forward stack.
        while (_trail.isNotEmpty() && _trail.last() != target) {
            val step = _trail.removeAt(_trail.lastIndex)
            if (step == here || step.revisitable) ahead += step
        }
        // The target is on screen again, so it no longer counts as left behind.
        left.remove(target.walkKey)
        shown = target
        return target
    }

    /**
     * Records a revisitable step that was skipped on the way to the one on screen, placing it in
     * the trail just before the step on screen and marking it left.
     */
    fun keepSkipped(beat: OnboardingStep) {
        val here = shown
        // Only a lower-ranked, revisitable step that is not yet in the trail is inserted, and
        // never during a back-walk, where the trail is being retraced.
        if (here != null && beat.revisitable && !revisiting && here != beat &&
            beat.rank < here.rank && beat !in _trail
        ) {
            // If the step on screen is somehow absent from the trail, the skipped step is appended
            // at the end instead.
            val at = _trail.lastIndexOf(here).takeIf { it >= 0 } ?: _trail.size
            _trail.add(at, beat)
            left.add(beat.walkKey)
        }
    }

    /**
     * Walk forward again along the steps stepped out of by [back]. Returns the step to show, or
     * null when there is nothing ahead.
     */
    fun forward(): OnboardingStep? {
        if (ahead.isEmpty()) return null
        val here = shown ?: return null
        // Pops the most recent entry, the nearest step left. After going back from AddComputer
        // past ConnectGlasses, ahead is [AddComputer, ConnectGlasses], so forward shows
        // ConnectGlasses first.
        val step = ahead.removeAt(ahead.lastIndex)
        // forward skips land, so moving ahead never triggers a rank reset; it only marks the
        // departed step left and extends the trail.
        left.add(here.walkKey)
        _trail.add(step)
        shown = step
        return step
    }

    /** How an offered step places itself against the walk. */
    sealed class Move {
        /** Stay on the step on screen. */
        data object Stay : Move()

        /**
         * Show [step]; [celebrate] says whether leaving the step on screen is celebrated.
         */
        data class Show(val step: OnboardingStep, val celebrate: Boolean) : Move()

        /** Hold on the step on screen and show [step] on continue. */
        data class AwaitContinue(val step: OnboardingStep) : Move()
    }

    /**
     * Decide where the walk goes when [next] is offered.
     *
     * [signedIn] is false when the user is signed out, which lets the walk fall back to sign-in or
     * welcome. [decided] is whether a forward decision was already made, which suppresses the
     * celebration and the replay hold. [replaying] makes a step that holds in replay wait for
     * continue. [orderFound] lets a found order move from redeem to connecting the glasses.
     */
    fun decide(
        next: OnboardingStep,
        signedIn: Boolean,
        decided: Boolean = false,
        replaying: Boolean = false,
        orderFound: Boolean = false,
    ): Move {
        // With nothing on screen yet, the first offered step is always shown, uncelebrated.
        val here = shown
            ?: return Move.Show(next, celebrate = false)
        if (next == here) return Move.Stay
        // Signed out: fall back to sign-in or welcome.
        if (!signedIn && (next == SignIn || next == Welcome) && here.rank > next.rank)
            return Move.Show(next, celebrate = false)
        // A step you went back to holds.
        if (revisiting) return Move.Stay
        // A found order moves on from redeem to the glasses, even though that is a lower rank.
        if (orderFound && next.hasLetTheOrderThrough(here))
            // Redeem is rank 4 and ConnectGlasses rank 2, so without this case the rank check
            // below would keep the walk on Redeem.
            return Move.Show(next, !decided && here.celebratesLeaving)
        // Already left this step going forward.
        if (next.walkKey in left) return Move.Stay
        // Backward and sideways moves are not taken here.
        if (next.rank <= here.rank) return Move.Stay
        // Only ConnectGlasses and AddComputer hold in replay, and only before a forward decision
        // exists; the offered step waits in the AwaitContinue result.
        if (replaying && !decided && here.holdsInReplay) return Move.AwaitContinue(next)
        // For example, SignIn with ConnectGlasses offered and decided false gives
        // Show(ConnectGlasses, true), since leaving SignIn is celebrated.
        return Move.Show(next, !decided && here.celebratesLeaving)
    }

    /**
     * Record that you arrived at [step].
     *
     * Going to a lower rank (other than a found order reaching the glasses) starts the walk over;
     * otherwise the step you're leaving is marked left.
     */
    fun land(step: OnboardingStep) {
        awaiting = null
        val from = shown
        if (from != null && from != step) {
            val rankJump = step.rank < from.rank
            // From Redeem to ConnectGlasses the rank drops but the exception applies, so Redeem is
            // just marked left. From AddComputer to SignIn, left, trail and ahead are all cleared,
            // leaving the trail as [SignIn].
            val rewindsBehind = rankJump && !step.hasLetTheOrderThrough(from)
            if (rewindsBehind) {
                left.clear()
                _trail.clear()
                ahead.clear()
            } else {
                left.add(from.walkKey)
            }
        }
        // Moves the step to the end if it was already in the trail, which keeps each step in the
        // trail once.
        if (_trail.lastOrNull() != step) {
            _trail.remove(step)
            _trail.add(step)
        }
        shown = step
    }

    /** Whether going from [prerequisite] to this step is a found order moving from redeem to the glasses. */
    private fun OnboardingStep.hasLetTheOrderThrough(prerequisite: OnboardingStep): Boolean =
        prerequisite == Redeem && this == ConnectGlasses
}

/** The walk's steps, lowest first. */
val OnboardingStep.rank: Int get() = when (this) {
    // Every AwaitingBox shares rank 5, so moving between two of them is sideways and decide stays.
    Welcome -> 0
    SignIn -> 1
    ConnectGlasses -> 2
    FindingOrder -> 3
    Redeem -> 4
    is AwaitingBox -> 5
    AddComputer -> 6
    MeetAgent -> 7
    Done -> 8
}

/** Whether leaving this step forward is celebrated. */
val OnboardingStep.celebratesLeaving: Boolean get() = when (this) {
    // Read by decide only when moving forward; Welcome, MeetAgent and Done leave without
    // celebration.
    SignIn, ConnectGlasses, FindingOrder, Redeem, is AwaitingBox, AddComputer -> true
    Welcome, MeetAgent, Done -> false
}

/** Whether this step waits for continue when the walk is replaying. */
val OnboardingStep.holdsInReplay: Boolean get() =
    this == ConnectGlasses || this == AddComputer

/** Whether back may land on this step. */
val OnboardingStep.revisitable: Boolean get() = when (this) {
    // previous and keepSkipped only use steps marked true here; back discards the others from the
    // trail.
    Welcome, SignIn, ConnectGlasses, AddComputer, MeetAgent -> true
    FindingOrder, Redeem, is AwaitingBox, Done -> false
}

/** A stable string key for the step. */
val OnboardingStep.walkKey: String get() = when (this) {
    Welcome -> "welcome"
    SignIn -> "signIn"
    ConnectGlasses -> "connectGlasses"
    Redeem -> "redeem"
    FindingOrder -> "findingOrder"
    is AwaitingBox -> "awaitingBox." + home.raw
    MeetAgent -> "meetAgent"
    AddComputer -> "addComputer"
    Done -> "done"
}

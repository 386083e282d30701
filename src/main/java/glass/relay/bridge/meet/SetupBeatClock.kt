package glass.relay.bridge.meet

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.onboarding.OnboardingStep

/** Times how long each setup beat stays on screen. Pure time in, acts out: feed [show] the
 * onboarding step that is shown and carry the returned [AppAct] to the journal. */
class SetupBeatClock {
    var shown: OnboardingStep? = null
        private set
    private var sinceMs: Long = 0

    /** A beat appeared: closes the previous one, if any. Showing the same beat again is a
     * no-op. */
    fun show(step: OnboardingStep, atMs: Long): AppAct? {
        // Re-showing the same beat keeps sinceMs, so its time runs from its first appearance.
        if (step == shown) return null
        // Closed before shown changes, so the act names the previous beat and its duration.
        val trailing = leave(atMs)
        shown = step
        sinceMs = atMs
        return trailing
    }

    /** Closes the shown beat at [atMs]; null when no beat is shown. */
    fun leave(atMs: Long): AppAct? {
        val left = shown ?: return null
        // Cleared first, so a second leave returns null and never journals the beat twice.
        shown = null
        return MeetJournal.beatLeft(left, MeetJournal.seconds(sinceMs, atMs), atMs)
    }
}

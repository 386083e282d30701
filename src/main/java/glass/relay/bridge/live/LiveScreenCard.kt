package glass.relay.bridge.live

import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.work.WorkPeek

/**
 * One job's live card on the board, identified by its job id.
 */
data class LiveScreenCard(
    val job: String,
    val place: LiveScreenPlace,
    /** Whether the job is live, resting, or ended. */
    val phase: Phase,
    /** The row the card sits under, or null when none is known. */
    val anchor: String?,
    /** The time of the last update applied to this card. */
    internal val updatedAt: Long,
    /** Arrival rank on the board. */
    internal val order: Int,
) {
    /** Stable for the life of the job. */
    val id: String get() = job

    /**
     * Resting is neither live nor ended, so a resting card is never watched and is trimmed only
     * when no card has ended.
     */
    val isLive: Boolean get() = phase is Phase.Live
    val isEnded: Boolean get() = phase is Phase.Ended

    /** Named after the computer when the place has one. */
    val title: Title get() = place.computer?.let { Title.Computer(WorkPeek.machineName(it)) } ?: Title.YourAIsBrowser

    /** Whether the caption names the computer. */
    val captionNamesComputer: Boolean get() = place.computer != null

    /**
     * The card's status: where a live page is shown, working while resting,
     * or the outcome once ended (unknown when the ending state isn't final).
     */
    val status: Status
        get() =
            if (phase is Phase.Live) when (place.source) {
                LiveScreenPlace.Source.Browser -> Status.LiveOnTheWeb
                LiveScreenPlace.Source.Screen -> Status.LiveOnItsScreen
            } else if (phase == Phase.Resting) {
                Status.Working
            } else when ((phase as Phase.Ended).state) {
                ActivityUpdate.State.Done -> Status.Ended(DoneOutcome.Done)
                ActivityUpdate.State.Failed -> Status.Ended(DoneOutcome.Failed)
                ActivityUpdate.State.Cancelled -> Status.Ended(DoneOutcome.Stopped)
                // Waiting and Working are not final states, and null comes from a card ended by
                // leaving a full snapshot; all of them read as Unknown.
                ActivityUpdate.State.Waiting, ActivityUpdate.State.Working, null -> Status.Ended(DoneOutcome.Unknown)
            }

    sealed class Title {
        data class Computer(val name: String) : Title()
        data object YourAIsBrowser : Title()
    }

    sealed class Status {
        data object LiveOnItsScreen : Status()
        data object LiveOnTheWeb : Status()
        data object Working : Status()
        data class Ended(val outcome: DoneOutcome) : Status()
    }

    /**
     * A card is [Live] while its job has a screen, [Resting] while the job
     * goes on without one, and [Ended] once the job has ended; an ended
     * state of null means the ending state is unknown.
     */
    sealed class Phase {
        data object Live : Phase()

        data object Resting : Phase()

        /**
         * The board sets a null state when a full snapshot stops naming the job.
         */
        data class Ended(val state: ActivityUpdate.State?) : Phase()
    }
}

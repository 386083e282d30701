package glass.relay.bridge.goals

import glass.relay.bridge.link.RelaydLink

/** What a gated list can show for the current state and link. */
sealed class LoopList<out T> {
    data object NeedsUpdate : LoopList<Nothing>()
    data object Waiting : LoopList<Nothing>()
    data object Empty : LoopList<Nothing>()

    /** A phase other than ready or waiting, named as it is. */
    data class Unknown(val phase: LoopPhase) : LoopList<Nothing>()

    data class Shown<out T>(val content: T) : LoopList<T>()

    companion object {
        /** The phase check every gated list shares before it reads the state; null when ready. */
        internal fun <T> unknown(state: LoopState?, link: RelaydLink.State): LoopList<T>? =
            when (val phase = LoopPhase.of(state, link)) {
                // Ready yields null so the caller's elvis goes on to read the state; every other
                // phase ends the check here.
                LoopPhase.Ready -> null
                LoopPhase.Waiting -> Waiting
                else -> Unknown(phase)
            }

        fun coaching(
            state: LoopState?,
            link: RelaydLink.State
        ): LoopList<List<LoopCoachingNote>> =
            unknown(state, link) ?: when {
                // A null state or a state without coaching asks for an update rather than showing
                // an empty list.
                state?.coaching == null -> NeedsUpdate
                else -> {
                    val notes = state.coachingNotes
                    // Unread coaching keeps the list shown even with no notes, so the unread mark
                    // is not hidden behind Empty.
                    if (notes.isEmpty() && !state.hasUnreadCoaching) Empty else Shown(notes)
                }
            }

        fun deletions(state: LoopState?, link: RelaydLink.State): LoopList<LoopDeletions> =
            unknown(state, link) ?: when {
                // A state with no deletions field asks for an update; one with deletions but
                // nothing worth showing is Empty.
                state?.deletions == null -> NeedsUpdate
                else -> state.shownDeletions?.let { Shown(it) } ?: Empty
            }
    }
}

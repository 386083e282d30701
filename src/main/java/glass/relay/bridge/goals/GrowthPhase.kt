package glass.relay.bridge.goals

import glass.relay.bridge.link.RelaydLink

/**
 * The one foreground state of the Goals surface.
 */
enum class GrowthPhase {
    /** No state yet while the link is open or connecting. */
    Waiting,

    /** No state and the link is neither open nor connecting. */
    Offline,
    /** The state reports Goals as unavailable. */
    Unavailable,

    /** Supported but empty, and the first listen has not finished. */
    Empty,

    /** The first listen finished and found no Goal: say one. */
    NothingFound,

    /** The state has content. */
    Ready,

    /**
     * The semicolon ends the entry list so members can follow.
     */
    ;

    /**
     * The quiet explanation shown while this phase has nothing to render, or null when
     * none applies.
     */
    val emptyLine: EmptyLine?
        get() = when (this) {
            Offline -> EmptyLine.NotConnected
            Unavailable -> EmptyLine.NotAvailable
            Empty -> EmptyLine.NoGoals
            NothingFound -> EmptyLine.SayAGoal
            // Waiting has nothing to explain yet and Ready has content. The when lists every phase
            // without else, so adding a phase forces a choice here.
            Waiting -> null
            Ready -> null
        }

    /** Whether this phase is a supported state with no goals. */
    val emptyIsGoal: Boolean
        get() = this == Empty || this == NothingFound

    /** Whether an explicit-add row is offered in this phase. */
    val offersAdding: Boolean
        get() = this == Empty || this == Ready || this == NothingFound

    /** Whether looking again is offered in this phase. */
    val offersLookAgain: Boolean
        get() = this == NothingFound

    /**
     * One line saying why a screen has nothing to show. [english] is the text.
     */
    enum class EmptyLine(val english: String) {
        /** Nothing has arrived and no route is open. */
        NotConnected("Not connected to your AI"),

        /** The route works but this daemon does not expose the surface. */
        NotAvailable("Not available on your AI"),

        /** The surface is ready and simply has no entries yet. */
        NoGoals("No goals yet"),

        /** Nothing came back from looking, so the way in is to say one. */
        SayAGoal("Say a goal to start"),
    }

    companion object {
        /**
         * Precedence: no state (waiting/offline) > unsupported > empty > ready. A present
         * state decides the phase regardless of the link.
         */
        fun of(state: GrowthState?, link: RelaydLink.State): GrowthPhase {
            // The link matters only without state. Open or Connecting counts as waiting, and any
            // other link state as offline.
            if (state == null) {
                return when (link) {
                    RelaydLink.State.Open, RelaydLink.State.Connecting -> Waiting
                    else -> Offline
                }
            }
            // Checked before emptiness, so an unsupported daemon never shows an empty-goals line.
            if (!state.available) return Unavailable
            // Only a Done bootstrap gives NothingFound. Any other bootstrap leaves an empty state
            // as Empty.
            if (state.isEmpty) {
                // A finished first listen that found nothing asks the user for a goal.
                return if (state.bootstrap == GrowthBootstrap.Done) NothingFound else Empty
            }
            // Available with content is Ready whatever the bootstrap or link state.
            return Ready
        }
    }
}

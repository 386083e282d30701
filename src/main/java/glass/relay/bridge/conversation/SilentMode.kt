package glass.relay.bridge.conversation

/**
 * Quiet mode as a single rule: each thing that wants to come out asks [allows] first.
 */
data class SilentMode(val on: Boolean = false) {

    /** Something that wants to come out, asking at the exit rather than deeper in. */
    enum class Act {
        /** Hearing the wake word. */
        WakeWord,

        /** Taking a turn because it was asked for. */
        GlassesTurn,

        /** Carrying on the phone's own thread. */
        PhoneTurn,

        /** A frame, whoever asked for it. */
        Photo,

        /** Anything spoken aloud. */
        Answer,

        Sound,

        Directions,
    }

    /**
     * What may happen.
     *
     * The phone keeps its turns while quiet is on; everything else is refused.
     */
    fun allows(act: Act): Boolean {
        // With quiet off every act passes, so the table below only decides anything while quiet is
        // on.
        if (!on) return true
        return when (act) {
            Act.PhoneTurn -> true

            // Each act is named instead of using else, so a new Act will not compile until it is
            // placed on one side.
            Act.WakeWord,
            Act.GlassesTurn,
            Act.Photo,
            Act.Answer,
            Act.Sound,
            Act.Directions,
            -> false
        }
    }

    /**
     * The floor is raised to one, so current 1 with min 0 counts as quiet, while current 2 with
     * min 1 does not.
     */
    companion object {
        /** Whether [current] is at or below [min], never treating the floor as less than one. */
        fun pairIsQuiet(current: Int, min: Int): Boolean = current <= maxOf(min, 1)

        /** The line shown when quiet mode refuses [act]. */
        fun refusal(act: Act): String = when (act) {
            Act.Photo -> "quiet mode is on, so no photo"
            Act.Sound -> "quiet mode is on, so nothing out loud"
            Act.Directions -> "quiet mode is on, so no spoken directions"
            Act.Answer -> "quiet mode is on. The answer is on your phone"
            Act.WakeWord -> "quiet mode is on, so I'm not listening for my name"
            Act.GlassesTurn -> "quiet mode is on. Turn it off in Relay to talk"
            // allows never refuses PhoneTurn, so this line appears only when asked for directly.
            Act.PhoneTurn -> "quiet mode is on"
        }
    }

    /**
     * With quiet off nothing shows, whatever kept and aloud say.
     */
    object Unheard {

        /** Shown only while quiet, and only when a reply was kept or would have been spoken aloud. */
        fun shows(quiet: Boolean, kept: Boolean, aloud: Boolean): Boolean =
            quiet && (kept || aloud)
    }
}

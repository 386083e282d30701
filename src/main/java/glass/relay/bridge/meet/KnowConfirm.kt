package glass.relay.bridge.meet

/**
 * The pure decisions around confirming a portrait card: what to show for
 * it, how a typed fix is cleaned, and which line acknowledges an answer.
 */
object KnowConfirm {
    /**
     * The most characters kept from a typed fix, counted after trimming.
     */
    const val FIX_MOST = 600
    const val QUESTION_KEY = "meet_know_question"
    const val YES_KEY = "meet_know_yes"
    const val FIX_PROMPT_KEY = "meet_know_fix_prompt"
    const val FIX_KEY = "meet_know_fix"

    sealed class Shown {
        /** Nothing to show yet. */
        data object None : Shown()

        /** The question is out. */
        data object Ask : Shown()

        /** The fix screen is open. */
        data object Fixing : Shown()

        /** The card was answered. */
        data class Answered(val answer: MeetPortrait.Answer) : Shown()
    }

    /**
     * What to show for this card: its answer (stored, else just tapped), the
     * fix screen, the question once every line is revealed, or nothing.
     */
    fun shown(
        portrait: MeetPortrait,
        revealed: Int,
        tapped: MeetPortrait.Answer?,
        fixing: Boolean,
    ): Shown {
        // A stored answer wins over a fresh tap.
        portrait.answer?.let { return Shown.Answered(it) }
        tapped?.let { return Shown.Answered(it) }
        if (fixing) return Shown.Fixing
        // A card with no lines asks at once, since revealed 0 is already enough.
        return if (revealed >= portrait.lines.size) Shown.Ask else Shown.None
    }

    /**
     * One typed fix, trimmed and cut to [FIX_MOST] characters. Empty after
     * trimming: null.
     */
    fun fix(typed: String): String? = typed.trim().takeIf { it.isNotEmpty() }?.take(FIX_MOST)

    /**
     * The line key acknowledging an answer.
     */
    fun answeredLineKey(answer: MeetPortrait.Answer): String =
        when (answer) {
            MeetPortrait.Answer.YES -> "meet_know_answered_yes"
            MeetPortrait.Answer.FIXED -> "meet_know_answered_fixed"
            MeetPortrait.Answer.NO -> "meet_know_answered_no"
        }
}

package glass.relay.bridge.goals

/**
 * The practice surface: the due bucket drilled one card at a time. A pure
 * state machine — the initial phase is `Done` exactly when the deck is empty.
 *
 * A grade is only accepted while the answer shows, so a second grade for the
 * same card is refused while the first is in flight. Reveal and advance stay
 * local.
 */
data class GrowthPractice(
    val cards: List<GrowthCard>,
    val index: Int = 0,
    val phase: Phase = if (cards.isEmpty()) Phase.Done else Phase.Prompt,
    /** A refused grade on the current card; the answer stays open. */
    val fault: String? = null,
    /** How many of this session's cards were graded. */
    val graded: Int = 0,
) {
    sealed class Phase {
        data object Prompt : Phase()
        data object Answer : Phase()
        data class Grading(val verdict: GrowthVerdict) : Phase()
        data object Done : Phase()
    }

    val isEmpty: Boolean get() = cards.isEmpty()

    val card: GrowthCard?
        get() = if (phase !is Phase.Done) cards.getOrNull(index) else null

    /** Grade controls show off the prompt, and while a grade is in flight. */
    val showsAnswer: Boolean get() = phase is Phase.Answer || phase is Phase.Grading

    /** (1-based position, total) while a card shows. */
    val position: Pair<Int, Int>? get() = card?.let { index + 1 to cards.size }

    /** Show the reviewed facts — a local toggle, never a command. */
    fun reveal(): GrowthPractice =
        if (phase is Phase.Prompt) copy(phase = Phase.Answer, fault = null) else this

    /**
     * The command a grade emits: built ahead of the phase flip, so a card
     * without a command is not graded at all.
     */
    fun grade(verdict: GrowthVerdict): Pair<GrowthPractice, GrowthCommand>? {
        // Only a shown answer can be graded, so a second grade while one is in flight returns null
        // and emits nothing.
        if (phase !is Phase.Answer) return null
        val id = card?.id ?: return null
        // With no command the state is left untouched, so the card stays on its answer and is not
        // counted.
        val command = GrowthWire.practiceGrade(id, verdict) ?: return null
        return copy(phase = Phase.Grading(verdict), fault = null) to command
    }

    /** The latest landed grade for the card in flight. */
    fun landed(result: GrowthResult): GrowthPractice {
        // A result arriving outside Grading is ignored, so a stale or repeated result cannot
        // advance twice.
        if (phase !is Phase.Grading) return this
        // A refusal keeps the index and reopens the answer, so the same card can be graded again.
        result.sentence?.let { return copy(phase = Phase.Answer, fault = it) }
        val advanced = index + 1
        // After the last card the index equals the deck size, so `card` and `position` become
        // null.
        return copy(
            index = advanced,
            phase = if (advanced < cards.size) Phase.Prompt else Phase.Done,
            graded = graded + 1,
        )
    }
}

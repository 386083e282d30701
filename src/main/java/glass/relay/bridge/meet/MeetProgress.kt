package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said

/**
 * The progress chapter's choice: up to six candidates are listed, a person picks some of them, and
 * only the picked ids are sent with the accept action.
 */
object MeetProgress {
    /** Up to six candidates are listed. */
    const val LISTED = 6

    const val ACCEPT_KEY = "meet_progress_accept"

    /** Deduplicated by id and capped, in list order. */
    fun candidates(focus: List<MeetFocus>): List<MeetFocus> =
        focus.distinctBy { it.id }.take(LISTED)

    /** Adds the id when it is not picked yet, removes it otherwise. */
    fun toggle(picked: Set<String>, id: String): Set<String> =
        if (id in picked) picked - id else picked + id

    /** The picked candidates, in list order. */
    fun picks(focus: List<MeetFocus>, picked: Set<String>): List<MeetFocus> =
        candidates(focus).filter { it.id in picked }

    /** Null when nothing is picked, never an accept with an empty list. */
    fun accept(focus: List<MeetFocus>, picked: Set<String>): MeetAction? =
        picks(focus, picked).map { it.id }.takeIf { it.isNotEmpty() }?.let(MeetAction::AcceptFocus)

    /** `boxEnded` wins when set; otherwise DONE when accepted, SKIPPED when not. */
    fun outcome(accepted: Boolean, boxEnded: MeetOutcome?): MeetOutcome =
        boxEnded ?: if (accepted) MeetOutcome.DONE else MeetOutcome.SKIPPED

    /**
     * The chapter's card must be a Progress card with at least one candidate. A card of any other
     * type allows no decline.
     */
    fun declinable(board: MeetBoard, accepted: Boolean): Boolean =
        !accepted &&
            board.dones[MeetChapter.PROGRESS] == null &&
            candidates((board.cards[MeetChapter.PROGRESS] as? MeetCard.Progress)?.focus.orEmpty()).isNotEmpty()

    /** What is shown:
     *  - accepted: exactly the picked ones;
     *  - the box already ended: nothing;
     *  - otherwise: every candidate. */
    fun shown(
        focus: List<MeetFocus>,
        picked: Set<String>,
        accepted: Boolean,
        boxEnded: MeetOutcome?,
    ): List<MeetFocus> =
        when {
            // Checked before boxEnded, so an accepted choice keeps showing its picks after the box
            // ends. Picked ids outside the first six candidates are never shown.
            accepted -> picks(focus, picked)
            boxEnded != null -> emptyList()
            else -> candidates(focus)
        }

    /** Whether the progress chapter has neither a card nor a done entry yet. */
    fun waiting(board: MeetBoard): Boolean =
        board.cards[MeetChapter.PROGRESS] == null &&
            board.dones[MeetChapter.PROGRESS] == null

    /** The line said while waiting, as [MeetWait] builds it. */
    fun lookingLine(name: String): Said = MeetWait.lookingLine(name)
}

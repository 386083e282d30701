package glass.relay.bridge.meet

/**
 * Whether a person card is a question still waiting on an answer, and
 * whether that keeps the chapter from continuing.
 */
object MeetKnowAsk {
    /** Longest an asking card holds the chapter open. */
    const val HOLD_MS = 150_000L

    /**
     * 120 000 ms is two minutes, thirty seconds shorter than HOLD_MS.
     */
    const val BOX_WAIT_MS = 120_000L

    /**
     * Is this card asking a question?
     *
     * A know card with no portrait and no points whose trimmed summary ends
     * in a question mark (ASCII or full-width).
     */
    fun asking(card: MeetCard?): Boolean =
        card is MeetCard.Know && card.portrait == null && card.points.isEmpty() &&
            card.summary.trim().let { it.endsWith('?') || it.endsWith('\uFF1F') }

    /**
     * Does the card hold the chapter from continuing?
     *
     * Only while it is asking, the box has not ended, and the hold has not
     * run out.
     */
    fun holdsContinue(card: MeetCard?, boxEnded: MeetOutcome?, openMs: Long): Boolean =
        asking(card) && boxEnded == null && openMs < HOLD_MS
}

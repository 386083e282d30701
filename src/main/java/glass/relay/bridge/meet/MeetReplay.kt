package glass.relay.bridge.meet

/**
 * A chapter already told at [atMs]. A second telling of the same chapter
 * inside [WINDOW_MS] is swallowed rather than spoken again.
 */
data class MeetReplay(
    val chapter: MeetChapter,
    val atMs: Long,
) {
    /** True when [done] is this chapter and [nowMs] falls inside the window that opens at [atMs]. */
    fun swallows(done: MeetChapter, nowMs: Long): Boolean =
        done == chapter && nowMs >= atMs && nowMs - atMs < WINDOW_MS

    /**
     * True when this arrival is a [MeetBoard.Inbound.Done] for the same
     * chapter inside the window. It compares chapters and never words.
     */
    fun keepsOff(inbound: MeetBoard.Inbound, nowMs: Long): Boolean =
        inbound is MeetBoard.Inbound.Done && swallows(inbound.done.chapter, nowMs)

    companion object {
        /** Key of the back label's line. */
        const val BACK_LABEL_KEY = "meet_back"

        // Five seconds: a done at atMs is swallowed through atMs + 4999 and spoken again from atMs
        // + 5000; a clock reading earlier than atMs never swallows.
        const val WINDOW_MS = 5000L
    }
}

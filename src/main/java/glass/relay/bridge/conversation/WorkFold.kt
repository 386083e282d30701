package glass.relay.bridge.conversation

/**
 * One fold over the conversation: the steps, the turn's lines, and whether
 * the work is still going on.
 */
data class WorkFold(
    val steps: List<WorkStep>,
    val lines: List<ConversationLine>,
    val live: Boolean,
) {
    /**
     * With no lines the id is "work.", so such folds all share one id.
     */
    val id: String get() = "work." + (lines.firstOrNull()?.id ?: "")

    /** The live card shows the newest step; the finished card, its headline. */
    val lead: WorkStep get() = (if (live) steps.lastOrNull() else steps.firstOrNull()) ?: WorkStep("")

    /**
     * The steps behind the lead. A finished card speaks one line; the sheet
     * holds the rest. The live one shows none.
     */
    val more: Int get() {
        if (live) return 0
        // A finished fold of 3 steps hides 2. maxOf keeps an empty fold at 0 rather than -1.
        return maxOf(0, steps.size - 1)
    }

    /** True when no steps hide behind the lead and the lead has a target to show. */
    val showsTarget: Boolean get() = more == 0 && lead.shownTarget != null

    /** Whether the fold holds more than one step to open onto. */
    val opens: Boolean get() = steps.size > 1
}

package glass.relay.bridge.onboarding

/**
 * The glasses arriving later: the offer to connect them, and when it may be shown.
 */
object GlassesArrive {
    const val PAIR_KEY = "glasses.name"

    const val TITLE_KEY = "glasses_arrive_title"
    const val LINE_KEY = "glasses_arrive_line"
    const val CONNECT_KEY = "glasses_arrive_connect"
    const val LATER_KEY = "glasses_arrive_later"
    const val ADD_ROW_KEY = "settings_add_glasses"

    /** Where the time the offer stays hidden until is kept. */
    const val HIDDEN_UNTIL_KEY = "meet.connectGlassesUntil"

    /** How long "later" hides the offer: three days. */
    const val HIDE_MS = 259_200_000L

    const val READY_WAIT_MS = 60_000L

    fun offers(
        hasBox: Boolean,
        met: Boolean,
        glassesPaired: Boolean,
        boughtGlasses: Boolean?,
        review: Boolean,
        nowMs: Long,
        hiddenUntilMs: Long,
    ): Boolean = hasBox &&
        met &&
        !glassesPaired &&
        !review &&
        // only a known "no" rules the offer out; unknown still offers
        boughtGlasses != false &&
        // a hide counts only while it ends in the future and no further than HIDE_MS away
        !(hiddenUntilMs > nowMs && hiddenUntilMs - nowMs <= HIDE_MS)

    /**
     * This is exactly the largest distance offers accepts, so a fresh "later" always hides the
     * offer. A stored time further ahead than HIDE_MS is ignored and the offer shows again.
     */
    fun hiddenUntil(nowMs: Long): Long = nowMs + HIDE_MS

    /**
     * The chapter starts only once, after the conversation has begun and been closed, and only
     * when nothing else is on screen.
     */
    fun startsChapter(
        met: Boolean,
        conversationStarted: Boolean,
        conversationOpen: Boolean,
        glassesChapterRan: Boolean,
        answered: Boolean,
        somethingOnScreen: Boolean,
    ): Boolean = met &&
        conversationStarted &&
        !conversationOpen &&
        !glassesChapterRan &&
        !answered &&
        !somethingOnScreen
}

package glass.relay.bridge.onboarding

/**
 * The offer to take the glasses chapter later.
 */
object GlassesLater {
    /**
     * This offer needs paired glasses, while GlassesArrive.offers needs none paired, so the two
     * never show together.
     */
    const val KEY = "meet.glassesLater"

    const val LINE_KEY = "setup_glasses_later_line"

    /**
     * Whether the offer is shown: glasses are paired, it has not been answered, the
     * conversation has started but is not open, the glasses chapter has not run, and
     * the finish card is not up.
     */
    fun offers(
        glassesPaired: Boolean,
        answered: Boolean,
        conversationStarted: Boolean,
        conversationOpen: Boolean,
        glassesChapterRan: Boolean,
        finishCardShown: Boolean,
    ): Boolean =
        glassesPaired &&
            !answered &&
            conversationStarted &&
            !conversationOpen &&
            !glassesChapterRan &&
            !finishCardShown
}

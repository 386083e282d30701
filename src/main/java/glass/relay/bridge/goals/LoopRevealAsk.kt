package glass.relay.bridge.goals

/**
 * What to do with a reveal: play it, wait, or drop it.
 */
sealed class LoopRevealAsk {
    /**
     * Only Play carries a reveal; Wait and Drop carry none.
     */
    data class Play(val reveal: LoopReveal) : LoopRevealAsk()
    data object Wait : LoopRevealAsk()
    data object Drop : LoopRevealAsk()
}

package glass.relay.bridge.goals

/**
 * One named part of a reading and the figure shown for it.
 */
data class LoopTodayPart(val name: LoopScoreName, val figure: String)

package glass.relay.bridge.goals

/** Which day a check-in is for, whether that day is today, and the priority
 * shown with it, if any. */
data class LoopCheckInAsk(val date: String, val isToday: Boolean, val priority: String?)

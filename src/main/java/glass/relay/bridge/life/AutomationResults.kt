package glass.relay.bridge.life

/**
 * An automation's result totals (see [AutomationRow]).
 */
data class AutomationResults(
  val sent: Int = 0,
  val replied: Int = 0,
  val optedOut: Int = 0,
  val failed: Int = 0,
  val skipped: Int = 0,
  val waiting: Int = 0,
) {
  /** The parts to show, in order: Sent always; the others only when nonzero. */
  val parts: List<Pair<Part, Int>>
    get() = listOf(Part.Sent to sent) + listOf(
      Part.Replied to replied,
      Part.OptedOut to optedOut,
      Part.Failed to failed,
      Part.Skipped to skipped,
      Part.Waiting to waiting,
    ).filter { it.second > 0 }

  /**
   * A negative count is dropped like zero; for example sent=0 and failed=2 gives Sent to 0, then
   * Failed to 2.
   */
  enum class Part { Sent, Replied, OptedOut, Failed, Skipped, Waiting }
}

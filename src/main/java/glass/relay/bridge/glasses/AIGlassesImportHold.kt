package glass.relay.bridge.glasses

/**
 * The microphone hold the glasses import takes while its work runs, kept
 * pure so the balance can be tested without Android or a pair.
 *
 * Every [begin] counts one running job and moves the ticket on. [end] hands
 * out the current ticket once nothing runs any more while the hold is still
 * taken, and [giveBack] with that ticket releases the hold only if nothing
 * began or gave the hold back in the meantime.
 */
class AIGlassesImportHold {
  /** True while the import holds the microphone. */
  var holds = false
    private set
  private var running = 0

  /** One job starts. Returns true when this call took the hold. */
  fun begin(): Boolean {
    // Only a begin made while the hold is free reports taking it. A begin made while the hold is
    // already taken returns false.
    val floats = !holds
    holds = true
    running++
    generation++
    return floats
  }

  /**
   * One job ended. Returns the ticket for [giveBack] when no job runs any
   * more and the hold is still taken, otherwise null.
   */
  fun end(): Int? {
    // Clamped so an end with no matching begin never drives the count below zero.
    running = maxOf(0, running - 1)
    return if (running == 0 && holds) generation else null
  }

  private var generation = 0

  /** Drops the hold at once, whatever still runs, and voids any outstanding ticket. */
  fun giveBackNow(): Boolean {
    if (!holds) return false
    holds = false
    running = 0
    // Bumping the generation voids every ticket handed out earlier, so a late giveBack fails.
    generation++
    return true
  }

  /** Drops the hold if nothing runs and [ticket] is still the current one. */
  fun giveBack(ticket: Int): Boolean {
    if (!holds || running != 0 || ticket != generation) return false
    holds = false
    return true
  }
}

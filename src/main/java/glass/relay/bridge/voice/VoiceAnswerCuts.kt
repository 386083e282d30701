package glass.relay.bridge.voice

/**
 * The answers that must not be spoken because they were stopped.
 *
 * Stops are matched against the answer text, and the last [REMEMBERED]
 * stopped answers are kept.
 */
class VoiceAnswerCuts {

  private val cut = ArrayDeque<String>()
  var current: String = ""
    private set
  fun admits(slice: VoiceReplySlice): Boolean {
    // A slice with no answer is always admitted, and it clears current.
    if (slice.answer.isNotEmpty() && slice.answer in cut) return false
    current = slice.answer
    return true
  }

  /**
   * Records the stopped answer, or the current one when the order names none.
   *
   * The outcome's flush flag is set when the order names no answer, nothing is
   * current, or the named answer is the current one.
   */
  fun stop(order: VoiceStop): VoiceStopOutcome {
    val answer = order.answer.ifEmpty { current }
    val quiet = order.answer.isEmpty() || current.isEmpty() || answer == current
    if (answer.isNotEmpty() && answer !in cut) {
      cut.addLast(answer)
      // The oldest stop goes first, so the seventeenth distinct stop pushes out the first.
      while (cut.size > REMEMBERED) cut.removeFirst()
    }
    return VoiceStopOutcome(flush = quiet, answer = answer)
  }

  fun wasCut(answer: String): Boolean = answer.isNotEmpty() && answer in cut

  companion object {
    /** How many stopped answers to remember. */
    const val REMEMBERED: Int = 16
  }
}

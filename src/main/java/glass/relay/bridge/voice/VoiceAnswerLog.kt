package glass.relay.bridge.voice

/**
 * Which answer this phone last saw, so a replay of it is not spoken again.
 *
 * It is one slot and not a history.
 */
class VoiceAnswerLog {

  var lastSeen: String = ""
    private set

  /** Whether to play this slice. A [VoiceReplySlice.isReplay] of the last answer does not. */
  fun shouldPlay(slice: VoiceReplySlice): Boolean {
    // A slice with no answer is always played and never counts as a repeat.
    if (slice.answer.isEmpty()) return true
    // Only a replay of the same answer is skipped; a non-replay repeat still plays.
    if (slice.isReplay && slice.answer == lastSeen) return false
    // A replay of an older answer plays and becomes the new lastSeen.
    lastSeen = slice.answer
    return true
  }
}

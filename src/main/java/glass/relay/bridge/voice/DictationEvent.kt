package glass.relay.bridge.voice

/**
 * What the on-device recognizer reports.
 */
sealed class DictationEvent {
  /** Words so far. */
  data class Partial(val text: String) : DictationEvent()

  /** Words accepted. */
  data class Heard(val text: String, val confidence: Float = 0f) : DictationEvent()

  /** The recognizer stopped listening, with its error code. */
  data class Stopped(val error: Int) : DictationEvent()
}

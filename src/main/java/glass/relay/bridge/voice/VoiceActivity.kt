package glass.relay.bridge.voice

/**
 * Whether a chunk of microphone audio is speech.
 */
interface VoiceActivity {
  /**
   * True when this chunk holds speech; reset clears what earlier chunks left.
   */
  fun hears(samples: FloatArray): Boolean

  /** Forget what the last listen heard. */
  fun reset()
}

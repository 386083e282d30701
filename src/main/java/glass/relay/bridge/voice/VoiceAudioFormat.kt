package glass.relay.bridge.voice

/**
 * The audio formats and rates the voice bridge uses.
 */
object VoiceAudioFormat {
  const val PCM16: String = "pcm16"

  /**
   * Reply audio and glasses audio use different sample rates, so neither rate can stand in for the
   * other.
   */
  const val REPLY_RATE: Int = 24000
  const val GLASSES_RATE: Int = 16000
}

package glass.relay.bridge.glasses

/**
 * The AI-pair microphone arrangement, as data.
 */
object AIGlassesMic {
  /**
   * How long the relay waits after asking the lens to close a tap-started mic.
   * This is a settle budget, not a handshake.
   */
  const val CLOSE_SETTLE_MS = 300

  /** On-lens stop → SCO release. */
  const val STOP_WAIT_MS = 2000

  /** openMic → accepted. */
  const val ACCEPT_WAIT_MS = 3000

  /** How long after an import completes its mic hold is given back. */
  const val GIVE_BACK_AFTER_IMPORT_MS = 5000

  /** A tap-started mic that nothing stopped: close it rather than record into the void. */
  const val SILENT_STREAM_MS = 3000

  /** The pauses before each retry after the mic was refused. */
  val PAUSES_AFTER_REFUSAL_MS = listOf(1_000, 2_000)

  /** The pause after the [refusals]-th refusal, or null when no further retry follows. */
  fun pauseAfterRefusal(refusals: Int): Int? = PAUSES_AFTER_REFUSAL_MS.getOrNull(refusals - 1)

  /** Whether an import releases the mic for the given [uplink]. */
  fun importReleases(uplink: AIGlassesUplink): Boolean = when (uplink) {
    // Every uplink releases the mic. With no else branch, a new AIGlassesUplink value will not
    // compile until it is decided here.
    AIGlassesUplink.Call, AIGlassesUplink.Stream -> true
  }
}

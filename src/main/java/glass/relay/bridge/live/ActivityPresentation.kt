package glass.relay.bridge.live

/**
 * Delivery surfaces derived from one live-activity card.
 */
data class ActivityPresentation(
  val lockScreen: Boolean,
  val island: Boolean,
) {
  companion object {
    // The island surface is left out while recording.
    fun whileRecording(recording: Boolean) = ActivityPresentation(
      lockScreen = true,
      island = !recording,
    )
  }
}

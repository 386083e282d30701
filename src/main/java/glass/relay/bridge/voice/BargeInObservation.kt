package glass.relay.bridge.voice

/** One analyzed microphone frame fed to [BargeInDetector]. */
data class BargeInObservation(
	val atMs: Long,
	val durationMs: Int,
	val speech: Boolean,
	val residual: Float,
	/** Known echo floor, otherwise null. */
	val echoFloor: Float? = null,
)

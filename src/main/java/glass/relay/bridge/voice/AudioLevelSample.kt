package glass.relay.bridge.voice

/** Immutable snapshot for UI sampling with staleness-aware consumers. */
data class AudioLevelSample(
	/** Current smoothed meter level in `[0, 1]`. */
	val level: Float,
	/** Timestamp of the window that produced [level]. */
	val atMs: Long,
) {
	companion object {
		/**
		 * With atMs 0, level() returns 0 and isLive() returns false.
		 */
		val NONE = AudioLevelSample(0f, 0L)
	}
}

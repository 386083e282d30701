package glass.relay.bridge.voice

import kotlin.math.pow

/**
 * The rules that allow speaking over playback without letting speakers answer
 * themselves.
 *
 * Double-talk requires the residual to exceed an echo floor by a margin. When
 * no floor is supplied, one is learned from playback residue (its
 * ninety-percentile) and a wider margin applies.
 */
data class BargeIn(
	val speechThreshold: Float = 0.6f,
	val speechWindows: Int = 5,
	val minResidual: Float = 0.019f,
	val marginDb: Float = 6f,
	val estimatedMarginDb: Float = 10f,
	val windowMs: Int = 200,
	val doubleTalkMs: Int = 80,
	val floorLearnMs: Int = 1000,
	val preRollMs: Int = 600,
) {
	val speechMs: Int get() = speechWindows * SILERO_WINDOW_MS

	/** The first window establishes speech, so only the trailing run qualifies. */
	val minSpeechSeconds: Float
		get() = (speechWindows - 1).coerceAtLeast(0) * SILERO_WINDOW_MS / 1000f

	fun isDoubleTalk(residual: Float, floor: Float?, floorIsEstimated: Boolean): Boolean {
		if (residual < minResidual) return false
		// With no floor yet, nothing counts as double-talk.
		if (floor == null) return false
		val margin = if (floorIsEstimated) estimatedMarginDb else marginDb
		// The dB margin becomes an amplitude ratio: 6 dB is about ×2.0 and 10 dB ×3.16, so a
		// learned floor of 0.01 needs a residual of at least 0.0316.
		return residual >= floor * 10f.pow(margin / 20)
	}

	companion object {
		val STANDARD = BargeIn()

		/** Silero's fixed analysis window. */
		const val SILERO_WINDOW_SAMPLES = 512
		/**
		 * 512 samples at 16 kHz is exactly 32 ms.
		 */
		const val SILERO_WINDOW_MS = SILERO_WINDOW_SAMPLES * 1000 / 16_000

		const val ENDPOINT_THRESHOLD = 0.019f
	}
}

package glass.relay.bridge.voice

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Smooths and calibrates live microphone level for UI meters.
 *
 * Raw RMS is mapped onto a fixed logarithmic window, then smoothed with
 * separate rise and fall rates so the meter neither flickers nor lags on onset.
 */
class AudioLevelMeter {
	/** Current exponentially-smoothed meter level in `[0, 1]`. */
	var smoothed: Float = 0f
		private set

	/** Time of the most recent PCM window. */
	var lastSampleMs: Long = 0L
		private set

	private var hasSample: Boolean = false
	private var hasPublished: Boolean = false
	private var lastPublishedMs: Long = 0L

	/**
	 * Record one PCM window and return a publish-ready snapshot when the UI
	 * should refresh.
	 *
	 * Returning `null` keeps the flow quiet between publishes without skipping
	 * internal smoothing.
	 */
	fun note(rms: Float, atMs: Long): AudioLevelSample? {
		val target = normalize(rms)
		// The first sample also jumps straight to the target.
		smoothed = if (!hasSample || atMs - lastSampleMs > STALE_MS) {
			target // re-onset after silence — don't sweep up from the old value
		} else {
			// Example: smoothed 0.2 and target 0.8 give 0.2 + 0.6 × 0.55 = 0.53.
			val alpha = if (target > smoothed) RISE_ALPHA else FALL_ALPHA
			smoothed + (target - smoothed) * alpha
		}
		lastSampleMs = atMs
		hasSample = true

		val shouldPublish = !hasPublished ||
			atMs - lastPublishedMs > STALE_MS ||
			atMs - lastPublishedMs >= PUBLISH_INTERVAL_MS
		if (!shouldPublish) return null
		lastPublishedMs = atMs
		hasPublished = true
		return AudioLevelSample(level = smoothed, atMs = atMs)
	}

	companion object {
		/** Floor of the visible dB range: below this the mic reads as silent. */
		const val FLOOR_DB = -55f

		/** Ceiling: at or above this the meter is full. Span is `41 dB`. */
		const val CEILING_DB = -14f

		/** Exponential smoothing coefficients (higher = more responsive). */
		const val RISE_ALPHA = 0.55f
		const val FALL_ALPHA = 0.15f

		/** Minimum gap between published samples. */
		const val PUBLISH_INTERVAL_MS = 50L

		/** Beyond this gap the next window is a new onset, not a continuation. */
		const val STALE_MS = 400L

		/** Fraction `[0, 1]` left of [FLOOR_DB] is silence; right of [CEILING_DB] is full. */
		fun normalize(rms: Float): Float {
			if (rms <= 0f) return 0f
			val db = (20f * log10(rms))
			if (db <= FLOOR_DB) return 0f
			if (db >= CEILING_DB) return 1f
			// 41 is CEILING_DB minus FLOOR_DB, so changing either bound means updating it here and
			// in rms(barFraction). Example: rms 0.01 is -40 dB, giving 15 / 41 ≈ 0.37.
			return (db - FLOOR_DB) / 41f
		}

		/** dB value -> linear amplitude. */
		fun linear(db: Float): Float = 10f.pow(db / 20)

		/**
		 * Fraction `[0, 1]` -> linear RMS on the same dB mapping as [normalize]
		 * (inverse).
		 */
		fun rms(barFraction: Float): Float {
			// This inverts normalize without clamping. For example, 0.5 maps to -34.5 dB, about
			// 0.0188 RMS; fractions outside [0, 1] extrapolate past the window.
			return linear(barFraction * 41f + FLOOR_DB)
		}

		/**
		 * Linear RMS of int16 PCM samples scaled to `[-1, 1]`.
		 * Empty input -> `0`.
		 */
		fun rms(samples: ShortArray): Float {
			if (samples.isEmpty()) return 0f
			var sum = 0.0
			for (sample in samples) {
				val scaled = sample / 32768.0
				sum += scaled * scaled
			}
			return sqrt(sum / samples.size).toFloat()
		}

		/** Linear RMS of little-endian int16 PCM in a byte buffer. */
		fun rmsPcm16(bytes: ByteArray): Float {
			// Odd-length buffers read as silence rather than dropping the trailing byte.
			if (bytes.size < 2 || bytes.size % 2 != 0) return 0f
			val count = bytes.size / 2
			var sum = 0.0
			for (i in 0 until count) {
				val lo = bytes[i * 2].toInt() and 0xFF
				val hi = bytes[i * 2 + 1].toInt()
				// The low byte is masked so its sign bit does not spread; toShort keeps only 16
				// bits, so bytes 0x00, 0x80 give -32768, scaled to -1.0.
				val sample = (hi shl 8) or lo
				val scaled = sample.toShort() / 32768.0
				sum += scaled * scaled
			}
			return sqrt(sum / count).toFloat()
		}

		/**
		 * Current meter level for UI consumption.
		 *
		 * If [sample] is older than [STALE_MS] relative to [atMs], return `0`
		 * instead of holding a stale bar.
		 */
		fun level(sample: AudioLevelSample, atMs: Long): Float =
			if (sample.atMs > 0L && atMs - sample.atMs <= STALE_MS) sample.level else 0f

		/** True when [sample] was published recently enough to drive an active mic bar. */
		fun isLive(sample: AudioLevelSample, atMs: Long): Boolean =
			sample.atMs > 0L && atMs - sample.atMs <= STALE_MS
	}
}

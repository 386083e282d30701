package glass.relay.bridge.wake

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Whether a recorded take is good enough to enrol with.
 */
object EnrolmentQuality {

    /** Top of the level meter, in dBFS. */
    const val CEILING_DB = -14f

    /** Bottom of the level meter, in dBFS. */
    const val FLOOR_DB = -55f

    /** Shortest usable take. */
    const val MIN_SECONDS = 0.6

    /** Longest usable take. */
    const val MAX_SECONDS = 4.0

    /** Seconds after which a take is stopped automatically. */
    const val AUTO_STOP_SECONDS = 3.5

    /** How far up the meter, from the floor, a take has to reach. */
    const val MIN_BAR_FRACTION = 0.10f

    /** Width of the sliding window [loudestRms] measures over. */
    const val LEVEL_WINDOW_MS = 200

    /** Largest share of samples allowed at full scale. */
    const val MAX_CLIPPED_FRACTION = 0.01f

    /** The RMS at -50.9 dBFS: [MIN_BAR_FRACTION] of the way from [FLOOR_DB] up to [CEILING_DB]. */
    val minRms: Float get() = 10f.pow(-2.545f)

    /** The reason the take is unusable, or null if it is usable. */
    fun fault(samples: ShortArray, sampleRate: Int): EnrolmentFault? {
        // Rejects a rate of zero or less, and an empty take, before anything divides by them.
        if (sampleRate <= 0 || samples.isEmpty()) return EnrolmentFault.NothingHeard
        val seconds = samples.size.toDouble() / sampleRate
        // At 16 kHz a usable take is 9,600 to 64,000 samples.
        if (seconds < MIN_SECONDS) return EnrolmentFault.TooShort
        if (seconds > MAX_SECONDS) return EnrolmentFault.TooLong
        // Counts samples at either end of the Short range. More than 1% of them means Clipped,
        // checked before loudness.
        if (samples.count { it.toInt() >= 32_767 || it.toInt() <= -32_768 }.toFloat() / samples.size > MAX_CLIPPED_FRACTION) return EnrolmentFault.Clipped
        // minRms: -55 + 0.10 × 41 = -50.9 dBFS, which is 10^(-50.9/20) ≈ 0.00285 of full scale.
        if (loudestRms(samples, sampleRate) < minRms) return EnrolmentFault.TooQuiet
        return null
    }

    /** The RMS of the loudest [LEVEL_WINDOW_MS] stretch of the take, with full scale at 1. */
    fun loudestRms(samples: ShortArray, sampleRate: Int): Float {
        if (sampleRate <= 0 || samples.isEmpty()) return 0f
        // Dividing by 32768 puts -32768 at exactly -1.0.
        fun square(raw: Short): Double { val s = raw / 32768.0; return s * s }
        // At 16 kHz the window is 3,200 samples. maxOf keeps it at least 1 when the rate is under
        // 5 Hz.
        val win = maxOf(1, sampleRate * LEVEL_WINDOW_MS / 1000)
        // Whole take when it is no longer than one window.
        if (samples.size <= win) return sqrt(samples.sumOf { square(it) } / samples.size).toFloat()
        var sum = 0.0
        for (i in 0 until win) sum += square(samples[i])
        var best = sum
        for (i in win until samples.size) {
            // Sliding sum: add the new sample and drop the one a window back. Rounding drift can
            // push it slightly below zero, hence the maxOf at the end.
            sum += square(samples[i]) - square(samples[i - win])
            best = maxOf(best, sum)
        }
        return sqrt(maxOf(0.0, best) / win).toFloat()
    }
}

package glass.relay.bridge.voice

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Raises the brain's answer by a fixed gain and holds it under a ceiling with a limiter that
 * clamps at once and recovers slowly. It also tracks the incoming peak and how often the
 * limiter was holding.
 */
class AnswerLoudness {
    /**
     * These carry across calls, so the envelope runs on smoothly from chunk to chunk until
     * takeReport.
     */
    private var peakIn = 0f
    private var envelope = 1f
    private var held = 0
    private var total = 0

    /** Applies the gain and the limiter to [samples] in place. */
    fun process(samples: FloatArray, sampleRate: Int) {
        // A non-positive rate leaves the samples untouched and uncounted.
        if (sampleRate <= 0) return
        val gain = gain
        // One-pole release coefficient. At 24000 Hz, 80 ms is 1920 samples, so alpha is about
        // 0.00052 per sample.
        val releaseAlpha = (1 - exp(-1.0 / (sampleRate * (RELEASE_MS / 1000)))).toFloat()
        for (i in samples.indices) {
            val x = samples[i]
            val a = abs(x)
            peakIn = max(peakIn, a)
            val y = x * gain
            val amy = abs(y)
            // The factor that brings this sample exactly to the ceiling.
            val need = if (amy > CEILING) CEILING / amy else 1f
            // Recovers toward unity at the release rate, but never above what this sample allows.
            envelope = min(envelope + (1 - envelope) * releaseAlpha, need)
            // Counts samples under more than about 0.01 dB of reduction.
            if (envelope < 0.999f) held++
            samples[i] = y * envelope
        }
        total += samples.size
    }

    /** [process] over 16-bit little-endian PCM, in place. */
    fun processPcm16(pcm: ByteArray, sampleRate: Int) {
        val n = pcm.size / 2
        if (n == 0) return
        val tmp = FloatArray(n)
        for (k in 0 until n) {
            // Low byte first; toShort sign-extends, so values fall in [-1, 1).
            tmp[k] = (((pcm[2 * k].toInt() and 0xff) or (pcm[2 * k + 1].toInt() shl 8)).toShort()) / 32768f
        }
        process(tmp, sampleRate)
        for (k in 0 until n) {
            // The clamp absorbs rounding at full scale.
            val v = (tmp[k] * 32767f).roundToInt().coerceIn(-32768, 32767)
            pcm[2 * k] = (v and 0xff).toByte()
            pcm[2 * k + 1] = (v shr 8 and 0xff).toByte()
        }
    }

    /** What the frames in since the last one account for. Zeroed by reading it. */
    fun takeReport(): Report = Report(
        peakInDb = if (peakIn > 0f) 20 * log10(peakIn) else null,
        heldFraction = if (total > 0) held.toDouble() / total else 0.0,
    ).also { peakIn = 0f; held = 0; total = 0 }

    data class Report(val peakInDb: Float?, val heldFraction: Double)

    companion object {
        // About 1 dB below full scale.
        const val CEILING = 0.891f
        // Fixed gain applied before limiting.
        const val GAIN_DB = 6f
        // Release time of the limiter.
        const val RELEASE_MS = 80.0

        /**
         * 10^(6/20) is about 1.995.
         */
        val gain: Float get() = 10f.pow(GAIN_DB / 20f)
    }
}

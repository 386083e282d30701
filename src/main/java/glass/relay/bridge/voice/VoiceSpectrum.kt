package glass.relay.bridge.voice

import kotlin.math.sqrt

/**
 * Where the speech lives in a chunk's spectrum.
 */
object VoiceSpectrum {
    /**
     * Must stay a power of two for the radix-2 fft. Longer chunks are cut to the first SIZE
     * samples and shorter ones are zero-padded.
     */
    const val SIZE = 1024

    /** Limits of the voice band in Hz; bins outside it are ignored. */
    const val BOTTOM = 70.0
    const val TOP = 8_000.0

    /**
     * Three bands: low (70-400 Hz), mid (400 Hz-2 kHz) and high (2-8 kHz).
     */
    const val LOW_TOP = 400.0
    const val MID_TOP = 2_000.0

    /**
     * Periodic Hann window: it divides by SIZE, not SIZE - 1, and is 0 at i = 0. It limits leakage
     * of one band's energy into its neighbours.
     */
    private val window = FloatArray(SIZE) { i ->
        ((1 - kotlin.math.cos(2.0 * kotlin.math.PI * i / SIZE)) * 0.5).toFloat()
    }

    /** One chunk's loudness and band shares. */
    fun sound(samples: FloatArray, sampleRate: Double): VoiceHalo.Sound {
        if (samples.isEmpty()) return VoiceHalo.Sound(0f)
        val rms = sqrt(samples.sumOf { it.toDouble() * it.toDouble() } / samples.size).toFloat()
        val loudness = VoiceHalo.loudnessRms(rms)
        // Negated so that a NaN loudness also takes the early return, without band shares.
        if (!(loudness > 0f)) return VoiceHalo.Sound(loudness, loudness)
        val shares = shares(samples, sampleRate) ?: return VoiceHalo.Sound(loudness, loudness)
        return VoiceHalo.Sound(loudness, loudness, shares[0], shares[1], shares[2])
    }

    /**
     * Share of the chunk's energy in the low/mid/high band, in that order. `null` when the chunk has
     * no energy in the voice band.
     */
    fun shares(samples: FloatArray, sampleRate: Double): FloatArray? {
        if (samples.isEmpty() || sampleRate <= 0) return null
        val n = minOf(samples.size, SIZE)
        val re = DoubleArray(SIZE) { i -> (if (i < n) samples[i] * window[i] else 0f).toDouble() }
        val im = DoubleArray(SIZE)
        fft(re, im)
        // At 48000 Hz a bin is 46.875 Hz wide, so bin 1 is below BOTTOM and skipped, and bin 2
        // (93.75 Hz) goes to the low band.
        val binWidth = sampleRate / SIZE
        var low = 0.0
        var mid = 0.0
        var high = 0.0
        for (i in 1 until SIZE / 2) { // our own mono chunks are real: the upper half is the mirror.
            val hz = i * binWidth
            if (hz < BOTTOM || hz >= TOP) continue
            val power = re[i] * re[i] + im[i] * im[i]
            when {
                hz < LOW_TOP -> low += power
                hz < MID_TOP -> mid += power
                else -> high += power
            }
        }
        val total = low + mid + high
        // Covers zero energy in the band and also NaN or infinite sums, so the shares never divide
        // by zero.
        if (!(total > 0.0) || !total.isFinite()) return null
        return floatArrayOf((low / total).toFloat(), (mid / total).toFloat(), (high / total).toFloat())
    }

    // In-place iterative radix-2 FFT. Length is a power of two by construction (SIZE).
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Bit-reversal permutation, so the butterflies below can work in place.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * kotlin.math.PI / len
            val wLenR = kotlin.math.cos(ang)
            val wLenI = kotlin.math.sin(ang)
            var i = 0
            while (i < n) {
                var wR = 1.0
                var wI = 0.0
                for (k in 0 until len / 2) {
                    val uR = re[i + k]
                    val uI = im[i + k]
                    val vR = re[i + k + len / 2] * wR - im[i + k + len / 2] * wI
                    val vI = re[i + k + len / 2] * wI + im[i + k + len / 2] * wR
                    re[i + k] = uR + vR
                    im[i + k] = uI + vI
                    re[i + k + len / 2] = uR - vR
                    im[i + k + len / 2] = uI - vI
                    // Rotates the twiddle by one step with a multiply rather than calling cos/sin
                    // for every k.
                    val nR = wR * wLenR - wI * wLenI
                    wI = wR * wLenI + wI * wLenR
                    wR = nR
                }
                i += len
            }
            len = len shl 1
        }
    }
}

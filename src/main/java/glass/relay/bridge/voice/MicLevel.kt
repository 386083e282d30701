package glass.relay.bridge.voice

import kotlin.math.sqrt

/** Level math for raw 16-bit little-endian PCM in one contiguous ByteArray frame. */
internal object MicLevel {
    /** Normalized float samples for one PCM16 frame. */
    fun floats(pcm: ByteArray): FloatArray {
        // An odd trailing byte is ignored.
        val n = pcm.size / 2
        val out = FloatArray(n)
        for (i in 0 until n) {
            val lo = pcm[i * 2].toInt() and 0xFF
            val hi = pcm[i * 2 + 1].toInt()
            // Only the high byte keeps its sign. toShort gives 0x8000 -> -1.0 and 0x7FFF -> about
            // 0.99997.
            out[i] = ((hi shl 8) or lo).toShort() / 32768f
        }
        return out
    }

    /** RMS of samples normalized to the roughly [-1, 1] range. */
    fun rms(samples: FloatArray): Float {
        // An empty frame counts as silence.
        if (samples.isEmpty()) return 0f
        var sum = 0.0
        for (s in samples) sum += s * s
        return sqrt(sum / samples.size).toFloat()
    }
}

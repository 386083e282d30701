/*
 * Holds 16 kHz float audio that starts at a host-clock time, along with sample-index ranges marked
 * missing. It converts sample indices to host seconds and lists the present runs between gaps. It
 * can crop to a host-time window, padding with silence and carrying the gaps over, and encode the
 * samples as little-endian 16-bit PCM.
 */
package glass.relay.bridge.voice

import kotlin.math.roundToInt

data class EchoSignal(
    val samples: FloatArray,
    val startHost: Double,
    val missing: List<IntRange> = emptyList(),
) {
    val seconds: Double
        get() = samples.size / RATE.toDouble()

    val endHost: Double
        get() = startHost + seconds

    fun hostTime(ofSample: Int): Double =
        startHost + (ofSample / RATE.toDouble())

    val present: List<IntRange>
        get() {
            val out = mutableListOf<IntRange>()
            var cursor = 0
            // Walks the gaps in start order, keeping a cursor just past the last covered index.
            // For example, 100 samples with missing [10..19] give [0..9] and [20..99]. Clamping to
            // the array size stops out-of-range gaps from producing runs past the samples.
            for (run in missing.sortedBy { it.first }) {
                val from = run.first.coerceAtLeast(0).coerceAtMost(samples.size)
                if (from > cursor) out.add(cursor until from)
                cursor = maxOf(cursor, (run.last + 1).coerceAtMost(samples.size))
            }
            if (cursor < samples.size) out.add(cursor until samples.size)
            return out
        }

    fun cropped(from: Double, to: Double): EchoSignal {
        val count = ((to - from) * RATE).roundToInt().coerceAtLeast(0)
        // Offset of the window start in source samples, negative when the window begins before the
        // signal. For example, startHost 1.0 with from 0.5 gives -8000, so output indices 0..7999
        // stay zero and become a gap.
        val sourceOffset = ((from - startHost) * RATE).roundToInt()
        val out = FloatArray(count)
        val gaps = mutableListOf<IntRange>()

        val copyFrom = maxOf(0, -sourceOffset)
        val copyTo = minOf(count, samples.size - sourceOffset)

        if (copyTo > copyFrom) {
            for (i in copyFrom until copyTo) out[i] = samples[i + sourceOffset]
            // Source gaps are shifted into output indices and clipped to the copied span. Padding
            // outside the source is added as gaps too, and everything is merged at the end.
            for (run in missing) {
                val a = maxOf(copyFrom, run.first - sourceOffset)
                val b = minOf(copyTo, run.last + 1 - sourceOffset)
                if (b > a) gaps.add(a until b)
            }
            if (copyFrom > 0) gaps.add(0 until copyFrom)
            if (copyTo < count) gaps.add(copyTo until count)
        } else if (count > 0) {
            gaps.add(0 until count)
        }

        return EchoSignal(out, from, merged(gaps))
    }

    val pcm16: ByteArray
        get() {
            val bytes = ByteArray(samples.size * 2)
            for (i in samples.indices) {
                val v = (samples[i].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                bytes[2 * i] = (v and 0xFF).toByte()
                bytes[2 * i + 1] = (v shr 8).toByte()
            }
            return bytes
        }

    override fun equals(other: Any?): Boolean =
        other is EchoSignal &&
            other.startHost == startHost &&
            other.missing == missing &&
            other.samples.contentEquals(samples)

    override fun hashCode(): Int = samples.contentHashCode() * 31 + startHost.hashCode()

    companion object {
        const val RATE = 16_000

        fun merged(ranges: List<IntRange>): List<IntRange> {
            val sorted = ranges.filterNot { it.isEmpty() }.sortedBy { it.first }
            val out = mutableListOf<IntRange>()
            for (r in sorted) {
                val last = out.lastOrNull()
                if (last != null && r.first <= last.last + 1) {
                    out[out.size - 1] = last.first..maxOf(last.last, r.last)
                } else {
                    out.add(r)
                }
            }
            return out
        }
    }
}

/*
 * Converts a stream of float samples from inputRate to outputRate, keeping history across calls so
 * that successive process calls continue one output timeline. Each call appends its input to a
 * buffer and emits every output frame whose filter taps have all arrived. It then discards the
 * samples no later frame can reach. Output frame n is centred at input position n * step, and its
 * fractional part selects one row of the precomputed table.
 */
package glass.relay.bridge.voice

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Streaming downsampler: a polyphase table of PHASES + 1 Blackman-windowed
 * sinc filters, applied to input as it arrives. Equal rates pass through.
 */
class EchoDownsampler(
    val inputRate: Double,
    val outputRate: Double,
) {
    /**
     * Rates that match within a relative 1e-9 skip filtering, leaving half at 0 and the table
     * empty.
     */
    private val passthrough = abs(inputRate / outputRate - 1) < 1e-9

    /** Returns (dstStartFrame, samples). */
    fun process(input: FloatArray, count: Int = input.size): Pair<Long, FloatArray> {
        // The index of the first returned frame, counted in output frames since construction.
        val start = next
        if (passthrough) {
            next += count
            consumed += count
            return start to input.copyOf(count)
        }

        // Grow the buffer geometrically.
        if (bufferCount + count > buffer.size) {
            buffer = buffer.copyOf(maxOf(buffer.size * 2, bufferCount + count))
        }
        input.copyInto(buffer, bufferCount, 0, count)
        bufferCount += count
        consumed += count

        val out = ArrayList<Float>((count / step).toInt() + 2)
        val width = half * 2
        while (true) {
            val center = next * step
            val left = floor(center).toLong()
            // Stops once the last tap is not yet consumed. With half 16 and centre 100.3, left is
            // 100 and the frame needs input 116, so consumed must reach 117.
            if (left + half >= consumed) break
            // Centre 100.3 gives 0.3 * 128 = 38.4, which selects row 38. A fraction near 1 rounds
            // to row 128, which is why the table has PHASES + 1 rows.
            val fraction = minOf(PHASES, ((center - left) * PHASES).roundToInt())
            val base = fraction * width
            // A negative index occurs only near stream start, and those taps count as zero.
            val firstTap = left - half + 1 - bufferStart
            var sum = 0f
            for (t in 0 until width) {
                val index = firstTap + t
                if (index >= 0) sum += buffer[index.toInt()] * table[base + t]
            }
            out.add(sum)
            next++
        }

        // Drop buffered samples that lie before the first tap of the next output sample.
        val keepFrom = floor(next * step).toLong() - half + 1
        if (keepFrom > bufferStart) {
            val drop = minOf(keepFrom - bufferStart, bufferCount.toLong()).toInt()
            buffer.copyInto(buffer, 0, drop, bufferCount)
            bufferCount -= drop
            bufferStart += drop
        }
        return start to out.toFloatArray()
    }

    private val step = inputRate / outputRate
    /**
     * Taps per side, scaled by step when downsampling and clamped to 16..64. For example, 48k to
     * 16k gives step 3 and half 48.
     */
    private val half = if (passthrough) 0 else maxOf(16, minOf(64, ceil(16 * maxOf(step, 1.0)).toInt()))
    private var next = 0L
    private var consumed = 0L
    private var buffer = FloatArray(0)
    private var bufferStart = 0L
    private var bufferCount = 0

    private val table: FloatArray = if (passthrough) FloatArray(0) else {
        val width = half * 2
        // The cutoff is a fraction of input Nyquist, lowered to the output's Nyquist when
        // downsampling.
        val cutoff = 0.95 * minOf(1.0, 1.0 / step)
        FloatArray((PHASES + 1) * width).also { lanczos ->
            for (phase in 0..PHASES) {
                val t = phase.toDouble() / PHASES
                var sum = 0.0
                val row = DoubleArray(width)
                for (x in 0 until width) {
                    val d = x - (half - 1) - t
                    val arg = cutoff * d
                    val core = if (abs(arg) < 1e-12) 1.0 else
                        (arg * PI).let { sin(it) / it }
                    val taper = if (abs(d) >= half) 0.0
                        else 0.42 + 0.5 * cos(PI * d / half) + 0.08 * cos(2 * PI * d / half)
                    row[x] = cutoff * core * taper
                    sum += row[x]
                }
                // Normalize each phase to unit gain.
                for (x in 0 until width) lanczos[phase * width + x] =
                    if (sum == 0.0) 0f else (row[x] / sum).toFloat()
            }
        }
    }

    private companion object { const val PHASES = 128 }
}

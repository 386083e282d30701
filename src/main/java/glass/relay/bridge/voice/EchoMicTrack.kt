package glass.relay.bridge.voice

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Rolling buffer of 16 kHz mic chunks tagged with arrival time and stream.
 * A stream's chunks can be reassembled into placed audio, with silent gaps
 * inserted where the arrival times show that samples are missing.
 */
class EchoMicTrack(capacitySeconds: Double = 20.0) {
    private val lock = Any()
    /**
     * 20 s at 16 kHz holds 320000 samples.
     */
    private val capacitySamples = (capacitySeconds * 16000).toInt()
    private val chunks = ArrayDeque<EchoMicChunk>()
    private var held = 0

    /** Append at slot arrival; when [quietRoom] is set the chunk's power feeds the floor. */
    fun append(pcm: ByteArray, arrival: Double, stream: EchoStream, quietRoom: Boolean = false) {
        // Under two bytes there is no whole sample, so the chunk is dropped.
        if (pcm.size < 2) return
        val chunk = EchoMicChunk(pcm, arrival, stream)
        // Computed outside the lock; only the enqueue is synchronized.
        val power = if (quietRoom) power(pcm) else null
        synchronized(lock) {
            chunks.addLast(chunk)
            held += chunk.sampleCount
            // Oldest chunks go first, but the newest always stays, so held can exceed capacity
            // after one oversized chunk.
            while (held > capacitySamples && chunks.size > 1) {
                held -= chunks.removeFirst().sampleCount
            }
            if (power != null) {
                quiet.addLast(power)
                // Keeps only the latest QUIET_CHUNKS powers.
                while (quiet.size > QUIET_CHUNKS) quiet.removeFirst()
            }
        }
    }

    /** Latest arrival of one stream, or of any stream when [stream] is null. */
    fun lastArrival(stream: EchoStream? = null): Double? =
        synchronized(lock) {
            chunks.lastOrNull { stream == null || it.stream == stream }?.arrival
        }

    /** The 20th-percentile mean power of the quiet-room chunks, in dBFS; null below 10 chunks. */
    fun getFloorDbfs(): Double? {
        val powers = synchronized(lock) { quiet.toList() }
        if (powers.size < 10) return null
        val sorted = powers.sorted()
        // The index truncates: with 150 powers it reads sorted[29].
        return EchoRule.dbfs(sorted[((sorted.size - 1) * 0.2).toInt()].toDouble())
    }

    /** The stream with the most arrived audio inside a span. */
    fun dominantStream(from: Double, to: Double): EchoStream? =
        synchronized(lock) {
            val tally = HashMap<EchoStream, Int>()
            chunks.forEach { chunk ->
                if (chunk.arrival in from..to) {
                    tally[chunk.stream] = (tally[chunk.stream] ?: 0) + chunk.sampleCount
                }
            }
            // Null when no chunk arrived in the span; the span includes both ends.
            tally.maxByOrNull { it.value }?.key
        }

    /** Total arrived samples inside a span. */
    fun samplesArrived(from: Double, to: Double): Int =
        synchronized(lock) {
            chunks.sumOf { if (it.arrival in from..to) it.sampleCount else 0 }
        }

    /** Placed audio for one stream, cropped to the given window. */
    fun window(from: Double, to: Double, stream: EchoStream): EchoPlacement? {
        val own: List<EchoMicChunk> = synchronized(lock) {
            // Arrival bounds reach 0.5 s before and 1.5 s after the window. A chunk's samples lie
            // before its arrival, so chunks arriving after to can still hold audio inside it.
            chunks.filter {
                it.stream == stream &&
                it.arrival >= from - 0.5 && it.arrival <= to + 1.5
            }
        }
        return place(own)?.cropped(from, to)
    }

    fun reset() = synchronized(lock) { chunks.clear(); held = 0; quiet.clear() }

    private val quiet = ArrayDeque<Float>() // per-chunk mean power taken in a quiet room

    companion object {
        const val QUIET_CHUNKS = 150

        /** Minimum gap, as a fraction of the typical chunk duration. */
        const val GAP_FRACTION = 0.6
        const val FLOOR_WINDOW_SECONDS = 0.4

        private fun power(pcm: ByteArray): Float {
            val samples = pcm.size / 2
            if (samples <= 0) return 0f
            var sum = 0.0f
            for (i in 0 until samples) {
                // Little-endian: low byte masked, high byte sign-extended by toShort, scaled to
                // [-1, 1).
                val s = ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort() /
                    32768.0f
                sum += s * s
            }
            // Mean square, not dB.
            return sum / samples
        }

        /**
         * Lays one stream's chunks out on a sample timeline. Each chunk implies a
         * stream start time (arrival minus the samples received so far); where that
         * implied start jumps by more than the gap floor, silence is inserted so the
         * following chunks line up with their arrivals again.
         */
        fun place(chunks: List<EchoMicChunk>): EchoPlacement? {
            val counts = chunks.map { it.sampleCount }
            val total = counts.sum()
            if (chunks.isEmpty() || total <= 0) return null
            // Typical chunk size is the upper median of the sample counts, at least 1.
            val period = maxOf(1, counts.sorted()[counts.size / 2])
            val periodSamples = period.toDouble()
            val periodSeconds = periodSamples / 16000.0
            // E.g. 320-sample (20 ms) chunks give a floor of max(8 ms, 12 ms) = 12 ms and a window
            // of 20 chunks.
            val gapFloor = maxOf(0.008, GAP_FRACTION * periodSeconds)
            val window = maxOf(4, (FLOOR_WINDOW_SECONDS / periodSeconds).roundToInt())
            val n = chunks.size
            // Implied stream start per chunk: arrival minus all samples up to and including it.
            val base = DoubleArray(n)
            var cumulative = 0
            for (k in 0 until n) {
                cumulative += counts[k]
                // Late arrival only pushes this upward, so minimums over neighbouring chunks track
                // the undelayed start; missing samples raise every later value by their duration.
                base[k] = chunks[k].arrival - cumulative / 16000.0
            }
            val placed = IntArray(n) // silence inserted before each chunk, in samples
            val pend = base.copyOf()
            var offset = 0
            var i = 1

            // Implied start with all silence inserted so far taken off.
            fun tentative(index: Int): Double = base[index] - offset / 16000.0

            // Rise of the implied start across a split: right-side minimum minus left-side minimum.
            fun step(split: Int): Double {
                var left = Double.POSITIVE_INFINITY
                for (k in maxOf(0, split - window) until split) {
                    // Chunks before i use their committed start; the rest use the tentative one.
                    left = minOf(left, if (k < i) pend[k] else tentative(k))
                }
                var right = Double.POSITIVE_INFINITY
                for (k in split until minOf(n, split + window)) {
                    right = minOf(right, tentative(k))
                }
                return right - left
            }

            while (i < n) {
                val end = i + window
                // Splits are tried only where a full window of chunks follows, so the last window
                // never gets a gap.
                val w = if (end <= n) step(i) else 0.0
                // Written as a negation so a NaN rise counts as no gap.
                if (!(w > gapFloor)) {
                    pend[i] = tentative(i)
                    i++
                    continue
                }
                // Score nearby splits; take the earliest within 15% of the best.
                val hi = maxOf(i + 1, minOf(n - window + 1, end))
                val scores = (i until hi).map { s -> s to step(s) }
                val best = scores.maxOfOrNull { it.second } ?: w
                // A rise shows across several neighbouring splits because the windows straddle it;
                // the earliest near-best split marks where it starts. Tolerance is the larger of 3
                // ms and 15% of the best.
                val (s, score) = scores.firstOrNull { it.second >= best - maxOf(0.003, best * 0.15) }
                    ?: (i to w)
                val spanW = window * 2
                var leftLast = Double.POSITIVE_INFINITY
                for (k in maxOf(0, s - spanW) until s) {
                    leftLast = minOf(leftLast, if (k < i) pend[k] else tentative(k))
                }
                var rightFirst = Double.POSITIVE_INFINITY
                for (k in s until minOf(n, s + spanW)) {
                    rightFirst = minOf(rightFirst, tentative(k))
                }
                // The size is measured with windows twice as wide and is never below the gap
                // floor.
                var gap = (maxOf(
                    if (rightFirst.isFinite() && leftLast.isFinite()) rightFirst - leftLast else score,
                    gapFloor,
                ) * 16000.0).roundToInt()
                // A gap within a quarter chunk of a whole number of chunks snaps to it.
                val measured = gap.toDouble()
                val frames = Math.round(measured / periodSamples).toDouble()
                // E.g. with period 320, a 655 gap snaps to 640, while 500 stays because it is 140
                // from 640.
                if (frames >= 1.0 && abs(measured - frames * periodSamples) < 0.25 * periodSamples) {
                    gap = frames.toInt() * period
                }
                while (i < s) {
                    pend[i] = tentative(i)
                    i++
                }
                placed[s] = gap
                offset += gap
                // Equals tentative(s) with the new offset; later chunks inherit this gap through
                // offset.
                pend[s] = base[s] - offset / 16000.0
                i = s + 1
            }

            // The earliest placed start becomes the signal's start; n is at least 1 here, so the
            // fallback is unused.
            val minPlaced = pend.minOrNull() ?: 0.0
            // 95th-percentile spread of the placed start times, in milliseconds.
            val jitter = pend.map { (it - minPlaced) * 1000 }.sorted()
            // With a single chunk the residual is 0.
            val residual = jitter[minOf(jitter.size - 1, ((jitter.size - 1) * 0.95).toInt())]
            // Inserted gaps are never written, so they stay zero, i.e. silence.
            val samples = FloatArray(total + offset)
            val gaps = ArrayList<IntRange>()
            var pos = 0
            var gapCount = 0
            for (k in 0 until n) {
                val g = placed[k]
                if (g > 0) {
                    gaps.add(pos until pos + g)
                    pos += g
                    gapCount++
                }
                val pcm = chunks[k].pcm
                for (j in 0 until chunks[k].sampleCount) {
                    samples[pos] = ((pcm[j * 2].toInt() and 0xFF) or (pcm[j * 2 + 1].toInt() shl 8)).toShort() /
                        32768.0f
                    pos++
                }
            }
            return EchoPlacement(EchoSignal(samples, minPlaced, gaps), gapCount, offset, residual)
        }
    }
}

package glass.relay.bridge.voice

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The loudspeaker signal at [RATE], kept in a ring and tied to host time.
 *
 * Anchors form a small map from stream index to host time rather than a free-running clock: a new
 * anchor starts whenever an appended block's host time departs from the one predicted by the
 * previous anchor.
 */
class EchoReference(
    capacitySeconds: Double = 20.0,
) {

    companion object {
        const val RATE = EchoRule.RATE
        /** Largest host-time mismatch still treated as a continuation of the current anchor. */
        const val CONTINUITY_TOLERANCE_SECONDS = 0.001
    }

    /**
     * At least one second of samples is always kept, so 20 seconds at 16000 Hz gives 320000
     * samples.
     */
    val capacity: Int = max(RATE, (capacitySeconds * RATE).toInt())

    private val lock = Any()
    private val ring = FloatArray(capacity)

    /** `index` → host time for its first stored sample. */
    private class Anchor(val index: Long, val host: Double)
    private val anchors = ArrayDeque<Anchor>()

    private var written = 0L

    /** Host time at the end of the newest active block written. */
    private var lastActive: Double? = null

    /** First sample index not yet written. */
    val endIndex: Long get() = synchronized(lock) { written }

    val lastActiveHostTime: Double? get() = synchronized(lock) { lastActive }

    /** Whether no active block was written that ends at or after [since]. */
    fun isSilent(since: Double): Boolean = synchronized(lock) {
        val active = lastActive ?: return true
        active < since
    }

    /** Drop everything for a new call. */
    fun reset() = synchronized(lock) {
        written = 0
        anchors.clear()
        lastActive = null
        ring.fill(0f)
    }

    /**
     * Append a mono render block.
     *
     * @param samples one mono block at [RATE].
     * @param hostTime host time of the block's first sample.
     */
    fun append(samples: FloatArray, hostTime: Double) {
        if (samples.isEmpty()) return
        var power = 0f
        for (s in samples) power += s * s
        // A block is active when its mean power reaches -50 dBFS, which is 1e-5 linear, for
        // example 0.01 on every sample.
        val active = power / samples.size >= EchoRule.ACTIVE_LINEAR_POWER

        synchronized(lock) {
            val last = anchors.lastOrNull()
            if (last == null) {
                anchors.addLast(Anchor(written, hostTime))
            } else {
                // Where the host time of sample `written` would fall on the current anchor; with
                // an anchor at index 0 and host 10.0, sample 1600 is predicted at 10.1.
                val predicted = last.host + (written - last.index) / RATE.toDouble()
                if (abs(predicted - hostTime) > CONTINUITY_TOLERANCE_SECONDS) {
                    anchors.addLast(Anchor(written, hostTime))
                }
            }

            // Only the newest `capacity` samples can survive the ring; a larger block still
            // advances the stream so everything after it keeps its true position.
            val keep = min(samples.size, capacity)
            var skipped = samples.size - keep
            // Skipped samples still take ring positions, so the first kept sample lands where its
            // stream index belongs.
            var slot = ((written + skipped) % capacity).toInt()
            for (i in skipped until samples.size) {
                ring[slot] = samples[i]
                if (++slot == capacity) slot = 0
            }
            written += samples.size
            // Only active blocks move this forward, so silent blocks leave the last active end
            // time in place.
            if (active) lastActive = hostTime + samples.size / RATE.toDouble()

            // Retire anchors the ring can no longer see, but keep one straddling the tail.
            val tail = written - capacity
            // The first anchor is dropped only once the next one also starts at or before the
            // tail, because it still maps the oldest stored samples until then.
            while (anchors.size > 1 && anchors[1].index <= tail) anchors.removeFirst()
        }
    }

    /**
     * The reference actually covering the host interval, one mono sample per [RATE]-th second.
     *
     * Every position is read through whichever anchor covers it, so an interval spanning discarded
     * samples or an anchor change leaves the uncovered run at zero instead of copying from an
     * arbitrary earlier sample. A non-empty answer may therefore be entirely silence.
     */
    fun window(from: Double, to: Double): EchoSignal {
        val count = max(0, ((to - from) * RATE).roundToInt())
        val out = FloatArray(count)
        synchronized(lock) {
            // Oldest stream index still held in the ring.
            val tail = max(0L, written - capacity)
            for (i in anchors.indices) {
                val anchor = anchors[i]
                val end = if (i + 1 < anchors.size) anchors[i + 1].index else written
                val start = max(anchor.index, tail)
                if (end <= start) continue
                // Output slot of this run's first readable sample, which may be negative or past
                // `count`; only the overlap with [0, count) gets copied.
                val offset = ((anchor.host + (start - anchor.index) / RATE.toDouble() - from) * RATE).roundToInt()
                val first = max(0, offset)
                val last = min(count.toLong(), offset + (end - start)).toInt()
                for (slot in first until last) out[slot] = ring[((slot - offset + start) % capacity).toInt()]
            }
        }

        return EchoSignal(out, from)
    }

    /** A run of reference samples returned by [read]. */
    class Chunk(
        /** Source index of `samples[0]`. */
        val index: Long,
        /** Host time of `samples[0]`. */
        val hostTime: Double,
        val samples: FloatArray,
        /** Requested samples already overwritten in the ring. */
        val skipped: Long,
        /** Whether the chunk begins exactly at an anchor other than the first. */
        val startsRun: Boolean,
    ) {
        val nextIndex: Long get() = index + samples.size
    }

    /**
     * Read up to [maxSamples] from the continuous sample index [index]. The read never crosses an
     * anchor, so a render gap or jump always starts a new chunk.
     */
    fun read(index: Long, maxSamples: Int): Chunk? = synchronized(lock) {
        val tail = max(0L, written - capacity)
        val start = max(index, tail)
        // An index older than the ring is moved up to the tail and reported through `skipped`;
        // reads at or past the write end, or with no room, give null.
        if (start >= written || maxSamples <= 0) return null

        var anchor = -1
        for (i in anchors.indices.reversed()) {
            if (anchors[i].index <= start) { anchor = i; break }
        }
        if (anchor < 0) return null

        // The read stops at the next anchor or after maxSamples.
        val runEnd = if (anchor + 1 < anchors.size) anchors[anchor + 1].index else written
        val end = min(runEnd, start + maxSamples)
        val count = (end - start).toInt()
        val samples = FloatArray(count) { slot -> ring[((start + slot) % capacity).toInt()] }
        val host = anchors[anchor].host + (start - anchors[anchor].index) / RATE.toDouble()
        // A chunk starting at the first anchor never sets `startsRun`, even when it begins exactly
        // there.
        Chunk(start, host, samples, start - index, start == anchors[anchor].index && anchor > 0)
    }
}

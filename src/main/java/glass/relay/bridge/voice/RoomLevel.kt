package glass.relay.bridge.voice

import kotlin.math.log10

/**
 * Measures how loud the surroundings have been and settles that into a [RoomBand]. All pure,
 * so the band logic can be exercised by feeding levels.
 */
class RoomLevel {

    private data class Sample(val atMs: Long, val db: Double)

    private val samples = ArrayDeque<Sample>()
    private var settled = RoomBand.Unknown
    private var lastDecisionMs: Long? = null
    /**
     * Only meaningful while hasFloor is set; after a stale gap it keeps the old value until the
     * next sample replaces it.
     */
    var floorDb = 0.0
        private set
    private var hasFloor = false

    /** When the last sample arrived; liveness and staleness are judged from it. */
    var lastSampleMs: Long? = null
        private set

    /** When this listen began — measured against [WINDOW_MS] to know a full window has been heard. */
    private var stretchStartMs: Long? = null

    /**
     * Zero or negative levels arrive as SILENCE_DB.
     */
    fun feed(rms: Float, atMs: Long) = feed(decibels(rms), atMs)

    /** Takes decibels rather than raw levels. */
    fun feed(db: Double, atMs: Long) {
        // A long gap in the samples starts a new listen from scratch.
        if (lastSampleMs != null && atMs - lastSampleMs!! > STALE_MS) {
            samples.clear()
            stretchStartMs = null
            // Clearing hasFloor makes the next sample overwrite floorDb outright, so a stale floor
            // never blends into the new listen.
            settled = RoomBand.Unknown
            lastDecisionMs = null
            hasFloor = false
        }

        if (stretchStartMs == null) stretchStartMs = atMs
        lastSampleMs = atMs

        // Track the floor from the quiet end: fall to it fast, rise to it slowly, so a single
        // loud moment does not lift the floor.
        floorDb = if (!hasFloor) db else floorDb + (if (db < floorDb) 0.05 else 0.002) * (db - floorDb)
        hasFloor = true

        samples.addLast(Sample(atMs, db))
        trim(atMs)

        if (!hasFullWindow(atMs)) return
        val last = lastDecisionMs
        // Caps re-judging at four times a second, however fast samples arrive.
        if (last != null && atMs - last < DECIDE_EVERY_MS) return
        lastDecisionMs = atMs
        median(atMs)?.let { settled = next(settled, it) }
    }

    /** True once a sample has arrived recently enough that [band] means anything. */
    fun isLive(atMs: Long): Boolean {
        val last = lastSampleMs ?: return false
        return atMs - last <= STALE_MS
    }

    /** The settled band, or Unknown when stale or before a full window has been heard. */
    fun band(atMs: Long): RoomBand {
        if (!isLive(atMs)) return RoomBand.Unknown
        if (!hasFullWindow(atMs)) return RoomBand.Unknown
        return settled
    }

    /** The median level over the last window, so one loud moment does not set it. */
    fun median(atMs: Long): Double? {
        // Strictly newer than the window, matching trim's cut, so a sample exactly WINDOW_MS old
        // counts in neither.
        val recent = samples.filter { it.atMs > atMs - WINDOW_MS }.map { it.db }.sorted()
        if (recent.isEmpty()) return null
        val mid = recent.size / 2
        // Even counts average the middle pair: -60, -50, -40, -30 gives -45.
        return if (recent.size % 2 == 1) recent[mid] else (recent[mid - 1] + recent[mid]) / 2
    }

    /** The median level above the tracked floor, in decibels. */
    fun aboveFloorDb(atMs: Long): Double? {
        if (!hasFloor) return null
        return median(atMs)?.let { it - floorDb }
    }

    private fun hasFullWindow(atMs: Long): Boolean {
        val start = stretchStartMs ?: return false
        return atMs - start >= WINDOW_MS
    }

    private fun trim(atMs: Long) {
        while (samples.isNotEmpty() && samples.first().atMs <= atMs - WINDOW_MS) samples.removeFirst()
    }

    companion object {
        /** The lowest level [decibels] reports; zero or negative levels read as this. */
        const val SILENCE_DB = -120.0

        /** A gap longer than this starts a new listen, and [isLive] turns false after it. */
        const val STALE_MS = 30_000L
        /**
         * Band stays Unknown until this long after the listen began, and the median only looks
         * this far back.
         */
        const val WINDOW_MS = 10_000L

        /** Re-judge the band at most this often. */
        const val DECIDE_EVERY_MS = 250L

        /** The room must move this far past a boundary before the bands relabel. */
        const val HYSTERESIS_DB = 3.0

        /** Median below this is quiet. */
        const val QUIET_BELOW_DB = -50.0

        /** Median above this is loud. */
        const val LOUD_ABOVE_DB = -30.0

        /**
         * The band that follows [current] for this median. Leaving a settled band needs the
         * median to pass the boundary by [HYSTERESIS_DB], so the band does not flicker when
         * the level wobbles over a line.
         */
        fun next(current: RoomBand, median: Double): RoomBand = when (current) {
            // The first judgement has no hysteresis; the bare boundaries decide.
            RoomBand.Unknown -> when {
                median < QUIET_BELOW_DB -> RoomBand.Quiet
                median > LOUD_ABOVE_DB -> RoomBand.Loud
                else -> RoomBand.Normal
            }
            RoomBand.Quiet -> when {
                median > LOUD_ABOVE_DB + HYSTERESIS_DB -> RoomBand.Loud
                median > QUIET_BELOW_DB + HYSTERESIS_DB -> RoomBand.Normal
                else -> RoomBand.Quiet
            }
            RoomBand.Normal -> when {
                median > LOUD_ABOVE_DB + HYSTERESIS_DB -> RoomBand.Loud
                // Normal drops to Quiet below -53 and Quiet rises to Normal above -47, so -50 ± 2
                // dB never relabels.
                median < QUIET_BELOW_DB - HYSTERESIS_DB -> RoomBand.Quiet
                else -> RoomBand.Normal
            }
            RoomBand.Loud -> when {
                median < QUIET_BELOW_DB - HYSTERESIS_DB -> RoomBand.Quiet
                median < LOUD_ABOVE_DB - HYSTERESIS_DB -> RoomBand.Normal
                else -> RoomBand.Loud
            }
        }

        /** Digital full scale is 1.0, so this is dBFS; silence would be minus infinity, so it is floored. */
        fun decibels(rms: Float): Double =
            if (rms <= 0f) SILENCE_DB else maxOf(SILENCE_DB, 20 * log10(rms.toDouble()))
    }
}

package glass.relay.bridge.sound

import kotlin.math.max

/**
 * Watches one sound's playback and turns observations into progress
 * reports: on each interval, on pause, on stop or end, and when the
 * sound comes near its end.
 */
class SoundProgress(
    /** The sound this watches. */
    val tag: SoundTag,
    /** When the sound was started, anchoring the first interval. */
    startedAt: Long,
) {
    /** Set once the sound stopped or ended; later observations are ignored. */
    var closed: Boolean = false
        private set

    private var lastSaidAt: Long = startedAt
    private var lastPosition: Long? = null
    private var lastFinished: Boolean? = null

    /**
     * One observation, at `now`. Reports when the interval came around,
     * or the sound paused, stopped or ended. A report that would repeat
     * the last position and finished state is dropped.
     *
     * `Stopped` and `Ended` close the watch.
     */
    fun note(
        event: SoundProgressEvent,
        positionMs: Long,
        durationMs: Long?,
        now: Long,
    ): SoundProgressReport? {
        if (closed) return null
        // Negative positions are clamped to 0.
        val position = max(0L, positionMs)
        // Finished on Ended, or when the remaining duration is within NEAR_END_MS.
        val finished = event == SoundProgressEvent.Ended || (durationMs != null &&
            durationMs > 0 && durationMs - position <= NEAR_END_MS)
        when (event) {
            // Only ticks wait for the interval. Pause, stop and end always report.
            SoundProgressEvent.Tick -> if (now - lastSaidAt < INTERVAL_MS) return null
            SoundProgressEvent.Paused -> {}
            // The watch closes even when the report below is dropped as a repeat.
            SoundProgressEvent.Stopped, SoundProgressEvent.Ended -> closed = true
        }
        lastSaidAt = now
        // The first observation always reports, since the last values start as null.
        if (position == lastPosition && finished == lastFinished) return null
        lastPosition = position
        lastFinished = finished
        return SoundProgressReport(tag = tag, positionMs = position, finished = finished)
    }

    companion object {
        /** Minimum time between tick reports. */
        const val INTERVAL_MS = 30_000L

        /** How close to its end counts as finished. */
        const val NEAR_END_MS = 30_000L

        const val LOOK_MS = 5_000L
    }
}

package glass.relay.bridge.day

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * everything the controls say about playback progress, as a pure value.
 */
class VideoClock(elapsed: Double, duration: Double, val playing: Boolean) {
    /** Malformed values become "unknown" (0), not Infinity or negative. */
    val duration: Double = if (duration.isFinite()) maxOf(0.0, duration) else 0.0

    /** Never ticks past a clip you already know the length of. Non-finite input is treated as 0. */
    val elapsed: Double = (if (elapsed.isFinite()) maxOf(0.0, elapsed) else 0.0).let { bounded ->
        if (this.duration > 0.0) minOf(bounded, this.duration) else bounded
    }

    /** 0...1. Zero when the length is unknown rather than dividing into it. */
    val fraction: Double get() = if (duration > 0.0) elapsed / duration else 0.0

    /**
     * Reached the end: stopped, the length is known, and the position is within [END_SLACK]
     * of it or past it.
     */
    val ended: Boolean get() = !playing && duration > 0.0 && elapsed >= duration - END_SLACK

    /**
     * Elapsed floors and remaining ceils, so with a whole-second length they add up: 61.4 of 120
     * shows 1:01 and −0:59.
     */
    val elapsedLabel: String get() = timecode(floor(elapsed))

    /** The remaining time, prefixed with a minus sign. */
    val remainingLabel: String get() = "\u2212" + timecode(ceil(duration - elapsed))

    /** The elapsed position and the rounded total length, both as timecodes. */
    val spoken: Spoken get() = Spoken(at = elapsedLabel, of = timecode(duration.roundToLong().toDouble()))

    /** The two timecodes of the controls (see [VideoClock.spoken]). */
    data class Spoken(val at: String, val of: String)

    /** Scrub to a fraction, clamped to 0...1. */
    fun at(fraction: Double): VideoClock = VideoClock((if (fraction.isFinite()) fraction.coerceIn(0.0, 1.0) else 0.0) * duration, duration, playing)

    /**
     * Advance or rewind by [seconds] relative to the current position. Clamps to the bounds
     * established in the constructor, and leaves [playing] untouched.
     */
    fun moved(seconds: Double): VideoClock = VideoClock(elapsed + seconds, duration, playing)

    /** What a tap on the main control does in this state. */
    enum class Tap { Pause, Play, Replay }
    /**
     * Playing is checked before ended, so a clip still playing at its end offers Pause, not
     * Replay.
     */
    val tap: Tap get() = when {
        playing -> Tap.Pause
        ended -> Tap.Replay
        else -> Tap.Play
    }

    /**
     * `1:02`, or for anything with an hour in it `2:35:00`. Non-finite or negative positions
     * coerce to zero.
     */
    companion object {
        /**
         * In seconds: a stopped clip at 9.95 of 10.0 already counts as ended.
         */
        const val END_SLACK: Double = 0.1

        fun timecode(seconds: Double): String {
            // Truncates toward zero, then clamps negatives to 0; 9300.0 gives 2:35:00.
            val whole = maxOf(0, (if (seconds.isFinite()) seconds else 0.0).toInt())
            val hours = whole / 3_600
            val minutes = (whole % 3_600) / 60
            val secs = whole % 60
            return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs) else String.format(Locale.ROOT, "%d:%02d", minutes, secs)
        }
    }

    /**
     * Compares the clamped values, so VideoClock(5.0, 3.0, p) equals VideoClock(3.0, 3.0, p);
     * hashCode must stay on the same three fields.
     */
    override fun equals(other: Any?): Boolean =
        other is VideoClock && other.elapsed == elapsed && other.duration == duration && other.playing == playing

    override fun hashCode(): Int = 31 * (31 * elapsed.hashCode() + duration.hashCode()) + playing.hashCode()

    override fun toString(): String = "VideoClock(elapsed=$elapsed, duration=$duration, playing=$playing)"
}

/*
 * Tracks a hold-to-record video flow as a small state machine, moving phase from Idle through
 * Heard and Starting to Filming and back. Callers feed it press events, the start reply,
 * work-state reports and clock ticks, each with the current time, and must carry out the returned
 * Acts in list order. tick drives the timeouts: a Heard press turns into a start after
 * PRESS_GRACE_MS, and a stalled start gives up after START_GIVE_UP_MS. When filming stops, ended
 * keeps its start time and length.
 */
package glass.relay.bridge.glasses

class GlassesHoldVideo private constructor(
    phase: Phase,
    ended: Ended?
) {
    constructor() : this(Phase.Idle, null)

    var phase: Phase = phase
        private set

    var ended: Ended? = ended
        private set

    sealed class Phase {
        data object Idle : Phase()
        data class Heard(val sinceMs: Long) : Phase()
        data class Starting(val sinceMs: Long) : Phase()
        data class Filming(val sinceMs: Long, val byPhone: Boolean) : Phase()
    }

    enum class Act { RELEASE_MIC, START_VIDEO, RESUME }

    val isFilming: Boolean get() = phase is Phase.Filming

    fun pressHeard(nowMs: Long): List<Act> {
        // Only a press from Idle is recorded; repeats while Heard, Starting or Filming are
        // ignored, so the grace timer keeps the first press time.
        if (phase !is Phase.Idle) return emptyList()
        phase = Phase.Heard(nowMs)
        return emptyList()
    }

    fun pressNotActedOn(nowMs: Long): List<Act> {
        if (phase !is Phase.Idle && phase !is Phase.Heard) return emptyList()
        phase = Phase.Starting(nowMs)
        // The mic release comes before the video start in the list, so callers acting in order
        // free the mic first.
        return listOf(Act.RELEASE_MIC, Act.START_VIDEO)
    }

    fun startAnswered(ok: Boolean, nowMs: Long): List<Act> {
        if (phase !is Phase.Starting) return emptyList()
        return if (ok) {
            phase = Phase.Filming(nowMs, byPhone = false)
            emptyList()
        } else {
            phase = Phase.Idle
            listOf(Act.RESUME)
        }
    }

    fun workState(recordingVideo: Boolean, nowMs: Long, byPhone: Boolean = false): List<Act> {
        return when {
            // A recording reported before any start of ours completes jumps straight to Filming;
            // when byPhone is set the mic is left alone, so no RELEASE_MIC is sent.
            recordingVideo && (phase is Phase.Idle || phase is Phase.Heard) -> {
                phase = Phase.Filming(nowMs, byPhone)
                if (byPhone) emptyList() else listOf(Act.RELEASE_MIC)
            }
            recordingVideo && phase is Phase.Starting -> {
                phase = Phase.Filming(nowMs, byPhone = false)
                emptyList()
            }
            !recordingVideo && phase is Phase.Filming -> {
                val since = (phase as Phase.Filming).sinceMs
                val byPhone = (phase as Phase.Filming).byPhone
                phase = Phase.Idle
                // Started at 10_000 and stopped at 10_400, floorDiv gives 0, which the minimum of
                // 1 raises, so Ended holds 1 second.
                ended = Ended(since, seconds(since, nowMs))
                if (byPhone) emptyList() else listOf(Act.RESUME)
            }
            else -> emptyList()
        }
    }

    fun tick(nowMs: Long): List<Act> {
        when (val p = phase) {
            is Phase.Heard -> if (nowMs - p.sinceMs >= PRESS_GRACE_MS) return pressNotActedOn(nowMs)
            is Phase.Starting -> if (nowMs - p.sinceMs >= START_GIVE_UP_MS) {
                phase = Phase.Idle
                return listOf(Act.RESUME)
            }
            else -> {}
        }
        return emptyList()
    }

    fun disconnected() {
        // Drops any pending start or filming without a RESUME act, and leaves ended as it was.
        phase = Phase.Idle
    }

    fun line(nowMs: Long): FilmingLine? =
        (phase as? Phase.Filming)?.let { FilmingLine(seconds(it.sinceMs, nowMs, 0)) }

    fun copy(): GlassesHoldVideo = GlassesHoldVideo(phase, ended)

    override fun equals(other: Any?): Boolean =
        other is GlassesHoldVideo && other.phase == phase && other.ended == ended

    override fun hashCode(): Int = listOf(phase, ended).hashCode()

    override fun toString(): String = "GlassesHoldVideo(phase=$phase, ended=$ended)"

    data class Ended(val atMs: Long, val seconds: Int)

    companion object {
        const val PRESS_GRACE_MS = 1_500L
        const val START_GIVE_UP_MS = 10_000L

        fun firmwareLineNamesAHold(line: String): Boolean {
            val l = line.lowercase()
            // "Long press" and "LONG KEY" match, while "long tap" does not.
            return l.contains("long") && (l.contains("press") || l.contains("key"))
        }

        // Whole seconds between the two times, never below the given minimum.
        internal fun seconds(from: Long, to: Long, least: Int = 1): Int =
            maxOf(least, Math.floorDiv(to - from, 1000L).toInt())
    }
}

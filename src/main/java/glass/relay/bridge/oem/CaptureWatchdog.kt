package glass.relay.bridge.oem

import kotlin.math.abs

/**
 * Finds where Record my day stopped without being asked to, as the phone maker's battery rules
 * often make it: the capture service leaves a mark when it starts, every [BEAT_MS] while it runs,
 * and when the wearer stops it. A silence longer than [GAP_MS] between marks of a running capture
 * is a gap. Pure: the marks, the clock and the boot time are handed in.
 */
object CaptureWatchdog {

    const val BEAT_MS = 60_000L
    const val GAP_MS = 5 * BEAT_MS

    /** Boot times read at different moments drift a little; more than this is another boot. */
    private const val BOOT_SLACK_MS = 30_000L

    enum class Kind { Start, Beat, Stop }

    /** One mark: what happened, when (wall clock), and when the phone had booted (wall clock). */
    data class Mark(val kind: Kind, val atMs: Long, val bootMs: Long)

    data class Gap(val fromMs: Long, val toMs: Long, val ongoing: Boolean, val spannedReboot: Boolean) {
        val durationMs: Long get() = toMs - fromMs
    }

    data class Report(val gaps: List<Gap>) {
        val healthy: Boolean get() = gaps.isEmpty()
    }

    /**
     * The gaps in [marks]. The last one is ongoing when capture is still [expected], no stop was
     * marked and the last mark is older than [GAP_MS] at [nowMs].
     */
    fun report(marks: List<Mark>, nowMs: Long, bootMs: Long, expected: Boolean): Report {
        val ordered = marks.sortedBy { it.atMs }
        val gaps = ArrayList<Gap>()
        ordered.zipWithNext { a, b ->
            // After a stop, silence is what the wearer asked for.
            if (a.kind != Kind.Stop && b.atMs - a.atMs > GAP_MS) {
                gaps += Gap(a.atMs, b.atMs, ongoing = false, spannedReboot = rebooted(a.bootMs, b.bootMs))
            }
        }
        val last = ordered.lastOrNull()
        if (expected && last != null && last.kind != Kind.Stop && nowMs - last.atMs > GAP_MS) {
            gaps += Gap(last.atMs, nowMs, ongoing = true, spannedReboot = rebooted(last.bootMs, bootMs))
        }
        return Report(gaps)
    }

    private fun rebooted(before: Long, after: Long) = abs(after - before) > BOOT_SLACK_MS
}

package glass.relay.app.telemetry

import android.app.Application
import android.os.Debug
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.ExitCauses
import glass.relay.bridge.diagnostics.ExitMapping

/** Performance events: aggregates per foreground, launch time and process exits. */
object Perf {
    /** Build tag attached to every perf event. */
    private const val build = "22"

    /** Files the hitch summary and the current memory use when the app goes to the background. */
    fun atBackground(app: Application) {
        // A null report files no hitch event.
        Telemetry.hitch.report()?.let { h ->
            Telemetry.events.record(
                AppEventKind.Perf,
                fields = mapOf(
                    "value" to AppEventValue.Num(h.msPerSecond),
                    "n" to AppEventValue.count(h.frames),
                    "build" to AppEventValue.Id(build),
                ),
                ms = h.scrollMs,
                name = "hitch_rate",
            )
        }
        // Total PSS in MiB at the moment we leave the foreground.
        runCatching {
            // getMemoryInfo fills the new object in place. totalPss is in KiB, so 524_288 becomes
            // 512 MiB. Anything under 1024 KiB becomes 0 and is not recorded, and any failure
            // skips the memory event.
            val mi = Debug.MemoryInfo().also(Debug::getMemoryInfo)
            val peakMiB = mi.totalPss / 1024
            if (peakMiB > 0) Telemetry.events.record(
                AppEventKind.Perf,
                fields = mapOf(
                    "value" to AppEventValue.count(peakMiB),
                    "build" to AppEventValue.Id(build),
                ),
                name = "mem_peak_mb",
            )
        }
    }

    /** Time-to-first-screen. */
    fun launchReady(ms: Long) {
        // Zero and negative durations are dropped.
        if (ms <= 0) return
        Telemetry.events.record(
            AppEventKind.Perf,
            fields = mapOf(
                "value" to AppEventValue.count(ms.toInt()),
                "n" to AppEventValue.count(1),
                "build" to AppEventValue.Id(build),
            ),
            name = "launch_ms",
        )
    }

    /** Records each mapped process exit at its own timestamp. */
    fun exits(exits: List<ExitMapping.Exit>) {
        // Each exit is stamped with the time the process ended, not with the time it is recorded.
        for (exit in exits) {
            // Exits that perfName does not map are skipped.
            val name = ExitMapping.perfName(exit) ?: continue
            Telemetry.events.recordAt(
                kind = AppEventKind.Perf,
                atMs = exit.timestampMs,
                fields = HashMap<String, AppEventValue>().apply {
                    // Each record counts exactly one exit.
                    put("value", AppEventValue.count(1))
                    put("bg", AppEventValue.Flag(ExitMapping.background(exit.importance)))
                    put("imp", AppEventValue.Id(ExitCauses.importance(exit.importance)))
                    // Only kills get a cause.
                    if (name == "exit.killed") {
                        put("cause", AppEventValue.Id(ExitCauses.killed(exit.reason, exit.description)))
                    }
                },
                name = name,
            )
        }
    }
}

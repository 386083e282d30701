package glass.relay.bridge.diagnostics

import glass.relay.bridge.oem.CaptureWatchdog

/**
 * The capture-lifecycle facts written to the event log.
 *
 * Values for `via` and `why` are checked against closed sets, so a value
 * outside them never reaches the wire.
 */
object CaptureEvents {
    /** Accepted `via` values; anything else is recorded as `user`. */
    val VIA: Set<String> = setOf("user", "boot", "receiver", "restart", "wake")

    /** Accepted `why` values; anything else is recorded as `system`. */
    val WHY: Set<String> = setOf("user", "consent", "permission", "system", "task_removed")

    /**
     * Records a capture start `via` the given source, with a `type` naming the
     * service types it carried: `device`, plus `_mic` and `_loc` when present.
     */
    fun started(
        via: String,
        microphone: Boolean,
        location: Boolean,
        events: AppEvents = AppEvents.shared,
    ) {
        // With microphone and location both set, this gives "device_mic_loc"; with neither,
        // "device".
        val type =
            buildString {
                append("device")
                if (microphone) append("_mic")
                if (location) append("_loc")
            }
        events.record(
            kind = AppEventKind.Action,
            name = "capture.start",
            outcome = AppEventOutcome.Ok,
            fields =
                mapOf(
                    "via" to AppEventValue.Id(if (via in VIA) via else "user"),
                    "type" to AppEventValue.Id(type),
                ),
        )
    }

    /**
     * Records a refused start, identified by a word derived from the error's
     * class name, never its message. [error] may be null.
     */
    fun startRefused(
        error: Throwable?,
        events: AppEvents = AppEvents.shared,
    ) {
        events.record(
            kind = AppEventKind.Action,
            name = "capture.start_refused",
            outcome = AppEventOutcome.Refused,
            fields = mapOf("err" to AppEventValue.Id(refusalWord(error))),
        )
    }

    /** Records a capture stop and who asked for it. */
    fun stopped(
        why: String,
        events: AppEvents = AppEvents.shared,
    ) {
        events.record(
            kind = AppEventKind.Action,
            name = "capture.stop",
            outcome = AppEventOutcome.Ok,
            fields = mapOf("why" to AppEventValue.Id(if (why in WHY) why else "system")),
        )
    }

    /**
     * Maps the start-time throwable to a redaction-safe identifier based on its
     * class name: fgs_not_allowed, missing_type, security, permission, or other.
     */
    fun refusalWord(error: Throwable?): String {
        // A null error yields an empty name and so falls through to "other".
        val name = error?.javaClass?.simpleName?.lowercase().orEmpty()
        return when {
            "notallowed" in name -> "fgs_not_allowed"
            "missingforegroundservicetype" in name || "invalidforegroundservicetype" in name -> "missing_type"
            // The class-name checks run first, so a SecurityException whose name also matches one
            // of them gets that more specific word.
            error is SecurityException -> "security"
            "permission" in name -> "permission"
            else -> "other"
        }
    }

    /**
     * Records one `capture.gap` perf event per gap ending after [sinceMs], in whole
     * minutes (at least 1), and returns the latest gap end noted.
     */
    fun gaps(
        report: CaptureWatchdog.Report,
        sinceMs: Long,
        events: AppEvents = AppEvents.shared,
    ): Long {
        // This starts at sinceMs, so with no new gap the same mark comes back. Passing the result
        // as the next sinceMs keeps a gap from being recorded twice, since gaps ending at or
        // before it are skipped.
        var notedTo = sinceMs
        report.gaps.forEach { gap ->
            if (gap.toMs <= sinceMs) return@forEach
            // Gaps are not assumed to be ordered, so the latest end is kept with maxOf.
            notedTo = maxOf(notedTo, gap.toMs)
            // Each event is stamped at the gap's end. Durations round down to whole minutes with a
            // floor of 1: 150_000 ms records 2, and 30_000 ms records 1.
            events.recordAt(
                kind = AppEventKind.Perf,
                atMs = gap.toMs,
                name = "capture.gap",
                fields =
                    mapOf(
                        "value" to AppEventValue.Whole(maxOf(1L, gap.durationMs / 60_000)),
                        "reboot" to AppEventValue.Flag(gap.spannedReboot),
                        "bg" to AppEventValue.Flag(true),
                    ),
            )
        }
        return notedTo
    }
}

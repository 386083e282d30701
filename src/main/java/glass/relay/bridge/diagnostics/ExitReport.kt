package glass.relay.bridge.diagnostics

import glass.relay.bridge.diagnostics.AppAct.Kind

/**
 * Turns OS exit records into bridge-diagnostics acts.
 */
object ExitReport {

    /** A residual [PendingCrash] is adopted as a crash's trace only when
     *  charged within this window of the CRASH exit. */
    const val SAME_DEATH_MS: Long = 30_000L

    /** -- Outputs of one pass: the acts to emit and the move-forward mark. -- */
    data class Result(val acts: List<AppAct>, val mark: Long)

    /** -- One pass over [exits] read at [nowMs].  [since] is the read
     *  cursor (null emits nothing and only moves the mark forward); [previous]
     *  the previous-run indexes; [pending] the residual assumed-crash trace,
     *  if any. -- */
    fun acts(
        exits: List<ExitRecord>,
        since: Long?,
        previous: PreviousRun,
        pending: PendingCrash?,
        nowMs: Long,
    ): Result {
        val cursor = since ?: nowMs
        /**
         * The mark never moves backwards: since 1000 with exits at 900 and 1500 gives 1500, and
         * with no exits it stays at the cursor (or nowMs when there is none).
         */
        val mark = maxOf(cursor, exits.maxOfOrNull { it.timestampMs } ?: Long.MIN_VALUE)
        // -- No cursor: move forward without emitting. --
        val fresh = since?.let { read -> exits.filter { read < it.timestampMs }.sortedBy { it.timestampMs } }
            ?: emptyList()
        val out = mutableListOf<AppAct>()
        var residual = pending
        /**
         * Exits are strictly newer than the cursor and oldest first, so one stamped exactly at the
         * last mark isn't emitted again, and the earliest CRASH in range adopts the residual.
         */
        for (exit in fresh) {
            val f = common(previous)
            // The cause is appended only when it is an identifier.
            f["termination"] = AppAct.Value.Id("android.${exit.reason.wire}${exit.cause?.takeIf(AppEventRules::isIdentifier)?.let { ".$it" } ?: ""}")
            when (exit.reason) {
                // -- Other exits: no act. --
                ExitReason.OTHER -> {}
                // -- Native crash: signal + up to 5 top frames. --
                ExitReason.CRASH_NATIVE -> {
                    f["signal"] = AppAct.Value.Number(exit.status.toDouble())
                    // At most five frames, keyed frame0 to frame4.
                    exit.nativeFrames.take(5).forEachIndexed { i, id -> f["frame$i"] = AppAct.Value.Id(id) }
                    out += AppAct(Kind.CRASH, exit.timestampMs, f, exit.pid)
                }
                // -- ANR: main thread, dump frames and the blocked-on frame if present. --
                ExitReason.ANR -> {
                    f["thread"] = AppAct.Value.Id("main")
                    f.putAll(CrashStack.fields(exit.trace?.let { CrashStack.anrFrames(it) } ?: emptyList()))
                    // Set after the dump fields, so the blocked-on frame replaces any frame5 they
                    // hold.
                    exit.blockedOn?.let { f["frame5"] = AppAct.Value.Id(it.identifier) }
                    out += AppAct(Kind.HANG, exit.timestampMs, f, exit.pid)
                }
                // -- Java crash: adopt a residual assumed-crash trace charged within 30 s. --
                ExitReason.CRASH -> {
                    // The window is symmetric: an exit at 100_000 adopts a record charged at
                    // 75_000 or 125_000, but not one charged at 131_000.
                    val adopt = residual?.takeIf { exit.timestampMs - it.atMs in -SAME_DEATH_MS..SAME_DEATH_MS }
                    if (adopt != null) {
                        // Added after the common fields, so the record's build, uuid and
                        // last_screen replace the previous run's.
                        f.putAll(crashFields(adopt))
                        // A pid of 0 on the exit falls back to the pid in the adopted record.
                        out += AppAct(Kind.CRASH, exit.timestampMs, f, exit.pid.takeIf { it != 0 } ?: adopt.pid)
                        // Cleared so the record feeds at most one act and isn't also emitted on
                        // its own below.
                        residual = null
                    } else {
                        out += AppAct(Kind.CRASH, exit.timestampMs, f, exit.pid)
                    }
                }
                // -- Resource or startup failure: a crash without a trace. --
                ExitReason.EXCESSIVE_RESOURCE_USAGE, ExitReason.INITIALIZATION_FAILURE -> {
                    out += AppAct(Kind.CRASH, exit.timestampMs, f, exit.pid)
                }
            }
        }
        // -- A residual record whose death isn't in the batch is delivered from
        //    the record itself, so there's no loss. --
        residual?.let {
            val f = common(previous)
            f["termination"] = AppAct.Value.Id("android.${ExitReason.CRASH.wire}")
            f.putAll(crashFields(it))
            out += AppAct(Kind.CRASH, it.atMs, f, it.pid)
        }
        // -- Acts sorted oldest first. --
        return Result(out.sortedBy { it.atMs }, mark)
    }

    /** -- Common fields, each present only when known: build, uuid,
     *  os, last_screen. -- */
    private fun common(previous: PreviousRun): MutableMap<String, AppAct.Value> {
        val f = mutableMapOf<String, AppAct.Value>()
        previous.build?.let { f["build"] = AppAct.Value.Id(CrashStack.slug(it)) }
        previous.buildId?.takeIf(AppEventRules::isHex32)?.let { f["uuid"] = AppAct.Value.Id(it) }
        previous.os?.let { f["os"] = AppAct.Value.Id(CrashStack.slug(it)) }
        previous.lastScreen?.let { f["last_screen"] = AppAct.Value.Id(it) }
        return f
    }

    /** -- Crash trace fields from the record: exception, thread, wrapper
     *  `exc`, build, uuid, last_screen and the stack frames. -- */
    private fun crashFields(crash: PendingCrash): Map<String, AppAct.Value> = buildMap {
        put("exception", AppAct.Value.Id(crash.exception))
        crash.thread?.let { put("thread", AppAct.Value.Id(it)) }
        crash.wrapper?.let { put("exc", AppAct.Value.Id(it)) }
        crash.build?.let { put("build", AppAct.Value.Id(CrashStack.slug(it))) }
        crash.buildId?.takeIf(AppEventRules::isHex32)?.let { put("uuid", AppAct.Value.Id(it)) }
        crash.lastScreen?.let { put("last_screen", AppAct.Value.Id(it)) }
        putAll(CrashStack.fields(crash.frames))
    }
}

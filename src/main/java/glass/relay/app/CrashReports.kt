/*
 * Recovers how the previous process died and arms a handler for the current one. At start it reads
 * what the last run left in one private preferences file, together with the system's exit reasons
 * since a stored mark. ExitReport turns these into acts, which go to the journal and are flushed,
 * and the file is then rewritten for this run. The installed handler saves a PendingCrash
 * synchronously, then calls the handler it replaced.
 */
package glass.relay.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.Process
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.ExitInfoReader
import glass.relay.app.telemetry.Perf
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.diagnostics.CrashFields
import glass.relay.bridge.diagnostics.CrashStack
import glass.relay.bridge.diagnostics.ExitCauses
import glass.relay.bridge.diagnostics.ExitReason
import glass.relay.bridge.diagnostics.ExitRecord
import glass.relay.bridge.diagnostics.ExitReport
import glass.relay.bridge.diagnostics.PendingCrash
import glass.relay.bridge.diagnostics.PhoneEvents
import glass.relay.bridge.diagnostics.PreviousRun
import glass.relay.bridge.diagnostics.TombstoneReader

/** Install the relay's crash reporter and recover the previous run's death. */
object CrashReports {
    /**
     * All keys share this file; rememberFront writes FRONT during a run, and the next start reads
     * it back as the previous run's last screen.
     */
    private const val PREFS = "relay.crash"
    private const val PENDING = "pending"
    private const val FRONT = "relay.journal.frontScreen"
    private const val MARK = "exit.mark"
    private const val RUN_VERSION = "run.version"
    private const val RUN_BUILD = "run.build"
    private const val RUN_OS = "run.os"
    private const val RUN_BUILD_ID = "run.build_id"

    private val os: String get() = "Android " + Build.VERSION.RELEASE

    fun start(context: Context, events: PhoneEvents) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val run = PreviousRun(
            version = prefs.getString(RUN_VERSION, null),
            build = prefs.getString(RUN_BUILD, null),
            os = prefs.getString(RUN_OS, null),
            lastScreen = prefs.getString(FRONT, null),
            buildId = prefs.getString(RUN_BUILD_ID, null),
        )
        val pending = PendingCrash.fromJson(prefs.getString(PENDING, null))
        // No mark exists until a report has succeeded once, so since is null on a first start;
        // contains is checked so the 0 default is never used.
        val since = if (prefs.contains(MARK)) prefs.getLong(MARK, 0L) else null

        // Any exception from reading exits or building the report is logged by class name and
        // yields null, which leaves the old mark in place so those exits are offered again.
        val acted = runCatching { ExitReport.acts(exits(context, since), since, run, pending, System.currentTimeMillis()) }
            .getOrElse { e ->
                Diag.w("RelayCrash", "exit reasons unreadable: ${e.javaClass.simpleName}")
                null
            }
        val writer = prefs.edit()
        if (acted != null) writer.putLong(MARK, acted.mark)
        // The pending crash is cleared on every start, whether or not the report succeeded, so it
        // is offered at most once.
        writer.remove(PENDING)
        // Removing FRONT and storing this build's identity makes the file describe the current
        // run, ready to be read as PreviousRun next time.
        writer.remove(FRONT).putString(RUN_VERSION, "1.0.18")
            .putString(RUN_BUILD, "22").putString(RUN_OS, os)
            .putString(RUN_BUILD_ID, "5c2491144ac74343503bf505a4979098").apply()

        acted?.acts?.forEach(AppJournal.shared::record)
        // Hand the exits since the last mark to Perf; failures are ignored.
        if (since != null) runCatching { Perf.exits(ExitInfoReader.since(context, since)) }
        // Send recorded acts right away.
        if (acted?.acts.orEmpty().isNotEmpty()) events.flush()

        // commit() rather than apply(): the process is about to die once the
        // upstream handler runs.
        val upstream = Thread.getDefaultUncaughtExceptionHandler()
        // The old default handler is captured first and called last, so the process still dies as
        // usual; runCatching keeps a failed save from skipping it.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val crash = PendingCrash.of(
                    throwable, System.currentTimeMillis(),
                    "1.0.18", "22",
                    "5c2491144ac74343503bf505a4979098", AppEvents.shared.currentScreen,
                    CrashFields.threadClass(thread.name, thread === Looper.getMainLooper().thread),
                    Process.myPid(),
                )
                prefs.edit().putString(PENDING, crash.toJson()).commit()
            }
            upstream?.uncaughtException(thread, throwable)
        }
    }

    /** Stores the front screen so a later crash report can name it. */
    fun rememberFront(context: Context, screen: String) {
        // Overwrites the single FRONT value, so only the latest screen is kept; the next start
        // removes it again.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(FRONT, screen).apply()
    }

    /** Empty below API 30, where the system keeps no exit reasons. */
    private fun exits(context: Context, since: Long?): List<ExitRecord> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val manager = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // A pid and maximum count of 0 ask for every recorded exit of this package, so records
        // older than the mark are included too.
        return manager.getHistoricalProcessExitReasons(context.packageName, 0, 0).map { info ->
            val reason = reasonOf(info.reason)
            // The trace is read only for ANRs and native crashes newer than the mark.
            val confirmed = since != null && info.timestamp > since &&
                (reason == ExitReason.ANR || reason == ExitReason.CRASH_NATIVE)
            // No trace is read on a first start, when since is null; a trace that is missing or
            // fails to read becomes null instead of failing the list.
            val trace = if (!confirmed) null
                else runCatching { info.traceInputStream?.use { it.readBytes() } }.getOrNull()
            // Only ANR traces are decoded as text; native-crash bytes go undecoded to
            // TombstoneReader, so a CRASH_NATIVE record's trace stays null.
            val anrTrace = if (reason == ExitReason.ANR && trace != null) trace.decodeToString() else null
            // Example: a readable ANR newer than the mark gets trace text, a cause and blockedOn;
            // an older ANR gets only the cause from its description.
            ExitRecord(
                reason = reason,
                timestampMs = info.timestamp,
                status = info.status,
                trace = anrTrace,
                pid = info.pid,
                cause = if (reason == ExitReason.ANR) ExitCauses.anr(info.description) else null,
                nativeFrames = if (reason == ExitReason.CRASH_NATIVE && trace != null) TombstoneReader.frames(trace) else emptyList(),
                blockedOn = anrTrace?.let { runCatching { CrashStack.anrBlockedOn(it) }.getOrNull() },
            )
        }
    }

    /** Maps an ApplicationExitInfo reason onto ExitReason. */
    private fun reasonOf(reason: Int): ExitReason = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> ExitReason.CRASH
        ApplicationExitInfo.REASON_ANR -> ExitReason.ANR
        ApplicationExitInfo.REASON_CRASH_NATIVE -> ExitReason.CRASH_NATIVE
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> ExitReason.EXCESSIVE_RESOURCE_USAGE
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> ExitReason.INITIALIZATION_FAILURE
        else -> ExitReason.OTHER
    }
}

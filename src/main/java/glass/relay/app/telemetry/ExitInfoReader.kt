/*
 * Reads this app's past process exits from ActivityManager and converts each record to
 * ExitMapping.Exit. Below API 30 both lookups return nothing, and any exception is swallowed, so
 * callers get null or an empty list.
 */
package glass.relay.app.telemetry

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import glass.relay.bridge.diagnostics.ExitMapping

/**
 * Reads `ActivityManager.getHistoricalProcessExitReasons()` and maps each
 * record to [ExitMapping.Exit]. Android 11+ (API 30).
 */
object ExitInfoReader {

    /** Our own exit, by pid (see [glass.relay.app.telemetry.PreviousRun]). */
    fun exitOf(context: Context, pid: Int): ExitMapping.Exit? = runCatching {
        // PreviousRun.read returns 0 when no pid was stored, and a pid of 0 would match every
        // process here, so it is rejected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || pid <= 0) return@runCatching null
        val am = context.getSystemService(ActivityManager::class.java) ?: return@runCatching null
        // Asking for at most one record keeps only the newest exit for that pid.
        am.getHistoricalProcessExitReasons(context.packageName, pid, 1)
            .firstOrNull()
            ?.let { ExitMapping.Exit(it.reason, it.status, it.importance, it.pid, it.timestamp, it.description) }
    }.getOrNull()

    /** Our exits since [sinceMs], newest last. */
    fun since(context: Context, sinceMs: Long): List<ExitMapping.Exit> = runCatching {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@runCatching emptyList<ExitMapping.Exit>()
        val am = context.getSystemService(ActivityManager::class.java) ?: return@runCatching emptyList<ExitMapping.Exit>()
        // A pid of 0 and a limit of 0 fetch every recorded exit. The filter keeps only the main
        // process's exits strictly after sinceMs.
        am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter { it.timestamp > sinceMs && it.processName == context.packageName }
            .map { ExitMapping.Exit(it.reason, it.status, it.importance, it.pid, it.timestamp, it.description) }
            .sortedBy { it.timestampMs }
    }.getOrDefault(emptyList())
}

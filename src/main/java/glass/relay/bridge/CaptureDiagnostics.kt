package glass.relay.bridge

import android.content.Context
import android.os.SystemClock
import glass.relay.bridge.diagnostics.CaptureEvents
import glass.relay.bridge.oem.CaptureWatchdog
import java.io.File

/**
 * The capture service's marks on disk, and the [CaptureWatchdog] report made from them: whether
 * Record my day has been stopped behind the wearer's back.
 */
class CaptureDiagnostics(context: Context) {

    private val context = context.applicationContext
    private val file = File(this.context.filesDir, "capture.marks")

    /** The gaps so far; the last is ongoing while Record my day is on but not running. */
    fun report(): CaptureWatchdog.Report {
        val prefs = CapturePreferences(context)
        val expected = prefs.captureEnabled && prefs.consentGranted && !RelayCaptureService.isRunning()
        return CaptureWatchdog.report(marks(), System.currentTimeMillis(), bootMs(), expected)
    }

    /** Leaves one mark, keeping the file to its last [KEEP] marks. */
    internal fun mark(kind: CaptureWatchdog.Kind) = synchronized(LOCK) {
        val line = "${kind.name} ${System.currentTimeMillis()} ${bootMs()}"
        val kept = (lines() + line).takeLast(KEEP)
        runCatching { file.writeText(kept.joinToString("\n", postfix = "\n")) }
        Unit
    }

    /** Writes each gap not yet written to the event log, once. */
    internal fun noteGaps() {
        val notes = context.getSharedPreferences(NOTES, Context.MODE_PRIVATE)
        val since = notes.getLong(KEY_NOTED, 0L)
        val noted = CaptureEvents.gaps(report(), since)
        if (noted != since) notes.edit().putLong(KEY_NOTED, noted).apply()
    }

    private fun marks(): List<CaptureWatchdog.Mark> = synchronized(LOCK) {
        lines().mapNotNull { line ->
            val parts = line.split(' ')
            if (parts.size != 3) return@mapNotNull null
            val kind = CaptureWatchdog.Kind.entries.firstOrNull { it.name == parts[0] } ?: return@mapNotNull null
            val at = parts[1].toLongOrNull() ?: return@mapNotNull null
            val boot = parts[2].toLongOrNull() ?: return@mapNotNull null
            CaptureWatchdog.Mark(kind, at, boot)
        }
    }

    private fun lines(): List<String> =
        if (file.isFile) runCatching { file.readLines().filter { it.isNotBlank() } }.getOrDefault(emptyList()) else emptyList()

    /** When the phone booted, by the wall clock. */
    private fun bootMs(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    private companion object {
        const val KEEP = 2_000
        const val NOTES = "relay.capture.diagnostics"
        const val KEY_NOTED = "gaps.noted"
        val LOCK = Any()
    }
}

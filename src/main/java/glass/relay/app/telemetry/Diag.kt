package glass.relay.app.telemetry

import android.util.Log
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventRules
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.BridgeLog
import glass.relay.bridge.diagnostics.CrashStack
import glass.relay.bridge.diagnostics.FaultLine
import glass.relay.bridge.link.PlannedRestart

/**
 * Logging for app code that also feeds the diagnostic log and fault events.
 */
object Diag {

    // Forwards bridge log lines to logcat at the matching level.
    val bridge: BridgeLog.Sink = BridgeLog.Sink { level, tag, message, exc ->
        when (level) {
            BridgeLog.Level.Error -> if (exc != null) Log.e(tag, message, exc) else Log.e(tag, message)
            BridgeLog.Level.Warn -> if (exc != null) Log.w(tag, message, exc) else Log.w(tag, message)
            BridgeLog.Level.Info, BridgeLog.Level.State ->
                if (exc != null) Log.i(tag, message, exc) else Log.i(tag, message)
            BridgeLog.Level.Debug -> if (exc != null) Log.d(tag, message, exc) else Log.d(tag, message)
        }
        // Debug and State lines are not counted.
        if (level != BridgeLog.Level.Debug && level != BridgeLog.Level.State) counted(tag, message, exc)
    }

    /**
     * Each wrapper returns the Log result, then appends the line to the diagnostic log and may
     * turn it into a fault event.
     */
    fun i(tag: String, message: String): Int = Log.i(tag, message).also { counted(tag, message, null) }
    fun w(tag: String, message: String): Int = Log.w(tag, message).also { counted(tag, message, null) }
    fun w(tag: String, message: String, error: Throwable?): Int = Log.w(tag, message, error).also { counted(tag, message, error) }
    /**
     * Without a throwable this overload has nothing to count, so only the logcat line is written.
     */
    fun w(tag: String, error: Throwable?): Int = Log.w(tag, error).also { if (error != null) counted(tag, "", error) }
    fun e(tag: String, message: String): Int = Log.e(tag, message).also { counted(tag, message, null) }
    fun e(tag: String, message: String, error: Throwable?): Int = Log.e(tag, message, error).also { counted(tag, message, error) }

    // Logs without counting.
    fun state(tag: String, message: String): Int = Log.i(tag, message)

    // Records a fault at the caller's site; an area FaultLine does not accept is dropped.
    fun fault(area: String, kind: FaultLine.Kind, error: Throwable? = null, status: Int? = null, code: Int? = null,
              reason: String? = null) {
        // An unknown area is dropped before the stack is walked for the site.
        val a = FaultLine.area(area) ?: return
        send(a, kind, site(), error?.let(CrashStack::exception), status, code, reason)
    }

    /**
     * Records a swallowed throwable as a `swallowed` fault; [site] is used only if it is an identifier.
     */
    fun swallowed(site: String, error: Throwable) =
        send("swallowed", FaultLine.Kind.Failed, site.lowercase().takeIf(AppEventRules::isIdentifier) ?: "unknown",
            CrashStack.exception(error), null, null, null)

    private fun counted(tag: String, message: String, error: Throwable?) {
        // Every counted line reaches the diagnostic log when one is set, whether or not it
        // classifies as a fault.
        Telemetry.diagLog?.append("-", tag, message, error)
        // classify without a site first; the stack is walked only for lines that classify
        FaultLine.classify(tag, message, "unknown", error) ?: return
        val line = FaultLine.classify(tag, message, site(), error) ?: return
        send(line.area, line.kind, line.site, line.exc, null, null, null, FaultLine.why(tag, message))
    }

    // The first stack frame outside Diag and BridgeLog.
    private fun site(): String = FaultLine.caller(Throwable().stackTrace) {
        // Frames of nested classes, named Diag$… or BridgeLog$…, are skipped as well.
        it == Diag::class.java.name || it.startsWith(Diag::class.java.name + "$") ||
            it == BridgeLog::class.java.name || it.startsWith(BridgeLog::class.java.name + "$")
    }

    private fun send(area: String, kind: FaultLine.Kind, site: String, exc: String?, status: Int?, code: Int?, reason: String?, why: String? = null) {
        // Faults in an area silenced by a planned restart are dropped entirely.
        if (PlannedRestart.silences(area, System.currentTimeMillis())) return
        Telemetry.events.record(AppEventKind.Fault, name = "$area.${kind.wire}",
            fields = HashMap<String, AppEventValue>().apply {
                put("site", AppEventValue.Id(site))
                // An optional field is added only when it passes its check: strings must be
                // identifiers and status must lie in the HTTP range 100..599. Failing values are
                // left out rather than sent.
                exc?.takeIf(AppEventRules::isIdentifier)?.let { put("exc", AppEventValue.Id(it)) }
                status?.takeIf { it in 100..599 }?.let { put("status", AppEventValue.Whole(it.toLong())) }
                code?.let { put("code", AppEventValue.Whole(it.toLong())) }
                reason?.takeIf(AppEventRules::isIdentifier)?.let { put("reason", AppEventValue.Id(it)) }
                why?.takeIf(AppEventRules::isIdentifier)?.let { put("why", AppEventValue.Id(it)) }
            })
    }
}

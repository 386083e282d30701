package glass.relay.app.telemetry

import android.content.Context
import android.os.Process
import glass.relay.bridge.diagnostics.AppEventPriorExit
import glass.relay.bridge.diagnostics.ExitMapping

/**
 * The pid of the previous run, kept in shared preferences so its exit can be
 * looked up through [ExitInfoReader].
 */
class PreviousRun(val pid: Int) {

    /** Maps the marker and the recorded exit, if any, to the prior exit kind. */
    fun priorExit(marker: AppEventPriorExit, exit: ExitMapping.Exit?): AppEventPriorExit =
        ExitMapping.priorExit(marker != AppEventPriorExit.Clean, exit)

    companion object {
        private const val PREFS = "relay.telemetry"
        private const val PID = "run.pid"

        fun read(context: Context): PreviousRun {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 0 when no pid was stored; exitOf returns null for that.
            return PreviousRun(prefs.getInt(PID, 0))
        }

        /** Stores this process's pid for the next run. */
        fun remember(context: Context) {
            // Call read before this, because it overwrites the previous run's pid. apply writes in
            // the background.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(PID, Process.myPid()).apply()
        }
    }
}

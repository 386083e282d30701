package glass.relay.app.day

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.day.DayRecordQueue
import glass.relay.bridge.day.NightlySync
import glass.relay.bridge.link.AppLink

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Once a day, while the phone is charging on an unmetered network, sends the
 * day's queued records. It waits up to a minute for a way to the box; if none
 * comes, the records stay queued and the outcome is logged.
 */
class DayNightlySync(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without the app object there is nothing to flush. The run still reports success.
        val app = applicationContext as? RelayApplication ?: return Result.success()
        val recording = app.dayRecording
        // Counted before any flush, so the log reports what was queued at the start.
        val stranded = recording.recorder.queue.pending().size
        if (stranded == 0) {
            // Nothing queued: log the outcome and stop.
            Diag.i(TAG, NightlySync.line(NightlySync.outcome(0, false, null)))
            return Result.success()
        }

        // Hold the link while waiting, so it stays up for the flush.
        val link = app.appLink
        link.hold(AppLink.Hold.Sync)
        try {
            var slept = 0L
            var linked = false
            var sent: DayRecordQueue.Flush? = null
            // Checks once every POLL_MS until the box is reachable or HANDOFF_WAIT_MS has passed.
            // That is at most 61 checks, about a minute.
            while (true) {
                if (app.conversation.boxRequest != null || slept >= HANDOFF_WAIT_MS) {
                    // Read again here, so a link that appears on the last check still counts.
                    linked = app.conversation.boxRequest != null
                    if (linked) {
                        // The flush runs on the IO dispatcher, off the worker's own thread.
                        sent = withContext(Dispatchers.IO) { recording.flushNow() }
                    }
                    break
                }
                delay(POLL_MS)
                slept += POLL_MS
            }
            Diag.i(
                TAG,
                NightlySync.line(NightlySync.outcome(stranded, linked, sent)),
            )
        } finally {
            // Released even if the flush throws, so the hold never outlives the run.
            link.release(AppLink.Hold.Sync)
        }
        // This is success whether or not the records went out. Records left queued wait for the
        // next run.
        return Result.success()
    }

    companion object {
        private const val POLL_MS = 1_000L

        /** How long to wait for a way to the box before giving up for the night. */
        private const val HANDOFF_WAIT_MS = 60_000L

        private const val TAG = "RelaySync"

        fun schedule(context: Context) {
            // Charging and on an unmetered network, so the drain stays off
            // mobile data.
            val constraints = Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build()

            // Runs once per 24 hours, at some point in the last 8 hours of each period.
            val request = PeriodicWorkRequest.Builder(
                DayNightlySync::class.java,
                24,
                TimeUnit.HOURS,
                8,
                TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .build()

            // Best-effort: a refused enqueue is only logged.
            runCatching {
                // KEEP leaves an already scheduled sync alone, so calling this again does not
                // reset its timer.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "glass.relay.nightly-sync",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            }.onFailure {
                Diag.w(TAG, "$TAG: the nightly sync could not be armed — ${it.message}")
            }
        }
    }
}

package glass.relay.app.telemetry

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodic background delivery of queued app events.
 *
 *  Runs only while the app is not in the foreground, and never fails: a failed delivery is
 *  swallowed and the worker still reports success.
 */
internal class AppEventsWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Nothing to do while the app is in the foreground.
        if (Telemetry.isForeground()) return Result.success()
        // Even if delivery fails this returns SUCCESS; the next periodic run tries again.
        runCatching { Telemetry.events.deliverInBackground() }
        return Result.success()
    }

    companion object {
        /**
         * This is a unique work name. Combined with KEEP, it makes repeated calls to schedule,
         * such as one on every start, leave the existing job alone.
         */
        private const val NAME = "relay.app-events"

        /** Enqueues the periodic delivery job, needing a network connection and a battery that
         *  is not low. */
        fun schedule(context: Context) {
            // A due run waits until there is a connection and the battery is not low.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // The job becomes due within the last 10 minutes of each 30-minute period, so at about
            // minute 20 to 30.
            val request = PeriodicWorkRequest.Builder(
                AppEventsWorker::class.java,
                30L, TimeUnit.MINUTES,   // repeat interval…
                10L, TimeUnit.MINUTES,   // …and the flex window at its end.
            ).setConstraints(constraints).build()

            // KEEP, never REPLACE: an already scheduled job is left as it is.
            runCatching {
                // Any failure here, such as WorkManager not being initialised, is logged and never
                // reaches the caller.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            }.onFailure { Diag.w("RelayEvents", "the delivery job could not be armed", it) }
        }
    }
}

package glass.relay.app.live

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import glass.relay.app.MainActivity
import glass.relay.app.R
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.live.ActivityBoard
import glass.relay.bridge.live.ActivityUpdate
import glass.relay.bridge.live.JobCardPlan
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.live.LiveOpen
import glass.relay.bridge.live.NotifyFrame
import glass.relay.bridge.live.PhoneNotification
import glass.relay.bridge.push.RemotePush
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * The phone's notices: the ones the app posts itself, the box's `notify` frames, the alert pushes,
 * the job cards a pushed activity carries, and where a tapped notice leads once the app opens.
 */
class LiveNotices(private val app: Context) : RelaydLink.Listener {

    private val notifier = NotificationManagerCompat.from(app)

    /** The job cards up now; guarded by itself. */
    private val board = ActivityBoard()

    private val _opened = MutableStateFlow<LiveOpen?>(null)

    /** The tap the app was last opened from, until the shell has gone there ([consumed]). */
    val opened: StateFlow<LiveOpen?> = _opened

    /** Whether a notice can be seen: the app-wide switch and, from Android 13, the grant. */
    fun notificationsAllowed(): Boolean {
        if (!notifier.areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /** Posts [notice] now; false when notices are off or the post is refused. */
    fun local(notice: PhoneNotification): Boolean {
        if (!notificationsAllowed()) return false
        channels()
        val note = NotificationCompat.Builder(app, NOTIFY_CHANNEL)
            .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
            .setContentTitle(notice.title)
            .setContentText(notice.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.body))
            .setAutoCancel(true)
            .setSilent(!notice.playSound)
            .apply { notice.threadId?.let { setGroup(it) } }
            .setContentIntent(tap(notice.identifier, notice.open))
            .build()
        return post(notice.identifier, note)
    }

    /** The box's `notify` frame: posted as it presents itself, in front or away. */
    override fun onFrame(envelope: RelayEnvelope) {
        NotifyFrame.decode(envelope)?.let { local(it.presentation) }
    }

    /** An alert push: shown unless the app is in front and this kind is not shown there. */
    fun pushed(push: RemotePush.Alert, id: String) {
        val identifier = push.identifier(id)
        if (Telemetry.isForeground() && !push.presentsInForeground(identifier)) return
        local(push.presentation(identifier, ::word))
    }

    /** A pushed activity: the job card it carries goes up, changes or comes down. */
    fun applyRemote(payload: JSONObject) {
        val update = ActivityUpdate.decode(payload) ?: run {
            Diag.i(TAG, "a pushed activity that does not hold up was dropped")
            return
        }
        val effects = synchronized(board) { board.apply(update) }
        for (effect in effects) when (effect) {
            is ActivityBoard.Effect.Start, is ActivityBoard.Effect.Update, is ActivityBoard.Effect.Finish ->
                card(JobCardPlan.of(effect.update, System.currentTimeMillis(), false))
            is ActivityBoard.Effect.Yield, is ActivityBoard.Effect.Orphan -> takeDown(cardTag(effect.update.job))
        }
    }

    /** Removes the notice posted under [identifier]. */
    fun takeDown(identifier: String) = notifier.cancel(identifier, ID)

    /** The app was opened by [intent]; a tapped notice's destination is kept for the shell. */
    fun open(intent: Intent?) {
        val kind = intent?.getStringExtra(EXTRA_KIND) ?: return
        _opened.value = LiveOpen.of(kind, intent.getStringExtra(EXTRA_ID))
    }

    /** The shell has gone where [open] asked. */
    fun consumed() {
        _opened.value = null
    }

    private fun card(plan: JobCardPlan) {
        if (!notificationsAllowed()) return
        channels()
        val state = app.getString(
            when (plan.state) {
                ActivityUpdate.State.Working -> R.string.live_working
                ActivityUpdate.State.Waiting -> R.string.live_waiting
                ActivityUpdate.State.Done -> R.string.live_done
                ActivityUpdate.State.Failed -> R.string.live_failed
                ActivityUpdate.State.Cancelled -> R.string.live_stopped
            },
        )
        val line = when (val r = plan.remaining) {
            JobCardPlan.Remaining.LongerThanUsual -> app.getString(R.string.live_longer)
            JobCardPlan.Remaining.Dash -> app.getString(R.string.live_dash)
            is JobCardPlan.Remaining.Countdown, is JobCardPlan.Remaining.Since ->
                if (plan.trace == JobCardPlan.TraceLine.Starting) app.getString(R.string.live_starting) else plan.trace.english()
        }
        val tag = cardTag(plan.job)
        val note = NotificationCompat.Builder(app, LIVE_CHANNEL)
            .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
            .setContentTitle(plan.headline.ifEmpty { state })
            .setContentText(if (plan.headline.isEmpty()) line else "$state · $line")
            .setOngoing(plan.ongoing)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setTimeoutAfter(plan.timeoutMs)
            .apply { plan.perMille?.let { setProgress(1000, it, false) } }
            .setContentIntent(tap(tag, plan.open))
            .build()
        post(tag, note)
    }

    private fun tap(identifier: String, open: LiveOpen): PendingIntent {
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_KIND, open.kind())
            .putExtra(EXTRA_ID, open.id())
        return PendingIntent.getActivity(
            app, identifier.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun post(identifier: String, note: android.app.Notification): Boolean = try {
        notifier.notify(identifier, ID, note)
        true
    } catch (refused: RuntimeException) {
        Diag.i(TAG, "a notice was refused: ${refused.javaClass.simpleName}")
        false
    }

    /** Makes sure both channels exist; creating one again changes nothing. */
    internal fun channels() {
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel(NOTIFY_CHANNEL, app.getString(R.string.live_notify_channel), NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = app.getString(R.string.live_notify_channel_about) },
                NotificationChannel(LIVE_CHANNEL, app.getString(R.string.live_channel), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = app.getString(R.string.live_channel_about) },
            ),
        )
    }

    /** A push's title key as this build words it, or null when it has no such word. */
    private fun word(key: String): String? =
        app.resources.getIdentifier(key, "string", app.packageName).takeIf { it != 0 }?.let(app::getString)

    companion object {
        private const val TAG = "RelayLive"
        private const val ID = 7

        /** The channel of notices that need the user; shared with the open-link and steer notes. */
        const val NOTIFY_CHANNEL = "relay.notify"
        const val LIVE_CHANNEL = "relay.live"

        /** Where a tapped notice's [LiveOpen] rides. */
        const val EXTRA_KIND = "relay.live.kind"
        const val EXTRA_ID = "relay.live.id"

        private fun cardTag(job: String) = "live.job.$job"
    }
}

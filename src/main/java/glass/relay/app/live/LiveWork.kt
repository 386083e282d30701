package glass.relay.app.live

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import glass.relay.app.MainActivity
import glass.relay.app.R
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.push.RemotePush
import glass.relay.bridge.work.LiveWorkActivityBoard
import glass.relay.bridge.work.LiveWorkWords
import glass.relay.bridge.work.WorkActivityState
import glass.relay.bridge.work.WorkRoute

/**
 * The live-work card the work pushes keep up to date: [LiveWorkActivityBoard] decides when it
 * goes up, changes and comes down; this posts it as one ongoing notice.
 */
class LiveWork(private val app: Context, private val live: LiveNotices) {

    private val board = LiveWorkActivityBoard()
    private val notifier = NotificationManagerCompat.from(app)

    /** One work push. */
    fun applyRemote(push: RemotePush.Work) {
        val now = System.currentTimeMillis()
        val effects = synchronized(board) {
            if (push.event == RemotePush.Work.Event.END) {
                val up = board.running
                board.ended()
                if (up) listOf(LiveWorkActivityBoard.Effect.End) else emptyList()
            } else {
                board.apply(push.state, push.state.waiting + push.state.working, Telemetry.isForeground(), now)
            }
        }
        for (effect in effects) when (effect) {
            is LiveWorkActivityBoard.Effect.Start -> show(effect.state, push, now)
            is LiveWorkActivityBoard.Effect.Update -> show(effect.state, push, now)
            LiveWorkActivityBoard.Effect.End -> notifier.cancel(TAG, ID)
        }
    }

    private fun show(state: WorkActivityState, push: RemotePush.Work, now: Long) {
        if (!live.notificationsAllowed()) return
        live.channels()
        val title = push.alertTitle.ifEmpty { state.text.ifEmpty { state.name } }
        val body = push.alertBody.ifEmpty { state.why }
        val note = NotificationCompat.Builder(app, if (push.alerts) LiveNotices.NOTIFY_CHANNEL else LiveNotices.LIVE_CHANNEL)
            .setSmallIcon(glass.relay.bridge.R.drawable.ic_relay_capture)
            .setContentTitle(title.ifEmpty { app.getString(R.string.work_live) })
            .setContentText(body)
            .setOngoing(push.event != RemotePush.Work.Event.END)
            .setOnlyAlertOnce(!push.alerts)
            .setSilent(!push.alertSound)
            .apply { push.dismissAtMs?.let { setTimeoutAfter((it - now).coerceAtLeast(1L)) } }
            .apply { opens(state)?.let(::setContentIntent) }
            .apply {
                if (LiveWorkWords.offersSend(state)) {
                    val send = Intent(app, WorkSendReceiver::class.java)
                        .setAction(WorkSendReceiver.SEND)
                        .putExtra(WorkSendReceiver.EXTRA_PROPOSAL, state.proposal)
                    addAction(
                        0, app.getString(R.string.job_send),
                        PendingIntent.getBroadcast(app, ID, send, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                    )
                }
            }
            .build()
        try {
            notifier.notify(TAG, ID, note)
        } catch (refused: RuntimeException) {
            Diag.i(TAG, "the live-work card was refused: ${refused.javaClass.simpleName}")
        }
    }

    /** A tap opens the work route [LiveWorkWords.opens] names, as a `relay://work/...` link. */
    private fun opens(state: WorkActivityState): PendingIntent? {
        val route = LiveWorkWords.opens(state) ?: return null
        val (kind, id) = when (route) {
            is WorkRoute.Proposal -> "proposal" to route.id
            is WorkRoute.Job -> "job" to route.id
            is WorkRoute.Output -> "output" to route.id
        }
        val link = Uri.Builder().scheme("relay").authority("work").appendPath(kind).appendPath(id).build()
        val intent = Intent(Intent.ACTION_VIEW, link, app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(app, ID, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private companion object {
        const val TAG = "relay.live.work"
        const val ID = 8
    }
}

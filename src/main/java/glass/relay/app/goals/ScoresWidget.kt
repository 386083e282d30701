package glass.relay.app.goals

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import glass.relay.bridge.goals.ScoresSnapshotStore
import glass.relay.bridge.goals.ScoresWidgetFace

import androidx.glance.appwidget.updateAll

import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ScoresWidget {

    /**
     * SupervisorJob keeps one failed redraw from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )

    /** The snapshot file lives in the app's files dir. */
    fun store(context: Context) = ScoresSnapshotStore(context.filesDir)

    /**
     * Stores [payload] and redraws the face, but only when the store changed.
     */
    fun apply(context: Context, payload: Any?) {
        if (store(context).apply(payload)) redraw(context)
    }

    fun redraw(context: Context) {
        // The coroutine may outlive the caller, so it holds only the application context.
        val appContext = context.applicationContext
        scope.launch {
            // Failures are swallowed, so a redraw error never reaches the caller.
            runCatching { ScoresGlanceWidget().updateAll(appContext) }
        }
    }

    /**
     * Schedules a widget update broadcast for the face's next change, as long
     * as at least one widget is placed.
     */
    internal fun scheduleMidnight(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ScoresWidgetReceiver::class.java))
        // With no placed widgets, no alarm is set.
        if (ids.isEmpty()) return
        val intent = Intent(context, ScoresWidgetReceiver::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        // A fixed request code of 0 yields the same PendingIntent each time, so each call replaces
        // the previous alarm and refreshes its widget ids.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Inexact, non-waking alarm: the update lands once the device is awake.
        alarms.set(
            AlarmManager.RTC,
            ScoresWidgetFace.nextChange(ZonedDateTime.now()).toInstant().toEpochMilli(),
            pending,
        )
    }
}

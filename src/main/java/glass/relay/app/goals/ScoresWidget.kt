/*
 * Keeps a home-screen Scores widget in step with a stored snapshot and draws it with Glance. A
 * payload goes through apply into a ScoresSnapshotStore in the files dir, and only a reported
 * change leads to redraw. Redraw bumps a shared counter and asks every ScoresGlanceWidget to
 * update on a background scope. scheduleMidnight sets a broadcast alarm to ScoresWidgetReceiver
 * for the face's next change. ScoresFace picks the layout by face kind, with colours taken from
 * the light and dark design tokens.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import glass.relay.app.MainActivity
import glass.relay.app.R
import glass.relay.bridge.design.Appearance

object ScoresWidget {

    /**
     * SupervisorJob keeps one failed update from cancelling the scope, so later redraws can still
     * launch; Dispatchers.Default keeps the update off the caller's thread.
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
        // When the store reports no change, the widget is left as it is and no update is launched.
        if (store(context).apply(payload)) redraw(context)
    }

    /** Counts the redraws: a running widget session reads it, so each redraw draws the stored snapshot again. */
    internal val redrawn = mutableIntStateOf(0)

    /**
     * Takes the application context because the launched coroutine can outlive the caller's
     * context.
     */
    fun redraw(context: Context) {
        val appContext = context.applicationContext
        // Bumped synchronously, before the launch, so a running session sees the change even if
        // updateAll is slow or fails.
        redrawn.intValue++
        scope.launch {
            // runCatching swallows any update failure, so the failure never reaches the scope or
            // the caller.
            runCatching { ScoresGlanceWidget().updateAll(appContext) }
        }
    }

    /**
     * Schedules a widget update broadcast for the face's next change, as long
     * as at least one widget is placed.
     */
    internal fun scheduleMidnight(context: Context) {
        // Without an AlarmManager, nothing is scheduled.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ScoresWidgetReceiver::class.java))
        // With no placed widgets, no alarm is set at all.
        if (ids.isEmpty()) return
        val intent = Intent(context, ScoresWidgetReceiver::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
        // refreshes the ids extra, and set replaces the earlier alarm instead of stacking another.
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

/** A day/night ColorProvider built from the light and dark design tokens, forced fully opaque. */
private fun token(pick: (Appearance.Tokens) -> Int): ColorProvider = ColorProvider(
    day = Color(pick(Appearance.LIGHT_TOKENS) or 0xFF000000.toInt()),
    night = Color(pick(Appearance.DARK_TOKENS) or 0xFF000000.toInt())
)

/**
 * Each read builds a fresh provider from the tokens. The alpha mask makes a token like 0x00336699
 * draw as 0xFF336699.
 */
private val ground: ColorProvider
    get() = token { it.ground }

private val ink: ColorProvider
    get() = token { it.ink }

private val inkMid: ColorProvider
    get() = token { it.inkMid }

/** The Scores face: an empty state while there is nothing yet or no goal, otherwise the shown
 *  scores. Tapping anywhere opens the app. */
@Composable
internal fun ScoresFace(face: ScoresWidgetFace) {
    val context = LocalContext.current
    // Shown faces anchor top-start so the text lines stack downward while the weighted spacer
    // pushes the figures to the bottom; both empty states centre the icon and message.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ground)
            .padding(16.dp)
            .clickable(actionStartActivity<MainActivity>(actionParametersOf())),
        verticalAlignment = if (face is ScoresWidgetFace.Shown) Alignment.Top
        else Alignment.CenterVertically,
        horizontalAlignment = if (face is ScoresWidgetFace.Shown) Alignment.Start
        else Alignment.CenterHorizontally
    ) {
        // The when covers the three face kinds: two empty states with their own icon and message,
        // and Shown.
        when (face) {
            ScoresWidgetFace.Nothing -> Empty(
                R.drawable.ic_widget_nothing, context.getString(R.string.widget_scores_nothing_yet)
            )
            ScoresWidgetFace.NeedsGoal -> Empty(
                R.drawable.ic_widget_flag, context.getString(R.string.widget_scores_needs_goal)
            )
            is ScoresWidgetFace.Shown -> {
                val size = LocalSize.current
                // The size threshold sets medium: at 300dp wide, the title gets 2 lines and the
                // figures 34sp; at 200dp, they get 1 line and 28sp.
                Shown(face, size.width >= 250.dp)
            }
        }
    }
}

@Composable
private fun Empty(icon: Int, text: String) {
    // The icon is decorative, so it has no content description; the message below carries the
    // meaning.
    Image(
        provider = ImageProvider(icon), contentDescription = null,
        modifier = GlanceModifier.size(28.dp), colorFilter = ColorFilter.tint(inkMid)
    )
    Spacer(GlanceModifier.height(8.dp))
    Text(text, maxLines = 2, style = TextStyle(color = inkMid, fontSize = 14.sp))
}

@Composable
private fun ColumnScope.Shown(face: ScoresWidgetFace.Shown, medium: Boolean) {
    val context = LocalContext.current
    // Without a date line, the bottleneck label is shown instead.
    val line = face.dateLine?.let { context.getString(R.string.widget_scores_dated, it) }
        ?: context.getString(R.string.widget_scores_bottleneck)
    Text(line, maxLines = 1, style = TextStyle(color = inkMid, fontSize = 14.sp))

    Spacer(GlanceModifier.height(4.dp))
    Text(
        text = face.title ?: context.getString(R.string.widget_scores_no_bottleneck),
        maxLines = if (medium) 2 else 1,
        style = TextStyle(
            // The "no bottleneck" fallback rides the quiet ink.
            color = if (face.title == null) inkMid else ink,
            fontSize = 17.sp, fontWeight = FontWeight.Medium
        )
    )

    // An empty move adds neither the spacer nor the text, so the title sits directly above the
    // flexible gap.
    if (face.move.isNotEmpty()) {
        Spacer(GlanceModifier.height(4.dp))
        Text(face.move, maxLines = 2, style = TextStyle(color = inkMid, fontSize = 14.sp))
    }

    // Takes all leftover column height, which places the figures block at the widget's bottom
    // edge.
    Spacer(GlanceModifier.defaultWeight())
    // Calibrating shows a single day-of-total line; Scores shows the two figures side by side.
    when (val figures = face.figures) {
        is ScoresWidgetFace.Figures.Calibrating -> Text(
            text = context.getString(R.string.goals_calibrating_day, figures.day, figures.of),
            maxLines = 1, style = TextStyle(color = inkMid, fontSize = 14.sp)
        )
        is ScoresWidgetFace.Figures.Scores -> Row {
            // Progress comes first, then energy, with a 16dp gap between them.
            Figure(context.getString(R.string.score_progress), figures.progress, medium)
            Spacer(GlanceModifier.width(16.dp))
            Figure(context.getString(R.string.score_energy), figures.energy, medium)
        }
    }
}

@Composable
private fun Figure(label: String, value: String, medium: Boolean) {
    Column {
        Text(label, maxLines = 1, style = TextStyle(color = inkMid, fontSize = 14.sp))
        // A "—" value is drawn in the quiet ink so a missing figure reads softer; any other value
        // uses the full ink.
        Text(
            value, maxLines = 1,
            style = TextStyle(
                color = if (value == "—") inkMid else ink,
                fontSize = if (medium) 34.sp else 28.sp, fontWeight = FontWeight.Bold
            )
        )
    }
}

package glass.relay.app.goals

import androidx.compose.runtime.Composable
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
import glass.relay.bridge.goals.ScoresWidgetFace

/** A day/night ColorProvider built from the light and dark design tokens, forced fully opaque. */
private fun token(pick: (Appearance.Tokens) -> Int): ColorProvider = ColorProvider(
    day = Color(pick(Appearance.LIGHT_TOKENS) or 0xFF000000.toInt()),
    night = Color(pick(Appearance.DARK_TOKENS) or 0xFF000000.toInt())
)

/**
 * The getter rebuilds the provider on each read rather than caching it.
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
    // Shown scores read from the top-left, while both empty states sit centred. The click covers
    // the whole face and passes no parameters.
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
        // Nothing and NeedsGoal differ only in their icon and message.
        when (face) {
            ScoresWidgetFace.Nothing -> Empty(
                R.drawable.ic_widget_nothing, context.getString(R.string.widget_scores_nothing_yet)
            )
            ScoresWidgetFace.NeedsGoal -> Empty(
                R.drawable.ic_widget_flag, context.getString(R.string.widget_scores_needs_goal)
            )
            is ScoresWidgetFace.Shown -> {
                val size = LocalSize.current
                // A width of 250dp or more selects the medium layout: a two-line title and 34sp
                // figures instead of one line and 28sp.
                Shown(face, size.width >= 250.dp)
            }
        }
    }
}

@Composable
private fun Empty(icon: Int, text: String) {
    // The icon has no content description and takes the same quiet tint as the text under it.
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

    // An empty move drops both the text and its spacer, so no gap is left.
    if (face.move.isNotEmpty()) {
        Spacer(GlanceModifier.height(4.dp))
        Text(face.move, maxLines = 2, style = TextStyle(color = inkMid, fontSize = 14.sp))
    }

    // The weighted spacer takes the leftover height and pins the figures to the bottom. That is
    // why Shown extends ColumnScope.
    Spacer(GlanceModifier.defaultWeight())
    when (val figures = face.figures) {
        is ScoresWidgetFace.Figures.Calibrating -> Text(
            text = context.getString(R.string.goals_calibrating_day, figures.day, figures.of),
            maxLines = 1, style = TextStyle(color = inkMid, fontSize = 14.sp)
        )
        is ScoresWidgetFace.Figures.Scores -> Row {
            // Both figures take the same medium flag, so their value sizes always match.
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
        // A value of exactly an em dash is drawn in the quiet ink instead of the full ink.
        Text(
            value, maxLines = 1,
            style = TextStyle(
                color = if (value == "—") inkMid else ink,
                fontSize = if (medium) 34.sp else 28.sp, fontWeight = FontWeight.Bold
            )
        )
    }
}

package glass.relay.app.goals

import android.content.Context
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import glass.relay.bridge.goals.ScoresWidgetFace

/**
 * The Scores home-screen widget: the face decided from the stored snapshot, redrawn when the
 * scores change and at the next midnight, when the face's date line moves on.
 */
class ScoresGlanceWidget : GlanceAppWidget() {
    /** The face reads the placed size, so the medium layout can take a wider widget. */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        ScoresWidget.scheduleMidnight(context)
        // Read inside the composition, and again at each redraw: an update of a running session
        // alone recomposes nothing whose state is unchanged.
        provideContent { ScoresFace(remember(ScoresWidget.redrawn.intValue) { ScoresWidgetFace.face(ScoresWidget.store(context).read()) }) }
    }
}

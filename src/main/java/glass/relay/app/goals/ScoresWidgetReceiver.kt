package glass.relay.app.goals

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The app widget receiver that hosts [ScoresGlanceWidget]. */
class ScoresWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Each receiver instance creates and holds its own widget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = ScoresGlanceWidget()
}

package glass.relay.app.viewer

import androidx.compose.ui.geometry.Offset
import glass.relay.bridge.work.WorkAnchor

/**
 * A note being drafted in the viewer: the work anchor it belongs to, an
 * optional point on the screen, its words, and whether they were spoken.
 */
internal data class ViewerNoteDraft(
    val anchor: WorkAnchor,
    val point: Offset?,
    val words: String,
    val spoken: Boolean,
)

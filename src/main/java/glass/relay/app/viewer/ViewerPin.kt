package glass.relay.app.viewer

import androidx.compose.ui.geometry.Offset

import glass.relay.bridge.work.WorkRect

/**
 * A pin set in the preview: its [number], its [words], and where it sits,
 * as a [rect] or a [point], either of which may be missing.
 */
data class ViewerPin(
    val id: String,
    val number: Int,
    val words: String,
    val rect: WorkRect?,
    val point: Offset?,
)

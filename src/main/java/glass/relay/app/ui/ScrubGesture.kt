package glass.relay.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import glass.relay.app.telemetry.tapped
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/** Press-and-drag seeking on the seek bar: each move scrubs to the finger's
 *  fraction of the bar width, and the release ends the scrub at the last
 *  position. */
internal suspend fun AwaitPointerEventScope.scrubGesture(
    playback: VideoPlayback,
    width: MutableFloatState,
) {
    // requireUnconsumed = false lets a press already consumed elsewhere still start a scrub;
    // consuming it keeps parent gestures from also acting.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var last = down.position.x
    // The fraction is passed unclamped: x = 150 on a 300-wide bar scrubs to 0.5.
    playback.scrub(last.toDouble() / width.floatValue.toDouble())
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull { it.id == down.id }
        // Only the first pointer is tracked; lifting it or losing its change ends the scrub.
        if (change == null || !change.pressed) break
        last = change.position.x
        change.consume()
        playback.scrub(last.toDouble() / width.floatValue.toDouble())
        event = awaitPointerEvent()
    }
    tapped("media.scrub", ControlKind.FIELD, AppEventTapStyle.Plain) {
        playback.endScrub(last.toDouble() / width.floatValue.toDouble())
    }()
}

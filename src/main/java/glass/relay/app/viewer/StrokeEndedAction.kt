/*
 * Turns a finished stroke's point list into a call to strokeEnded with the held stage and player.
 */
package glass.relay.app.viewer

import androidx.compose.ui.geometry.Offset
import glass.relay.bridge.viewer.ViewerPlayer

internal class StrokeEndedAction(
    private val stage: ViewerStage,
    private val player: ViewerPlayer,
) : (List<Offset>) -> Unit {
    override fun invoke(p1: List<Offset>) = strokeEnded(stage, player, p1)
}

/*
 * Forwards a tap position to tappedAt together with the held stage and player.
 */
package glass.relay.app.viewer

import androidx.compose.ui.geometry.Offset
import glass.relay.bridge.viewer.ViewerPlayer

internal class TapAction(
    private val stage: ViewerStage,
    private val player: ViewerPlayer,
) : (Offset) -> Unit {
    override fun invoke(p1: Offset) = tappedAt(stage, player, p1)
}

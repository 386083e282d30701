/*
 * Fills an animated content slot for a shown KnowConfirm state by drawing KnowFoot with the
 * conversation model.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.meet.KnowConfirm

@Composable
private fun AnimatedContentScope.KnowPortraitContent(
    shown: KnowConfirm.Shown,
    model: FirstConversationModel,
) {
    KnowFoot(model, shown)
}

/*
 * Lays out one ScorePill per shown focus inside a flow row. A pill is on when its focus id is in
 * the picked set, and a tap goes to the model.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.meet.MeetFocus

@Composable
internal fun FlowRowScope.ProgressCardContent(
    shown: List<MeetFocus>,
    open: Boolean,
    model: FirstConversationModel,
    picked: State<Set<String>>,
) {
    // Reading picked.value here makes this recompose when the picked set changes; index and id go
    // to arrives.
    shown.forEachIndexed { i, focus ->
        ScorePill(
            focus = focus,
            on = focus.id in picked.value,
            lit = open,
            modifier = Modifier.arrives(i, focus.id),
        ) { model.pickFocus(focus.id) }
    }
}

/*
 * Renders the body of an opportunity card for one time-back phase, using a conversation model, the
 * current activity list, a flag for whether another opportunity follows, and the opportunity row.
 * The invoke operator is an extension on AnimatedContentScope, so it is meant to run as animated
 * content keyed on the phase. Each control only forwards to a model method and keeps no state.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.meet.MeetActivity
import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.TimeBackMoment
import glass.relay.bridge.steer.ControlKind

/**
 * The opportunity card's animated content: what the card shows for each time-back phase.
 */
internal class OpportunityCardPhaseContent(
    private val model: FirstConversationModel,
    private val doing: List<MeetActivity>,
    private val hasNext: Boolean,
    private val row: MeetOpportunity,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(now: TimeBackMoment.Phase) {
        // The Shown phase draws nothing, so the card body is empty while an opportunity is shown.
        when (now) {
            TimeBackMoment.Phase.Offered -> {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Set up passes the model only the row's id, while the quieter decline below
                    // passes the whole row to moveOn, the same call the move-on pill makes.
                    MeetPill(
                        label = stringResource(R.string.meet_timeback_set_up),
                        primary = true,
                        id = "meet.timeback.set_up",
                        kind = ControlKind.ANSWER,
                        onClick = { model.setUp(row.id) },
                    )
                    SheetQuiet(
                        stringResource(R.string.meet_timeback_not_this_one),
                        id = "meet.timeback.not_this_one",
                        kind = ControlKind.ANSWER,
                        onClick = { model.moveOn(row) },
                    )
                }
            }
            is TimeBackMoment.Phase.Connecting -> {
                // The connect row gets the proposal carried by the Connecting phase, and its
                // callback reports that proposal's id back to the model.
                MeetConnectRow(model, now.proposal, stringResource(R.string.meet_timeback_connect_first)) {
                    model.timeBackConnected(now.proposal.id)
                }
            }
            TimeBackMoment.Phase.Looking -> {
                // Shows live activity when there is any; with an empty list it falls back to the
                // plain looking line.
                if (doing.isNotEmpty()) {
                    MeetActivityFeed(doing, Modifier.fillMaxWidth())
                } else {
                    LookingLine(false)
                }
            }
            // The same line as in Looking, but with its flag set to true for the long wait.
            TimeBackMoment.Phase.LookingLong -> LookingLine(true)
            is TimeBackMoment.Phase.Shown -> {}
            is TimeBackMoment.Phase.Kept, TimeBackMoment.Phase.On -> {
                // Offers moving on only when there is another opportunity after this one.
                if (hasNext) {
                    MeetPill(
                        label = stringResource(R.string.meet_timeback_next_one),
                        primary = false,
                        kind = ControlKind.ANSWER,
                        id = "meet.timeback.move_on",
                        onClick = { model.moveOn(row) },
                    )
                }
            }
        }
    }
}

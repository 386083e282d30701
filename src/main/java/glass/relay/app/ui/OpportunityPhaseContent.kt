/*
 * Renders one opportunity row for an animated time-back phase by handing the row and the phase to
 * TimeBackSaid.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.TimeBackMoment

internal class OpportunityPhaseContent(private val row: MeetOpportunity) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        phase: TimeBackMoment.Phase,
    ) {
        TimeBackSaid(row, phase)
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.TimeBackMoment

/**
 * All four pre-result phases share "why", so moving among them leaves the key, and the reason line
 * below, unchanged.
 */
private fun saidKey(phase: TimeBackMoment.Phase): String = when (phase) {
    TimeBackMoment.Phase.Offered,
    TimeBackMoment.Phase.Looking,
    TimeBackMoment.Phase.LookingLong,
    is TimeBackMoment.Phase.Connecting,
    -> "why"

    is TimeBackMoment.Phase.Shown -> "shown"

    is TimeBackMoment.Phase.Kept -> "kept"

    TimeBackMoment.Phase.On -> "on"
}

private fun actKey(phase: TimeBackMoment.Phase): String = when (phase) {
    TimeBackMoment.Phase.Offered -> "offered"

    is TimeBackMoment.Phase.Connecting -> "connect:" + phase.proposal.id

    TimeBackMoment.Phase.Looking -> "looking"

    TimeBackMoment.Phase.LookingLong -> "long"

    is TimeBackMoment.Phase.Shown -> "shown"

    is TimeBackMoment.Phase.Kept,
    TimeBackMoment.Phase.On,
    -> "next"

}

@Composable
private fun TimeBackSaid(opportunity: MeetOpportunity, phase: TimeBackMoment.Phase) {
    when (phase) {
        TimeBackMoment.Phase.Offered,
        TimeBackMoment.Phase.Looking,
        TimeBackMoment.Phase.LookingLong,
        is TimeBackMoment.Phase.Connecting,
        -> {
            val reason = opportunity.shown.below
            // With no reason, these phases render nothing.
            if (reason != null) {
                Text(
                    text = reason,
                    color = Palette.inkMid,
                    style = RelayType.body,
                )
            }
        }

        is TimeBackMoment.Phase.Shown -> ProvenLine(phase.result)

        is TimeBackMoment.Phase.Kept -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val result = phase.result
            // A Kept phase without a result shows only the kept line.
            if (result != null) ProvenLine(result)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (phase.on) {
                    Icon(
                        imageVector = Icons.Outlined.Repeat,
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(top = 2.dp),
                        tint = Palette.inkMid,
                    )
                }
                Text(text = phase.kept, color = Palette.inkMid, style = RelayType.meta)
            }
        }

        TimeBackMoment.Phase.On ->
            ProvenLine(stringResource(R.string.meet_timeback_on))
    }
}

@Composable
private fun LookingLine(refining: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!refining) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = Palette.inkMid,
            )
        }
        Text(
            text = stringResource(
                if (refining) R.string.meet_timeback_looking_long
                else R.string.meet_timeback_looking,
            ),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}

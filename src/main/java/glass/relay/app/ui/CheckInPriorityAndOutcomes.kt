/*
 * Shows a check-in ask's optional priority heading above one row of outcome chips bound to a
 * shared draft state. Selection is read from the draft's outcome, and each tap writes back a copy
 * with only the outcome changed.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCheckInDraft
import glass.relay.bridge.goals.LoopOutcome
import glass.relay.bridge.steer.ControlKind

/**
 * The check-in ask's priority, if it has one, then one chip per outcome
 * choice; tapping a chip stores that outcome in the draft.
 */
@Composable
internal fun CheckInPriorityAndOutcomes(
    ask: LoopCheckInAsk,
    draft: MutableState<LoopCheckInDraft>,
) {
    // A null priority draws no heading, leaving just the chip row.
    ask.priority?.let {
        Text(it, color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // All choices share one row with equal weights, so each chip narrows as choices are added;
        // the subtitle carries the outcome's wire value.
        LoopOutcome.choices.forEach { outcome ->
            Chip(
                label = outcomeWord(outcome),
                selected = draft.value.outcome == outcome,
                kind = ControlKind.FIELD,
                tag = "loop.checkin.outcome",
                subtitle = outcome.wire,
                modifier = Modifier.weight(1f),
                onClick = { draft.value = draft.value.copy(outcome = outcome) },
            )
        }
    }
}

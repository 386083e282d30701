package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCheckInDraft
import glass.relay.bridge.goals.LoopSleepPick
import glass.relay.bridge.steer.ControlKind

/**
 * The sleep row of the check-in sheet: an hours picker that also offers an empty choice, and a
 * minutes picker that is enabled only while the sleep pick takes minutes. A value that is not set
 * is shown as an em dash.
 */
@Composable
internal fun SleepPickers(draftState: MutableState<LoopCheckInDraft>) {
    // Assigning through this delegate replaces the whole draft in draftState, so every reader of
    // the state recomposes.
    var draft by draftState
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Read once per composition: each onSelect below rebuilds draft.sleep from this snapshot,
        // changing only the picked field.
        val sleep = draft.sleep
        // A null option leads the list so the hours can be cleared; it is labelled with
        // sleep_hours_none, while the shown value is an em dash.
        Picker(
            value = sleep.hours?.let { stringResource(R.string.duration_h, it) } ?: "—",
            choices = listOf(null) + LoopSleepPick.HOUR_CHOICES,
            label = { it?.let { h -> stringResource(R.string.duration_h, h) }
                ?: stringResource(R.string.sleep_hours_none) },
            tag = "loop.checkin.sleep_hours",
            choiceId = "loop.checkin.sleep_hours.pick",
            kind = ControlKind.SET,
            enabled = true,
            onPick = { draft = draft.copy(sleep = sleep.copy(hours = it)) },
            modifier = Modifier.weight(1f),
        )
        // Shown and selectable only while the pick takes minutes; otherwise the em dash hides
        // whatever sleep.minutes holds.
        Picker(
            value = if (sleep.picksMinutes) stringResource(R.string.duration_min, sleep.minutes) else "—",
            choices = LoopSleepPick.MINUTE_CHOICES,
            label = { stringResource(R.string.duration_min, it) },
            tag = "loop.checkin.sleep_minutes",
            choiceId = "loop.checkin.sleep_minutes.pick",
            kind = ControlKind.SET,
            enabled = sleep.picksMinutes,
            onPick = { draft = draft.copy(sleep = sleep.copy(minutes = it)) },
            modifier = Modifier.weight(1f),
        )
    }
}

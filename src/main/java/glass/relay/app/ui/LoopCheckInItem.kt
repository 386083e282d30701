/*
 * Holds one LoopDay and, when invoked from a composable, renders it as a single settings row with
 * no click handler.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.LoopDay

/** Read-only row showing the outcome the day was checked in with. */
internal class LoopCheckInItem(private val day: LoopDay) {
    @Composable
    operator fun invoke() {
        // No onClick argument is given here, and the value text comes from outcomeWord applied to
        // the day's outcome.
        SettingsRow(
            icon = Icons.Outlined.TaskAlt,
            title = stringResource(R.string.loop_checked_in),
            value = outcomeWord(day.outcome),
        )
    }
}

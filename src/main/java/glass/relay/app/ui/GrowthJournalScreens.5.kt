package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.goals.GrowthPastGoal
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.goals.GrowthWire
import glass.relay.bridge.steer.ControlKind
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Status and closing day of a past goal joined into one line, or null when neither is known.
@Composable
private fun pastLine(goal: GrowthPastGoal): String? {
    val status = when (goal.status) {
        GrowthPastGoal.Status.Done -> stringResource(R.string.growth_done)
        GrowthPastGoal.Status.Dropped -> stringResource(R.string.growth_dropped)
        GrowthPastGoal.Status.Unknown -> null
    }
    val closed = goal.closedAt?.let { millis ->
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
        // The year appears only when the closing day falls in a different year from today; both
        // days are taken in the device's current zone.
        dateText(day, if (day.year == LocalDate.now(zone).year) "dMMMM" else "dMMMMy")
    }
    // An empty join becomes null, so a goal with no status and no closing time gives no line; with
    // both it reads status, " · ", date.
    return listOfNotNull(status, closed).joinToString(" · ").takeIf { it.isNotEmpty() }
}

@Composable
private fun GrowthEarlier(working: Boolean, onLoad: () -> Unit) {
    // While loading, the pill is replaced, so onLoad cannot be triggered again until working turns
    // false.
    if (working) GrowthWorking(R.string.growth_earlier)
    else Pill(stringResource(R.string.growth_earlier), false, true,
        "growth.earlier", ControlKind.SET, true, onClick = onLoad)
}

@Composable
fun GrowthAddSheet(which: GrowthAdding, state: GrowthState?, actions: GrowthActions, onClose: () -> Unit) {
    when (which) {
        GrowthAdding.Pages -> GrowthPagesSheet(actions, onClose)
        GrowthAdding.Habit -> GrowthHabitSheet(actions, onClose)
        GrowthAdding.Entry -> {
            // Keyed on actions, so the lambda is rebuilt only when actions changes.
            val write = remember(actions) {
                { body: String, title: String?, done: (GrowthResult?) -> Unit ->
                    val command = GrowthWire.journalTyped(body, title)
                    // When journalTyped yields no command, done gets null and nothing runs.
                    if (command == null) done(null) else actions.run(command, done)
                }
            }
            GrowthTextSheet(R.string.growth_write_entry, "", true, onClose, write)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GrowthSheet(title: Int, onClose: () -> Unit, content: @Composable () -> Unit) {
    TrackScreen("sheet.growth.growth_sheet")
    // The sheet skips the half-height state and opens fully expanded.
    ModalBottomSheet(onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.ground) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(title), style = RelayType.title, color = Palette.ink)
            content()
        }
    }
}

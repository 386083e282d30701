package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.steer.ControlKind

/**
 * The field shows value, not the last pick, so the caller must update value from onPick for a new
 * choice to appear.
 */
@Composable
internal fun <T> Picker(
    value: String,
    choices: List<T>,
    label: @Composable (T) -> String,
    tag: String,
    choiceId: String,
    kind: ControlKind,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onPick: (T) -> Unit,
) {
    // Whether the drop-down is open; it closes on an outside tap or a pick.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // The collapsed field showing the current value.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(Palette.surface, RoundedCornerShape(10.dp))
                .tapClickable(tag, ControlKind.SET, enabled = enabled, onClick = { open = true })
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Only the color reflects enabled; the current value is shown either way.
            Text(
                value,
                color = if (enabled) Palette.ink else Palette.inkDim,
                fontSize = 16.sp,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = Palette.raised,
        ) {
            // Choices are listed in the given order; an empty list opens an empty menu.
            choices.forEach { choice ->
                val item = choice?.toString() ?: "none"
                // The semantics text is the choice's toString, or "none" for a null choice,
                // independent of the visible label. The menu closes before onPick runs.
                TrackedDropdownMenuItem(
                    choiceId, kind,
                    text = { Text(label(choice), color = Palette.ink, fontSize = 15.sp) },
                    onClick = {
                        open = false
                        onPick(choice)
                    },
                    semanticsText = item,
                )
            }
        }
    }
}

/** The localized text describing why a loop request failed. */
@Composable
fun faultLine(f: LoopResult.Failure): String = stringResource(
    when (f) {
        // With no else branch, a new Failure case will not compile until it gets a string here.
        LoopResult.Failure.NoAnswer -> R.string.loop_fault_no_answer
        LoopResult.Failure.NotConnected -> R.string.loop_fault_not_connected
        LoopResult.Failure.NotAvailable -> R.string.loop_fault_not_available
        LoopResult.Failure.DidNotWork -> R.string.loop_fault_did_not_work
    }
)

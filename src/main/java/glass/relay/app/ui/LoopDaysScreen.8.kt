package glass.relay.app.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.steer.ControlKind

// Performs the commands one after another starting at index, recording each one that succeeds;
// the first failure ends the run, and running past the last command marks the sheet done.
private fun checkInSheetSend(
    perform: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    phase: MutableState<SheetPhase>,
    sent: SnapshotStateList<LoopCommand>,
    commands: List<LoopCommand>,
    index: Int,
) {
    // An empty list lands here on the first call, so the sheet goes straight to Done with nothing
    // recorded.
    if (index >= commands.size) {
        phase.value = SheetPhase.Done
        return
    }
    // The next command starts only inside this callback, so commands never overlap. If perform
    // calls back synchronously, each command adds a stack frame.
    perform(commands[index]) { failure ->
        if (failure != null) {
            // Returning here without recursing leaves every later command unperformed.
            phase.value = SheetPhase.Failed(failure)
        } else {
            // Only successes are recorded, so after a failure sent holds exactly the commands
            // before the failing one.
            sent.add(commands[index])
            checkInSheetSend(perform, phase, sent, commands, index + 1)
        }
    }
}

@Composable
private fun SheetWord(@StringRes labelRes: Int) {
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(labelRes), color = Palette.inkMid, fontSize = 17.sp)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, color = Palette.inkMid, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** A selectable tap-target chip. */
@Composable
fun Chip(
    label: String,
    selected: Boolean,
    tag: String,
    kind: ControlKind,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(if (selected) Palette.ink else Palette.surface, RoundedCornerShape(10.dp))
            .tapClickable(tag, kind, subtitle, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Palette.ground else Palette.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

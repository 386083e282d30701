/*
 * Picks one of three bodies from the teardown row's state: a progress title while reading, a
 * tappable row that opens the ready card, or a column with a study or retry control. The two
 * MutableState holders are shared with the caller. The button's click writes them, and so does the
 * failure callback passed to onRun. The next recomposition reads them to choose between the
 * starting line and the button, and to show the stored fault.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopTeardownRow
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.runTeardown
import glass.relay.bridge.steer.ControlKind
import androidx.compose.ui.res.stringResource

/**
 * The body shown inside the teardown's [DaysGroup]: reading progress, a ready card to open,
 * or the start / retry controls with the last fault.
 */
internal class TeardownRowContent(
    private val row: LoopTeardownRow?,
    private val onOpenCard: (String) -> Unit,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val studying: MutableState<Boolean>,
    private val teardownFault: MutableState<LoopResult.Failure?>,
) {
    /**
     * Any row that is neither Reading nor Ready, including null, lands in the else branch. There,
     * only Start gets the study wording and glyph; every other value gets the failure wording and
     * error icon.
     */
    @Composable operator fun invoke() {
        // A local copy that the when conditions smart-cast, so the Reading and Ready branches can
        // read done, total and card.
        val row = row
        when {
            // Still reading: show progress once the total is known.
            row is LoopTeardownRow.Reading -> SettingsRow(
                icon = teardownGlyph,
                title = if (row.total > 0) {
                    // For example, done 3 and total 10 fill the count string with 3 and 10; a
                    // total of 0 or less keeps the plain reading title.
                    stringResource(R.string.card_reading_count, row.done, row.total)
                } else stringResource(R.string.card_reading),
            )
            // A card is ready; tapping the row opens it.
            row is LoopTeardownRow.Ready -> SettingsRow(
                icon = teardownGlyph,
                title = row.card.headline ?: stringResource(R.string.card_title),
                hint = row.card.period.text(),
                kind = ControlKind.GO,
                onClick = remember(row, onOpenCard) { { onOpenCard(row.card.id) } },
                id = "loop.teardown.open",
            )
            // Not started yet, or failed: offer to study (or try again) and show the last fault.
            else -> Column(
                modifier = Modifier.padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (row == LoopTeardownRow.Start) teardownGlyph
                        else Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Palette.ink,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = if (row == LoopTeardownRow.Start) stringResource(R.string.card_title)
                        else stringResource(R.string.card_failed),
                        color = Palette.ink, fontSize = 16.sp,
                    )
                }
                // While a study is starting, show a line instead of the button.
                if (studying.value) {
                    // Shown while studying is true, which also hides the button, so no second run
                    // can be sent from this row until the failure callback clears the flag.
                    Text(stringResource(R.string.card_starting), color = Palette.inkMid, fontSize = 14.sp)
                } else {
                    PillButton(
                        text = stringResource(if (row == LoopTeardownRow.Start) R.string.card_study
                        else R.string.loop_try_again),
                        kind = ControlKind.SEND,
                        onClick = remember(onRun) {
                            {
                                // Set before the call so the next recomposition swaps the button
                                // for the starting line; the failure callback is the only place in
                                // this class that sets it back to false.
                                studying.value = true
                                // Cleared first so a fault from an earlier attempt is not shown
                                // during the new one.
                                teardownFault.value = null
                                onRun(LoopWire.runTeardown()) { failure ->
                                    studying.value = false
                                    teardownFault.value = failure
                                }
                            }
                        },
                        id = "loop.teardown.study",
                    )
                }
                // Shown under either the button or the starting line whenever a fault is stored,
                // and formatted by faultLine.
                teardownFault.value?.let {
                    Text(faultLine(it), color = Palette.inkMid, fontSize = 14.sp)
                }
            }
        }
    }
}

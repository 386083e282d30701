/*
 * Renders one aisle section of a grocery list as a card with a header and one checkbox row per
 * entry. Tapping a row builds a wire command from the list id, the entry index and the negated
 * flag. If a command comes back, the row updates locally at once and the command is handed to
 * runOnMain. The caller owns listState and resultState, and the failure callback writes to both,
 * so the shared list may have changed before it runs.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.fitness.FitnessGroceryList
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessWire
import glass.relay.bridge.fitness.GroceryAisle
import glass.relay.bridge.steer.ControlKind

/**
 * One aisle card in the grocery list: the section header, then each
 * entry as a tappable checkbox row. A check flips the flag locally
 * first and sends the explicit checked flag; a failed result restores
 * that entry's flag and keeps the result.
 */
internal class GroceryCardItem(
    private val words: Map<GroceryAisle, String>,
    private val section: FitnessGroceryList.Section,
    private val current: FitnessGroceryList,
    private val listState: MutableState<FitnessGroceryList?>,
    private val actions: FitnessActions,
    private val resultState: MutableState<FitnessResult?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card {
            // getValue throws if words has no label for this aisle, so the caller's map must cover
            // every aisle that appears.
            Text(
                words.getValue(section.aisle),
                color = Palette.inkMid,
                style = RelayType.meta,
            )
            for ((i, entry) in section.entries) {
                // The remember keys include current and entry, so a new list or entry rebuilds the
                // lambda rather than keeping a stale snapshot of the flag.
                val onClick = remember(current, i, entry, listState, actions) {
                    {
                        val command = FitnessWire.groceriesCheck(
                            current.id, i, !entry.checked,
                        )
                        // A null command means nothing is sent and the local flag stays unchanged.
                        if (command != null) {
                            // Writes the copy from checking before sending, so the row shows the
                            // new state at once; for example, an unchecked entry shows as checked
                            // immediately.
                            listState.value = current.checking(i, !entry.checked)
                            runOnMain(actions, command) { r ->
                                if (!r.ok) {
                                    // Restores only this entry's flag on the latest list, so
                                    // other local flips made after it stay.
                                    val latest = listState.value
                                    // If the list was replaced by one with another id, index i may
                                    // point elsewhere, so the entry is left alone; otherwise it
                                    // returns to the captured entry.checked, for example false
                                    // after a failed check.
                                    if (latest != null && latest.id == current.id) {
                                        listState.value = latest.checking(i, entry.checked)
                                    }
                                    // Only failures are published; a successful result leaves
                                    // resultState unchanged.
                                    resultState.value = r
                                }
                            }
                        }
                    }
                }
                // The 44dp minimum height keeps the touch target usable; the entry index serves as
                // the telemetry detail.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .tapClickable(
                            "fitness.groceries_screen",
                            ControlKind.SET,
                            i.toString(),
                            role = Role.Checkbox,
                            onClick = onClick,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 28dp slot holds the check or circle glyph so entry text lines up
                    // across rows.
                    Text(
                        if (entry.checked) "\u2713" else "\u25CB",
                        Modifier.width(28.dp),
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                    // Checked entries use the dimmer ink to set them apart from open ones.
                    Text(
                        entry.line(locale()),
                        color = if (entry.checked) Palette.inkMid else Palette.ink,
                        style = RelayType.body,
                    )
                }
            }
        }
    }
}

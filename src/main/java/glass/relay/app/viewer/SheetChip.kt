/*
 * Draws one tappable sheet tab inside a lazy list. It reads the caller's selected-sheet index and
 * highlights itself when that index matches its own. On tap it writes its own index there and
 * clears the from/to cell selection held in the other two states. Chips that share these states
 * re-render when the index changes.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.OutputTable
import glass.relay.bridge.viewer.ViewerNotes

/** One sheet chip; tapping it shows that sheet and clears the cell selection. */
@Composable internal fun LazyItemScope.SheetChip(i: Int, indexState: MutableIntState, fromState: MutableState<ViewerNotes.Cell?>, toState: MutableState<ViewerNotes.Cell?>, table: OutputTable) {
    val current = indexState.intValue
    val chipShape = CircleShape
    val selected = i == current
    // Clearing both ends of the selection stops a range picked on the old sheet from carrying over
    // to the new one.
    val pick = { indexState.intValue = i; fromState.value = null; toState.value = null }
    // The outer box keeps a 44dp touch target while the visible pill is 32dp tall. The selected
    // semantics lets accessibility services announce the current tab.
    Box(Modifier.heightIn(min = 44.dp).tapClickable("viewer.sheet.chip", ControlKind.SET, i.toString(), role = Role.Tab, onClick = pick).semantics { this.selected = selected }, contentAlignment = Alignment.Center) {
        // An unnamed sheet falls back to a 1-based label, so index 0 is shown as sheet 1.
        val name = table.sheets[i].name ?: stringResource(R.string.viewer_sheet_n, i + 1)
        val style = RelayType.meta.copy(fontWeight = FontWeight.SemiBold)
        // A selected chip inverts its colors: ground-colored text on ink, instead of ink text on
        // surface.
        val contentColor = if (selected) Palette.ground else Palette.ink
        val bg = if (selected) Palette.ink else Palette.surface
        // Clip comes before background so the fill takes the circle shape, and the padding sits
        // inside the fill.
        Text(name, style = style, color = contentColor,
            modifier = Modifier
                .clip(chipShape)
                .background(bg)
                .heightIn(min = 32.dp)
                .padding(horizontal = 12.dp, vertical = 7.dp))
    }
}

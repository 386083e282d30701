/*
 * Draws a row of tabs, one per FitnessRange entry, that both shows and sets the range held in
 * rangeState. The selected tab gets a raised background and full ink, and the others are
 * transparent with mid ink. Tapping a tab writes its option into rangeState, which recomposes the
 * row so the highlight moves.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.fitness.FitnessRange
import glass.relay.bridge.steer.ControlKind

import java.util.Locale

private class ProgressTabRangeItem(
    private val rangeState: MutableState<FitnessRange>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tabs follow FitnessRange's declaration order. Each tab reports the same control
                // id with ControlKind.SET and the option name lowercased under Locale.ROOT, so
                // Quarter becomes "quarter" on any device locale. Clip comes before background so
                // the highlight is rounded, and padding comes after tapClickable so the padded
                // area is tappable. The click lambda is remembered per rangeState and option.
                FitnessRange.entries.forEach { option ->
                    Text(
                        text = stringResource(
                            when (option) {
                                // This when must cover every entry, so a new FitnessRange entry
                                // needs its own string here before this compiles.
                                FitnessRange.Quarter -> R.string.fitness_range_quarter
                                FitnessRange.Half -> R.string.fitness_range_half
                                FitnessRange.Year -> R.string.fitness_range_year
                                FitnessRange.All -> R.string.fitness_range_all
                            }
                        ), modifier = Modifier
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (option == rangeState.value) Palette.raised else Color.Transparent
                            )
                            .tapClickable(
                                "fitness.progress_tab.weight", ControlKind.SET,
                                option.name.lowercase(Locale.ROOT),
                                role = Role.Tab,
                                onClick = remember(rangeState, option) { { rangeState.value = option } },
                            )
                            .padding(12.dp),
                        color = if (option == rangeState.value) Palette.ink else Palette.inkMid,
                        style = RelayType.button,
                    )
                }
            }
        }
}

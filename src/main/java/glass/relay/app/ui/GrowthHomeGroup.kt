/*
 * Emits the home rows in a fixed order: one per home goal, then one per curiosity, then a
 * suggested row and a past row, each shown only on its condition. Goal and curiosity taps pass ids
 * to `openPage`, while the suggested row calls `reopen` instead. Counts are formatted as integers
 * for the given locale, so 1234 past items show that locale's digit grouping.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.steer.ControlKind
import java.text.NumberFormat
import java.util.Locale

/**
 * The home rows: goals, curiosities, the suggested count when there are proposals, and the past
 * count when there is any.
 */
internal class GrowthHomeGroup(
    private val state: GrowthState,
    private val locale: Locale,
    private val reopen: () -> Unit,
    private val openPage: (GrowthPage) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each goal tap passes both the id and the goal object to `GrowthPage.Goal`, and the
        // goal's value text comes from `goalValue` with the locale.
        state.homeGoals.forEach { goal ->
            GrowthRow(
                glyph = Icons.Outlined.Flag,
                title = goal.text,
                value = goalValue(goal, locale),
                controlName = "growth.goal",
                controlKind = ControlKind.GO,
                controlId = goal.id,
                onClick =
                    remember(openPage, goal) {
                        { openPage(GrowthPage.Goal(goal.id, goal)) }
                    },
            )
        }
        // A curiosity with no topic is titled with a dash, and one with no due-card count shows no
        // value.
        state.curiosities.forEach { track ->
            GrowthRow(
                glyph = Icons.Outlined.Explore,
                title = track.topic ?: "—",
                value = track.dueCards?.let { stringResource(R.string.growth_due, it) },
                controlName = "growth.curiosity",
                controlKind = ControlKind.GO,
                controlId = track.id,
                onClick =
                    remember(openPage, track) {
                        { openPage(GrowthPage.Curiosity(track.id)) }
                    },
            )
        }
        // Shown only when at least one proposal exists; its value is the proposal count, and the
        // tap goes to `reopen` rather than to a page.
        if (state.proposals.isNotEmpty()) {
            GrowthRow(
                glyph = Icons.Outlined.Lightbulb,
                title = stringResource(R.string.growth_suggested),
                value = NumberFormat.getIntegerInstance(locale).format(state.proposals.size),
                controlName = "growth.suggested",
                controlKind = ControlKind.GO,
                onClick = reopen,
            )
        }
        // Hidden when `past` is zero or below. With a count of 3, the row shows "3" and opens the
        // past page.
        if (state.past > 0) {
            GrowthRow(
                glyph = Icons.Outlined.History,
                title = stringResource(R.string.growth_past),
                value = NumberFormat.getIntegerInstance(locale).format(state.past),
                controlName = "growth.past",
                controlKind = ControlKind.GO,
                onClick =
                    remember(openPage) {
                        { openPage(GrowthPage.Past) }
                    },
            )
        }
    }
}

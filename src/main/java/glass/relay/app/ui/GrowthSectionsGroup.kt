/*
 * Emits one row for each `GrowthSection` entry, in enum order. Both `when` blocks are expressions,
 * so a new entry will not compile until it is handled in each. Each row's value is taken from the
 * state and is null when the state has nothing for that section. Tapping a row opens the matching
 * page.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthSection
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * One row per section — listen, journal, habits — with its value taken from the state: the ready
 * count, the journal day text, or the habits done out of the total.
 */
internal class GrowthSectionsGroup(
    private val state: GrowthState,
    private val openPage: (GrowthPage) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        GrowthSection.entries.forEach { section ->
            val value =
                when (section) {
                    // A null `listenReady` leaves the Listen row without a value.
                    GrowthSection.Listen -> state.listenReady?.let { stringResource(R.string.growth_ready, it) }
                    GrowthSection.Journal -> state.journalDay()?.let { dayText(it) }
                    // Habits show done against total, so 2 of 5 calls `habitCount(2, 5)`.
                    GrowthSection.Habits -> state.habitsCount()?.let { habitCount(it.done, it.of) }
                }
            // `controlId` is the enum name lowercased with `Locale.ROOT`, so `Habits` becomes
            // "habits" whatever the device locale.
            GrowthRow(
                glyph = sectionGlyph(section),
                title = stringResource(sectionTitle(section)),
                value = value,
                controlName = "growth.section",
                controlKind = ControlKind.GO,
                controlId = section.name.lowercase(Locale.ROOT),
                onClick =
                    remember(openPage, section) {
                        {
                            openPage(
                                when (section) {
                                    GrowthSection.Listen -> GrowthPage.Listen
                                    GrowthSection.Journal -> GrowthPage.Journal
                                    GrowthSection.Habits -> GrowthPage.Habits
                                },
                            )
                        }
                    },
            )
        }
    }
}

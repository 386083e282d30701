/*
 * Taps the second of two side-by-side pills in two places. One is Accept on a weekly review
 * proposal, the other is the more control for a new habit's days a week. The first test checks
 * that the loop.command the relay hears names the proposal and the accepted decision. The second
 * steps the count twice and expects the label for two days a week.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.heard
import glass.relay.app.showsText
import glass.relay.app.tapTag
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The second of two pills side by side gets its share of the row, so it can be tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class SidePillsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for the text before clicking, as each tap here follows a screen change.
     */
    private fun tap(text: String) {
        compose.showsText(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun aProposalOfTheWeeklyReviewIsAccepted() = PairedApp(
        """{"loop": {"available": true, "enabled": true, "today": "2026-01-05", "day": {"date": "2026-01-05"},
            "review": {"week": {"from": "2025-12-29", "to": "2026-01-04"},
                       "body": {"proposals": [{"id": "p1", "title": "Write before email", "why": "Mornings are quiet"}]}}}}""",
        before = { RevealSeen.set(it, "2026-01-05") },
    ).use { paired ->
        tap(paired.app.getString(R.string.tab_goals))
        // The review opens from its title on the Goals board, the same route RowScreensTest takes.
        tap(paired.app.getString(R.string.review_title))

        // Accept is the pill whose tap the test's premise is about.
        tap(paired.app.getString(R.string.decision_accept))

        // The decision travels in the payload's args, holding the proposal id and the decision
        // word.
        val args = paired.heard("loop.command").getAsJsonObject("args")
        assertEquals("p1", args.get("proposal").asString)
        assertEquals("accepted", args.get("decision").asString)
    }

    @Test
    fun aNewHabitsDaysAWeekAreStepped() = PairedApp(
        """{"growth": {"available": true, "today": "2026-01-05"}}""",
    ).use { paired ->
        tap(paired.app.getString(R.string.tab_life))
        tap(paired.app.getString(R.string.life_tile_growth))
        // growth.add opens the choice in which the habit entry is then tapped by its label.
        compose.tapTag("growth.add")
        tap(paired.app.getString(R.string.growth_add_habit))

        // The test expects these two taps to reach the label for two days a week.
        compose.tapTag("growth.habit.more")
        compose.tapTag("growth.habit.more")

        compose.showsText(paired.app.getString(R.string.growth_days_a_week, 2))
    }
}

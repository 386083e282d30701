/*
 * Checks two screens fed by relay payloads. The first is the Day tab's timeline, built from one
 * moment placed on the device's current day. The second is the weekly review opened from the Goals
 * board, where a verdict card and a proposal card are both expected to show.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.showsText
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Screens whose rows are drawn by row classes, opened from MainActivity with the box's rows in them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class RowScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theDayTabShowsTheRecordedDaysTimeline() {
        // The day comes from the real clock, so the payload's date is the device's today whatever
        // day the test runs.
        val today = LocalDate.now()
        // Nine o'clock local time as an Instant, which prints in ISO-8601 UTC form in the JSON.
        // The end time adds 1200 seconds, which is twenty minutes.
        val nine = today.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()
        PairedApp(
            """{"day": {"date": "$today", "moments": [{"id": "m1", "startedAt": "$nine", "endedAt": "${nine.plusSeconds(1200)}",
                "kind": "conversation", "title": "Coffee with Ana"}]}}""",
        ).use { paired ->
            compose.onNodeWithText(paired.app.getString(R.string.tab_day)).performClick()
            // The moment's title showing is the test's proof that the timeline was built from the
            // payload.
            compose.showsText("Coffee with Ana")
        }
    }

    @Test
    fun theWeeklyReviewOpensFromTheGoalsBoardWithItsCards() {
        // The Loop here has a day and a review but no scores. The reveal is marked seen for its
        // today so that the board shows at once.
        PairedApp(
            """{"loop": {"available": true, "enabled": true, "today": "2026-01-05", "day": {"date": "2026-01-05"},
                "review": {"week": {"from": "2025-12-29", "to": "2026-01-04"},
                           "body": {"verdicts": [{"title": "Morning runs", "verdict": "keep", "reason": "Slept better"}],
                                    "proposals": [{"id": "p1", "title": "Write before email", "why": "Mornings are quiet"}]}}}}""",
            before = { RevealSeen.set(it, "2026-01-05") },
        ).use { paired ->
            compose.onNodeWithText(paired.app.getString(R.string.tab_goals)).performClick()
            compose.showsText(paired.app.getString(R.string.review_title))
            // The review title is waited for, then clicked, because the board composes only after
            // the tab switch.
            compose.onNodeWithText(paired.app.getString(R.string.review_title)).performClick()
            compose.showsText("Morning runs")
            compose.showsText("Write before email")
        }
    }
}

/*
 * Opens Growth from the Life tab on a relay serving one active goal, then taps the goal and waits
 * for its why text to show.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.showsText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Growth against the box's Growth state, from MainActivity through the Life tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class GrowthScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits until the text is shown before clicking, so taps that cross a screen change don't race
     * the composition.
     */
    private fun tap(text: String) {
        compose.showsText(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun aGoalOfTheBoxOpensItsOwnPage() = PairedApp(
        """{"growth": {"available": true, "today": "2026-01-05",
            "goals": [{"id": "g1", "text": "Speak Spanish", "status": "active", "horizon": "near", "why": "For the trip in May"}]}}""",
    ).use { paired ->
        tap(paired.app.getString(R.string.tab_life))
        // The Growth tile is on the Life screen, so it can only be found after the Life tap above.
        tap(paired.app.getString(R.string.life_tile_growth))

        tap("Speak Spanish")

        // The goal's why text is what this test takes as proof that the goal's own page is open.
        compose.showsText("For the trip in May")
    }
}

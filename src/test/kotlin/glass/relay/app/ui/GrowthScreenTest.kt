package glass.relay.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.standin.StandInData
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Growth against the box's Growth state, through the hub and the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class GrowthScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val data = StandInData(JsonParser.parseString(
        """{"box": {"id": "box-1", "token": "box-token"},
            "growth": {"available": true, "today": "2026-01-05",
                       "goals": [{"id": "g1", "text": "Speak Spanish", "status": "active", "horizon": "near", "why": "For the trip in May"}]}}"""
    ).asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    @Test
    fun aGoalOfTheBoxOpensItsOwnPage() {
        val stand = StandInHub(data).also { stand = it }
        val hub = stand.hub
        compose.setContent {
            val goals by hub.goals.collectAsState()
            GrowthScreen(goals, hub.growthActions) {}
        }
        // Asked once the link is up; the screen asks on open too.
        hub.askForGoals()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Speak Spanish")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Speak Spanish").performClick()

        compose.waitUntil(10_000) { compose.onAllNodes(hasText("For the trip in May")).fetchSemanticsNodes().isNotEmpty() }
    }
}

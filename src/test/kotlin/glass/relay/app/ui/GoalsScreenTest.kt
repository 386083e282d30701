package glass.relay.app.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.goals.ScoresWidget
import glass.relay.app.waitFor
import glass.relay.bridge.goals.ScoresWidgetFace
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Goals tab against the box's Loop, through the hub and the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class GoalsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val data = StandInData(JsonParser.parseString(
        """{"box": {"id": "box-1", "token": "box-token"},
            "loop": {"available": true, "enabled": true, "today": "2026-01-05",
                     "day": {"date": "2026-01-05", "priority": "Ship the beta"},
                     "scores": {"date": "2026-01-05",
                                "bottleneck": {"rank": 1, "title": "Launch note unwritten", "goal": "Ship the beta", "move": "Draft the note"},
                                "progress": {"value": 62}, "energy": {"value": 70},
                                "today": {"date": "2026-01-05", "moves": [{"id": "m1", "kind": "move", "text": "Write the launch note"}]}}}}"""
    ).asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    /** The hub on a link to the stand-in relay, opened. */
    private fun connected(): Pair<ConversationHub, StandInRelay> {
        val stand = StandInHub(data).also { stand = it }
        // The day's reveal was seen already, so the board shows at once.
        RevealSeen.set(stand.app, "2026-01-05")
        return stand.hub to stand.relay
    }

    private fun showGoals(hub: ConversationHub, checkInAsked: String? = null) {
        compose.setContent {
            val goals by hub.goals.collectAsState()
            GoalsScreen(
                goals, {}, hub::askForGoals, hub::markMove, {}, {}, hub::turnOnLoop, hub::retryLoop,
                onCommand = hub::runLoop, checkInAsked = checkInAsked,
            )
        }
    }

    @Test
    fun theBoardShowsTheBottleneckAndATappedMoveIsMarkedOnTheBox() {
        val (hub, relay) = connected()
        showGoals(hub)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Launch note unwritten")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Write the launch note").performScrollTo().performClick()

        waitFor("the box hears the mark") { relay.heard.any { it.get("type")?.asString == "loop.command" } }
        val mark = relay.heard.last { it.get("type")?.asString == "loop.command" }.getAsJsonObject("payload")
        assertEquals("score.correct", mark.get("verb").asString)
        assertEquals("move", mark.getAsJsonObject("args").get("target").asString)
        assertEquals("2026-01-05", mark.getAsJsonObject("args").get("date").asString)
    }

    @Test
    fun theBoxsScoresReachTheWidgetsFace() {
        val (hub, _) = connected()
        val app = ApplicationProvider.getApplicationContext<RelayApplication>()
        hub.askForGoals()

        waitFor("the snapshot is stored") { ScoresWidget.store(app).read() != null }
        val face = ScoresWidgetFace.face(ScoresWidget.store(app).read()) as ScoresWidgetFace.Shown
        assertEquals("Launch note unwritten", face.title)
        assertEquals(ScoresWidgetFace.Figures.Scores("62", "70"), face.figures)
    }

    @Test
    fun aCheckInAskedForOpensTheSheetAndSavesTheOutcomeOnTheBox() {
        val (hub, relay) = connected()
        showGoals(hub, checkInAsked = "2026-01-05")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Partly")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Partly").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()

        waitFor("the box hears the check-in") {
            relay.heard.any { it.get("type")?.asString == "loop.command" && it.getAsJsonObject("payload")?.get("verb")?.asString == "checkin" }
        }
        val checkIn = relay.heard.last { it.getAsJsonObject("payload")?.get("verb")?.asString == "checkin" }.getAsJsonObject("payload")
        assertEquals("partly", checkIn.getAsJsonObject("args").get("outcome").asString)
        assertEquals("2026-01-05", checkIn.getAsJsonObject("args").get("date").asString)
    }
}

/*
 * Drives the Goals tab through Compose tests under Robolectric, with a paired app whose relay
 * serves one Loop payload. Each test starts from onGoals. It marks the day's reveal as seen before
 * launch, switches to the Goals tab and waits for the bottleneck title. The test then acts on the
 * board and reads back either what the relay heard or what the widget store holds. The command
 * helper filters the relay's heard frames for a Loop command with a given verb, and waits until
 * one arrives.
 */
package glass.relay.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonObject
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.goals.ScoresWidget
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import glass.relay.bridge.goals.ScoresWidgetFace
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Goals tab against the box's Loop, from MainActivity with the stand-in relay playing the box. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class GoalsScreenTest {
    /**
     * createEmptyComposeRule launches no activity of its own, so it only finds and drives the
     * nodes of whatever PairedApp puts on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // Yesterday is checked in already, so tonight's check-in is today's at any hour.
    private val loop = """{"loop": {"available": true, "enabled": true, "today": "2026-01-05",
        "day": {"date": "2026-01-05", "priority": "Ship the beta"}, "yesterday": {"date": "2026-01-04", "checkin_at": 1767560000},
        "scores": {"date": "2026-01-05",
                   "bottleneck": {"rank": 1, "title": "Launch note unwritten", "goal": "Ship the beta", "move": "Draft the note"},
                   "progress": {"value": 62}, "energy": {"value": 70},
                   "today": {"date": "2026-01-05", "moves": [{"id": "m1", "kind": "move", "text": "Write the launch note"},
                                                            {"id": "c1", "kind": "checkin"}]}}}}"""

    /** The app on the box's Loop, opened on the Goals tab; the day's reveal was seen already, so the board shows at once. */
    private fun onGoals() = PairedApp(loop, before = { RevealSeen.set(it, "2026-01-05") }).also { paired ->
        compose.showsText(paired.app.getString(R.string.tab_goals))
        // The tab label is waited for before the click because the tab bar composes only after the
        // app has started.
        compose.onNodeWithText(paired.app.getString(R.string.tab_goals)).performClick()
        // Waiting on the bottleneck title proves the board was drawn from the Loop's scores before
        // any test taps it.
        compose.showsText("Launch note unwritten")
    }

    /** The payload of the last Loop command [verb] the box heard, once one has come. */
    private fun PairedApp.command(verb: String): JsonObject {
        // Matches frames whose type is loop.command and whose payload verb equals the given verb.
        // Through the ?. calls, a frame missing its payload or verb fails the match instead of
        // throwing.
        val of = { frame: JsonObject ->
            frame.get("type")?.asString == "loop.command" && frame.getAsJsonObject("payload")?.get("verb")?.asString == verb
        }
        // Commands reach the relay asynchronously, so the lookup polls until a matching frame
        // exists rather than reading the list once.
        idleUntil("the box hears $verb") { relay.heard.any(of) }
        // last rather than first, so a verb sent more than once yields its most recent payload.
        return relay.heard.last(of).getAsJsonObject("payload")
    }

    /**
     * Tapping the move row is expected to send score.correct, with target move and the Loop's
     * today as its date.
     */
    @Test
    fun theBoardShowsTheBottleneckAndATappedMoveIsMarkedOnTheBox() = onGoals().use { paired ->
        compose.onNodeWithText("Write the launch note").performScrollTo().performClick()

        // Reads the args of the newest score.correct command, waiting for it if it has not come
        // yet.
        val mark = paired.command("score.correct")
        assertEquals("move", mark.getAsJsonObject("args").get("target").asString)
        assertEquals("2026-01-05", mark.getAsJsonObject("args").get("date").asString)
    }

    /**
     * The scores are expected to reach the widget's stored snapshot with no tap at all, only from
     * opening Goals.
     */
    @Test
    fun theBoxsScoresReachTheWidgetsFace() = onGoals().use { paired ->
        idleUntil("the snapshot is stored") { ScoresWidget.store(paired.app).read() != null }
        // The cast fails the test if the snapshot maps to any face other than Shown. Progress 62
        // and energy 70 from the Loop arrive as the strings 62 and 70.
        val face = ScoresWidgetFace.face(ScoresWidget.store(paired.app).read()) as ScoresWidgetFace.Shown
        assertEquals("Launch note unwritten", face.title)
        assertEquals(ScoresWidgetFace.Figures.Scores("62", "70"), face.figures)
    }

    /**
     * The Loop marks yesterday as checked in, so this check-in is expected to be dated the Loop's
     * today.
     */
    @Test
    fun aCheckInFromTheBoardSavesTheOutcomeOnTheBox() = onGoals().use { paired ->
        compose.onNodeWithText(paired.app.getString(R.string.loop_check_in)).performScrollTo().performClick()
        // The outcome choices appear only after the check-in opens, so one is waited for before
        // tapping.
        compose.showsText("Partly")
        compose.onNodeWithText("Partly").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()

        val checkIn = paired.command("checkin")
        // The Partly label chosen on screen is expected to reach the box as the lowercase outcome
        // partly.
        assertEquals("partly", checkIn.getAsJsonObject("args").get("outcome").asString)
        assertEquals("2026-01-05", checkIn.getAsJsonObject("args").get("date").asString)
    }
}

/*
 * Exercises the Work tab and a job's page against a relay that can push frames, serve door paths,
 * and record what it hears and is asked. Some tests push work.proposal, work.job or session.list
 * frames through tell after pairing. Others preload door responses such as /v1/work, /v1/feed or
 * /v1/outputs. Every test then taps through the UI and waits on relay.heard or relay.asked.
 * sessionCommand filters heard frames for a session.command with a given command and returns the
 * newest payload once one has arrived.
 */
package glass.relay.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.heard
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import glass.relay.app.tapTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Following the assistant's work: the Work tab and a job's page, from MainActivity with the stand-in relay playing the box. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class WorkTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JsonParser throws on malformed JSON, so a typo in an inline payload fails the test at the
     * tell call.
     */
    private fun PairedApp.tell(type: String, payload: String) = relay.tell(type, JsonParser.parseString(payload).asJsonObject)

    private fun tap(text: String) {
        compose.showsText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** The payload of the last session command [command] the box heard, once one has come. */
    private fun PairedApp.sessionCommand(command: String): JsonObject {
        // Matches type session.command with a payload command equal to the given one. Frames
        // missing either field just fail the match.
        val of = { frame: JsonObject ->
            frame.get("type")?.asString == "session.command" && frame.getAsJsonObject("payload")?.get("command")?.asString == command
        }
        // Polls because commands reach the relay asynchronously after the tap.
        idleUntil("the job hears $command") { relay.heard.any(of) }
        // last picks the newest matching frame, so a command sent more than once gives its latest
        // payload.
        return relay.heard.last(of).getAsJsonObject("payload")
    }

    @Test
    fun aProposalWaitingOnTheBoardIsSentFromTheWorkTab() = PairedApp().use { paired ->
        paired.tell("work.proposal", """{"op": "upsert", "proposal": {"id": "p1", "job": "s1", "name": "Reply to Dana", "text": "Thursday works for me.", "state": "open"}}""")
        paired.tell("work.job", """{"op": "upsert", "job": {"id": "s1", "name": "Dana's email", "section": "waiting", "state": "waiting_you", "proposal": "p1"}}""")
        tap(paired.app.getString(R.string.tab_work))
        // substring is set because the card's text is expected to hold the proposal's words among
        // others.
        compose.showsText("Thursday works for me.", substring = true)

        compose.onNodeWithText("Send").performClick()

        // Send on the card is expected to produce a work.act with action proposal.send naming the
        // proposal.
        val act = paired.heard("work.act")
        assertEquals("proposal.send", act.get("action").asString)
        assertEquals("p1", act.get("proposal").asString)
    }

    // Native graphics: a saved note carries a copy of the screen (PixelCopy).
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOutputOpenedFromTheWorkTabIsSharedAndItsNoteSent() {
        // One output record is used both as the /v1/outputs/o1 response and inside the /v1/work
        // listing, so the list and the opened page agree.
        val booking = """{"id": "o1", "job": "j1", "kind": "booking", "title": "Table for two", "version": 1, "seen": true,
            "open": {"booking": {"where": "Luigi's, 4 Mill Lane", "cancel": "Free until 5pm"}}}"""
        PairedApp("""{"door": {"/v1/outputs/o1": $booking,
            "/v1/work": {"at": 1, "jobs": [{"id": "j1", "section": "ready", "outputs": ["o1"]}], "outputs": [$booking]}}}""").use { paired ->
            tap(paired.app.getString(R.string.tab_work))
            tap("Table for two")
            compose.tapTag("viewer.menu")
            tap(paired.app.getString(R.string.viewer_share))
            lateinit var chooser: Intent
            // Started activities are drained one by one until a chooser turns up. generateSequence
            // ends when none are left, and other intents are passed over.
            idleUntil("the share sheet opens") {
                generateSequence { shadowOf(paired.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                    ?.also { chooser = it } != null
            }
            // The chooser wraps the actual send intent in EXTRA_INTENT, and the test reads it
            // through the deprecated getter.
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // The shared text must begin with the relay's loopback address and listening port.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("http://127.0.0.1:${paired.relay.listeningPort}/"))

            compose.tapTag("viewer.mark")
            // The second field: the marking chip sits over the first.
            tap("Free until 5pm")
            // The note field exists only after a field of the output is tapped, so the test waits
            // for any editable node.
            idleUntil("the note field opens") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput("Ask for a window table")
            compose.tapTag("viewer.note.save")
            // The screen copy waits a moment on the test's clock.
            compose.mainClock.advanceTimeBy(100)
            compose.tapTag("viewer.tray")
            compose.showsText("Ask for a window table")
            compose.tapTag("viewer.tray.send")
            // Matches on the payload's action alone, whatever the frame's type.
            idleUntil("the box hears the notes sent") {
                paired.relay.heard.any { it.getAsJsonObject("payload")?.get("action")?.asString == "output.notes.send" }
            }
            // The box marks the note sent, so the tray is left empty.
            idleUntil("the sent note leaves the tray") { compose.onAllNodesWithTag("viewer.tray").fetchSemanticsNodes().isEmpty() }
        }
    }

    /**
     * The idea has no at field, while the done item has one.
     */
    @Test
    fun anOpenIdeaWithNoTimeIsNotListedAgainUnderEarlier() = PairedApp("""{"door": {"/v1/feed": {"items": [
        {"id": "i1", "kind": "idea", "title": "Batch the invoices", "state": "open"},
        {"id": "d1", "kind": "done", "title": "Filed the receipts", "at": 1600000000000}]}}}""").use { paired ->
        tap(paired.app.getString(R.string.tab_work))
        compose.showsText("Batch the invoices")

        compose.tapTag("work.earlier")

        compose.showsText("Filed the receipts")
        // After work.earlier is tapped, no node with the idea's title remains anywhere, so the
        // idea is not repeated among the earlier items.
        assertTrue(compose.onAllNodesWithText("Batch the invoices").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aWorkingJobPeekedFromTheWorkTabIsFollowedOnTheBoxsScreens() = PairedApp("""{"door": {
        "/v1/work": {"at": 1, "jobs": [{"id": "j1", "name": "Tidy the inbox", "section": "working", "state": "working"}]}}}""").use { paired ->
        tap(paired.app.getString(R.string.tab_work))
        compose.showsText("Tidy the inbox")

        // work.working peeks at the working job. waitForIdle lets that tap settle before the relay
        // is polled.
        compose.tapTag("work.working")
        compose.waitForIdle()

        // relay.asked holds request lines as method and path, so the check is on the exact GET for
        // job j1.
        idleUntil("the box is asked for the job's screens") { "GET /v1/watch?job=j1" in paired.relay.asked }
    }

    @Test
    fun theJobPageSendsWordsToTheJobAndStopsIt() = PairedApp().use { paired ->
        paired.tell("session.list", """{"sessions": [{"id": "s1", "title": "Tidy the inbox", "state": "running", "live": true}]}""")
        tap(paired.app.getString(R.string.tab_work))
        compose.showsText("Tidy the inbox")
        compose.tapTag("work.working")
        idleUntil("the job's page opens") {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNode(hasSetTextAction()).performTextInput("archive the receipts")
        // Send and Stop are found by content description, as they carry no text.
        compose.onNodeWithContentDescription("Send").performClick()

        val sent = paired.sessionCommand("send")
        assertEquals("s1", sent.get("session").asString)
        assertEquals("archive the receipts", sent.get("text").asString)

        compose.onNodeWithContentDescription("Stop").performClick()

        // Only the arrival of a cancel command is checked; its payload is not inspected.
        paired.sessionCommand("cancel")
        // The expression body would otherwise return sessionCommand's JsonObject from use, and
        // JUnit 4 runs only test methods that return void.
        Unit
    }
}

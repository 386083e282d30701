package glass.relay.app.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.waitFor
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Following the assistant's work: the Work tab and a job's page, through the hub and the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class WorkTabTest {
    @get:Rule
    val compose = createComposeRule()

    private val data = StandInData(JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token"}}""").asJsonObject)
    private var stand: StandInHub? = null

    @After
    fun stop() {
        stand?.close()
    }

    /** The hub on a link to the stand-in relay, opened. */
    private fun connected(): Pair<ConversationHub, StandInRelay> {
        val stand = StandInHub(data).also { stand = it }
        waitFor("the relay holds the phone") { stand.relay.phones.isNotEmpty() }
        return stand.hub to stand.relay
    }

    /** The box tells the phone something, as the relay carries it. */
    private fun StandInRelay.tell(type: String, payload: String) {
        val envelope = JsonObject().apply {
            addProperty("v", 1)
            addProperty("id", UUID.randomUUID().toString())
            addProperty("type", type)
            addProperty("at", System.currentTimeMillis())
            add("payload", JsonParser.parseString(payload))
        }
        phones.first().send(envelope.toString())
    }

    /** The Work actions as the shell builds them from the hub. */
    private fun actions(hub: ConversationHub) = WorkActions(
        { done -> hub.loadWork(done) },
        { hub.loadFeed() },
        hub::workAct,
        hub::setWorkPassed,
        hub::workLooked,
        {},
        {},
        {},
        hub::actOnIdea,
        hub::answerFeedCard,
        { words -> hub.send(words) },
        { row, request, option -> hub.answerJob(row, request, option, null) },
        hub::sendToJob,
        { done -> hub.loadFeedMore(done) },
    )

    @Test
    fun aProposalWaitingOnTheBoardIsSentFromTheWorkTab() {
        val (hub, relay) = connected()
        relay.tell("work.proposal", """{"op": "upsert", "proposal": {"id": "p1", "job": "s1", "name": "Reply to Dana", "text": "Thursday works for me.", "state": "open"}}""")
        relay.tell("work.job", """{"op": "upsert", "job": {"id": "s1", "name": "Dana's email", "section": "waiting", "state": "waiting_you", "proposal": "p1"}}""")
        val actions = actions(hub)
        compose.setContent { RelayTheme {
            val work by hub.work.collectAsState()
            val feed by hub.feed.collectAsState()
            val conversation by hub.state.collectAsState()
            val jobs by hub.jobs.collectAsState()
            WorkTab(work, feed, conversation, jobs, "Relay", false, actions, null, {})
        } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Thursday works for me.", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Send").performClick()

        waitFor("the box hears the send") { relay.heard.any { it.get("type")?.asString == "work.act" } }
        val act = relay.heard.last { it.get("type")?.asString == "work.act" }.getAsJsonObject("payload")
        assertEquals("proposal.send", act.get("action").asString)
        assertEquals("p1", act.get("proposal").asString)
    }

    @Test
    fun theJobPageSendsWordsToTheJobAndStopsIt() {
        val (hub, relay) = connected()
        relay.tell("session.list", """{"sessions": [{"id": "s1", "title": "Tidy the inbox", "state": "running", "live": true}]}""")
        waitFor("the session is listed") { hub.jobs.value.session("s1") != null }
        compose.setContent { RelayTheme {
            val jobs by hub.jobs.collectAsState()
            val feed by hub.feed.collectAsState()
            JobScreen(
                "s1", jobs, {}, hub::loadTranscript, hub::sendToJob, hub::stopJob,
                { row, request, first, second -> hub.answerJob(row, request, first, second) },
                hub::superviseJob, feed.board.doneCards, feed.board.jobEntries(jobs.sessions),
            )
        } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(hasSetTextAction()).performTextInput("archive the receipts")
        compose.onNodeWithContentDescription("Send").performClick()

        waitFor("the job hears the words") {
            relay.heard.any { it.get("type")?.asString == "session.command" && it.getAsJsonObject("payload").get("command")?.asString == "send" }
        }
        val sent = relay.heard.last { it.getAsJsonObject("payload")?.get("command")?.asString == "send" }.getAsJsonObject("payload")
        assertEquals("s1", sent.get("session").asString)
        assertEquals("archive the receipts", sent.get("text").asString)

        compose.onNodeWithContentDescription("Stop").performClick()

        waitFor("the job hears the stop") {
            relay.heard.any { it.get("type")?.asString == "session.command" && it.getAsJsonObject("payload").get("command")?.asString == "cancel" }
        }
    }
}

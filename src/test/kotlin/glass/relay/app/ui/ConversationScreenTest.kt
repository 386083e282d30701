package glass.relay.app.ui

import android.net.Uri
import android.widget.EditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.StandInHub
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.waitFor
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.link.ServiceHosts
import glass.relay.bridge.report.AiReportOutcome
import glass.relay.bridge.report.AiReportReason
import glass.relay.bridge.report.AiReportSubject
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import glass.relay.standin.StandInServices
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Chatting with the assistant on the Relay tab, through the hub and the stand-in relay and box. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class)
class ConversationScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<RelayApplication>()
    private var stand: StandInHub? = null
    private var services: StandInServices? = null

    @After
    fun stop() {
        stand?.close()
        services?.stop()
        System.clearProperty(ServiceHosts.PROPERTY)
    }

    private fun word(id: Int): String = app.getString(id)

    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The hub on a link to the stand-in relay, opened, with the chat on screen as the Relay tab shows it. */
    private fun chat(
        data: String = """{"box": {"id": "box-1", "token": "box-token"}}""",
        onReport: (suspend (AiReportSubject, AiReportReason, String?) -> AiReportOutcome)? = null,
    ): Pair<ConversationHub, StandInRelay> {
        val stand = StandInHub(StandInData(JsonParser.parseString(data).asJsonObject)).also { stand = it }
        val relay = stand.relay
        val hub = stand.hub
        waitFor("the relay holds the phone") { relay.phones.isNotEmpty() }
        compose.setContent { Chat(hub, onReport) }
        return hub to relay
    }

    /** The chat as the shell composes it, and the sheets the box raises over it, as the app hosts them. */
    @Composable
    private fun Chat(hub: ConversationHub, onReport: (suspend (AiReportSubject, AiReportReason, String?) -> AiReportOutcome)?) {
        val state by hub.state.collectAsState()
        ConversationScreen(
            state,
            true,
            hub::sendWithAttachments,
            onCardPress = { card, press -> hub.answer(card, press) },
            onCardAction = hub::react,
            queue = hub.attachments,
            onReport = onReport,
        )
        if (state.approvals.isNotEmpty()) {
            ApprovalSheet(state.approvals) { request, decision -> hub.answerApproval(request.id, decision) }
        }
        state.secret?.let { request ->
            SecretSheet(request, onSend = { hub.provideSecret(request.id, it) }, onDecline = { hub.declineSecret(request.id) })
        }
    }

    private fun StandInRelay.said(text: String) = tell("said", JsonObject().apply {
        addProperty("role", "assistant")
        addProperty("text", text)
    })

    private fun StandInRelay.last(type: String): JsonObject {
        waitFor("the box hears $type") { heard.any { it.get("type")?.asString == type } }
        return heard.last { it.get("type")?.asString == type }.getAsJsonObject("payload")
    }

    private fun send(words: String) {
        compose.onNode(hasSetTextAction()).performTextInput(words)
        compose.onNodeWithContentDescription(word(R.string.conversation_send)).performClick()
    }

    @Test
    fun aMessageGoesToTheBoxAndItsReplyShows() {
        val (hub, relay) = chat()

        send("What is on today?")

        assertEquals("What is on today?", relay.last("message").get("text").asString)
        relay.said("Two meetings and a run.")
        shows("Two meetings and a run.")
        // The box stamped the message, so it is settled in the transcript.
        waitFor("the message is stamped") { hub.state.value.lines.any { it.text == "What is on today?" && it.seq != null } }
    }

    @Test
    fun aChoiceOnACardAnswersIt() {
        val (_, relay) = chat()
        relay.tell("card", JsonParser.parseString(
            """{"id": "pick_day", "rev": 1, "title": "When shall we meet?", "state": "open", "blocks": [
                 {"kind": "choose", "id": "day", "question": "Which day?",
                  "options": [{"id": "thu", "label": "Thursday"}, {"id": "fri", "label": "Friday"}]}]}""",
        ).asJsonObject)
        shows("Which day?")

        compose.onNodeWithText("Friday").performClick()

        val answer = relay.last("card.answer")
        assertEquals("pick_day", answer.get("card").asString)
        assertEquals("day", answer.get("action").asString)
        assertEquals("fri", answer.getAsJsonObject("values").getAsJsonArray("day")[0].asString)
        // The box's result comes back as the answered card, which shows the pick as its answer.
        waitFor("the box keeps the answer") { relay.cards["pick_day"]?.get("state")?.asString == "answered" }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Friday")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aConfirmIsAnsweredFromItsSheet() {
        val (_, relay) = chat()
        relay.tell("confirm.request", JsonParser.parseString(
            """{"action_id": "act-1", "session": "s1", "prompt": "Send the invoice to Dana", "tool": "mail", "target": "dana@example.invalid"}""",
        ).asJsonObject)
        shows("Send the invoice to Dana")

        compose.onNodeWithText(word(R.string.card_allow)).performClick()

        val decision = relay.last("consent.decision")
        assertEquals("act-1", decision.get("action_id").asString)
        assertEquals(true, decision.get("approved").asBoolean)
    }

    @Test
    fun aSignInIsAnsweredFromTheSecretSheet() {
        val (_, relay) = chat()
        relay.tell("secret.request", JsonParser.parseString(
            """{"id": "sec-1", "origin": "https://shop.example", "title": "Shop", "reason": "to place the order",
                "fields": [{"name": "password", "label": "Password"}]}""",
        ).asJsonObject)
        shows(word(R.string.secret_send))

        onView(isAssignableFrom(EditText::class.java)).inRoot(isDialog()).perform(replaceText("correct horse"))
        compose.onNodeWithText(word(R.string.secret_send)).performClick()

        val provided = relay.last("secret.provide")
        assertEquals("sec-1", provided.get("id").asString)
        assertEquals("correct horse", provided.getAsJsonObject("values").get("password").asString)
    }

    @Test
    fun aFileGoesUpInChunksAndTheSameFileNeedNotGoAgain() {
        val (hub, relay) = chat()
        // Two chunks' worth.
        val bytes = Random(7).nextBytes(200_000)
        val file = File(app.cacheDir, "minutes.csv").apply { writeBytes(bytes) }

        kotlinx.coroutines.runBlocking { addFilesToQueue(listOf(Uri.fromFile(file)), hub.attachments) }
        send("The minutes")

        // The message names the file by the id it went up under.
        val upload = relay.uploads.getValue(relay.last("message").getAsJsonArray("attachments")[0].asString)
        assertEquals(true, upload.complete)
        assertArrayEquals(bytes, upload.bytes())
        assertEquals(2, relay.heard.count { it.get("type")?.asString == "attach.chunk" })

        // The same bytes again: the box already holds them whole, so no chunk goes.
        kotlinx.coroutines.runBlocking { addFilesToQueue(listOf(Uri.fromFile(file)), hub.attachments) }
        send("Again")
        waitFor("the second message") { relay.heard.count { it.get("type")?.asString == "message" } == 2 }
        assertEquals(2, relay.heard.count { it.get("type")?.asString == "attach.chunk" })
        assertSame(upload, relay.uploads.getValue(relay.last("message").getAsJsonArray("attachments")[0].asString))
    }

    @Test
    fun aReactionOnTheAssistantsLineReachesTheBox() {
        val (_, relay) = chat()
        relay.said("Booked for seven.")
        shows("Booked for seven.")

        compose.onNodeWithText("Booked for seven.").performTouchInput { longClick() }
        compose.onNodeWithText("🔥").performClick()

        val reaction = relay.last("reaction.set")
        assertEquals("🔥", reaction.get("emoji").asString)
        waitFor("the box keeps the reaction") { relay.reactions[reaction.get("seq").asLong] == "🔥" }
        compose.onNodeWithContentDescription(app.getString(R.string.conversation_you_reacted, "🔥")).assertExists()
    }

    @Test
    fun earlierLinesTheBoxHoldsComeIntoTheTranscript() {
        val (hub, _) = chat(
            """{"box": {"id": "box-1", "token": "box-token"}, "conversation": {"lines": [
                 {"seq": 1, "role": "user", "text": "Remind me to call Sam", "at": 1000},
                 {"seq": 2, "role": "assistant", "text": "I will, at five.", "at": 2000}]}}""",
        )

        shows("Remind me to call Sam")
        shows("I will, at five.")
        assertEquals(listOf(1L, 2L), hub.state.value.lines.mapNotNull { it.seq })
    }

    @Test
    fun aReportOnAnAnswerReachesTheLedger() {
        val data = StandInData(JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token"}}""").asJsonObject)
        val services = StandInServices(0, data).begin().also { services = it }
        System.setProperty(ServiceHosts.PROPERTY, "*.example=http://127.0.0.1:${services.listeningPort}")
        app.account.adopt(AccountSession(data.accessToken, data.refreshToken, Long.MAX_VALUE, data.userId, data.email))
        val (_, relay) = chat(onReport = app.aiReports::report)
        relay.said("The capital of Australia is Sydney.")
        shows("The capital of Australia is Sydney.")

        compose.onNodeWithText("The capital of Australia is Sydney.").performTouchInput { longClick() }
        compose.onNodeWithText("Report").performClick()
        compose.onNodeWithText(word(R.string.report_wrong)).performClick()
        compose.onNodeWithText(word(R.string.report_send)).performScrollTo().performClick()

        waitFor("the ledger keeps the report") { services.reports.isNotEmpty() }
        val report = services.reports.single()
        assertEquals("wrong", report.get("reason").asString)
        assertEquals("The capital of Australia is Sydney.", report.get("answer").asString)
    }
}

/*
 * Drives the Relay tab of a PairedApp and checks both sides of each exchange: the frames the app
 * sends to the relay, read with heard, and what the screen shows once the relay tells it
 * something. Helpers stand for the user's steps: said makes the relay speak as the assistant, send
 * types into the composer and taps send, and attach goes through the clip menu and answers the
 * picker with a file uri. Each test builds its own PairedApp, sometimes seeded with JSON the relay
 * holds, and closes it with use. Waits go through idleUntil or showsText, so assertions run only
 * after the screen or the relay has caught up.
 */
package glass.relay.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.heard
import glass.relay.app.idleUntil
import glass.relay.app.showsText
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Chatting with the assistant on the Relay tab, from MainActivity with the stand-in relay playing the box. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class ConversationScreenTest {
    /**
     * No activity is launched by this rule; it finds nodes in the activity PairedApp starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Strings come from the paired app's resources, so the tests follow the app's own wording.
     */
    private fun PairedApp.word(id: Int): String = app.getString(id)

    /**
     * Pushes a said frame with role assistant, as a reply from the relay would arrive.
     */
    private fun PairedApp.said(text: String) = relay.tell("said", JsonObject().apply {
        addProperty("role", "assistant")
        addProperty("text", text)
    })

    private fun PairedApp.send(words: String) {
        // onNode fails if more than one node matches, so this assumes the composer is the only
        // editable field on screen.
        compose.onNode(hasSetTextAction()).performTextInput(words)
        compose.onNodeWithContentDescription(word(R.string.conversation_send)).performClick()
    }

    /** Attaches [file] as a user does: the composer's clip, Files, and the system's picker handing it back. */
    private fun PairedApp.attach(file: File) {
        compose.onNodeWithContentDescription(word(R.string.attach_label)).performClick()
        compose.showsText(word(R.string.attach_files))
        compose.onNodeWithText(word(R.string.attach_files)).performClick()
        // The doors are explained once, before the first pick.
        val ok = "chat.attach.attach_button.attach_explain_ok"
        // OK is tapped only when the explanation is on screen, so the helper works for the first
        // pick and for every later one.
        if (compose.onAllNodesWithTag(ok).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithTag(ok).performClick()
        activity.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Waiting until the attachment is pending means the send that follows carries it.
        idleUntil("the file is queued") { app.conversation.attachments.state.value.pending.isNotEmpty() }
    }

    @Test
    fun aMessageGoesToTheBoxAndItsReplyShows() = PairedApp().use { paired ->
        paired.send("What is on today?")

        // heard returns the message frame the relay received, which is read here for its text.
        assertEquals("What is on today?", paired.heard("message").get("text").asString)
        paired.said("Two meetings and a run.")
        compose.showsText("Two meetings and a run.")
        // The box stamped the message, so it is settled in the transcript.
        idleUntil("the message is stamped") {
            paired.app.conversation.state.value.lines.any { it.text == "What is on today?" && it.seq != null }
        }
    }

    @Test
    fun aChoiceOnACardAnswersIt() = PairedApp().use { paired ->
        paired.relay.tell("card", JsonParser.parseString(
            """{"id": "pick_day", "rev": 1, "title": "When shall we meet?", "state": "open", "blocks": [
                 {"kind": "choose", "id": "day", "question": "Which day?",
                  "options": [{"id": "thu", "label": "Thursday"}, {"id": "fri", "label": "Friday"}]}]}""",
        ).asJsonObject)
        // Waiting for the question means the card's options are on screen before one is tapped.
        compose.showsText("Which day?")

        compose.onNodeWithText("Friday").performClick()

        val answer = paired.heard("card.answer")
        assertEquals("pick_day", answer.get("card").asString)
        assertEquals("day", answer.get("action").asString)
        // values are keyed by the block id and hold an array of picked option ids; the first entry
        // is fri.
        assertEquals("fri", answer.getAsJsonObject("values").getAsJsonArray("day")[0].asString)
        // The box's result comes back as the answered card, which shows the pick as its answer.
        idleUntil("the box keeps the answer") { paired.relay.cards["pick_day"]?.get("state")?.asString == "answered" }
        // Two matching nodes means the option and the shown answer both carry the text; one node
        // would mean the answer has not appeared yet.
        idleUntil("the answer shows") { compose.onAllNodes(hasText("Friday")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aNumberFieldKeepsWhatIsTypedAndAnswersWithTheNumber() = PairedApp().use { paired ->
        paired.relay.tell("card", JsonParser.parseString(
            """{"id": "tip", "rev": 1, "title": "Leave a tip?", "state": "open", "blocks": [
                 {"kind": "input", "id": "amount", "label": "How much?", "type": "number", "value": 3},
                 {"kind": "buttons", "buttons": [{"id": "save", "label": "Save"}]}]}""",
        ).asJsonObject)
        compose.showsText("How much?")
        // The field is picked as the editable node beside its label, which keeps it apart from any
        // other text field.
        val field = compose.onNode(hasSetTextAction() and hasAnySibling(hasText("How much?")))

        // Erased, the field stays empty; a lone minus stays; a trailing zero stays.
        field.performTextClearance()
        field.assertTextEquals("")
        field.performTextInput("-")
        field.assertTextEquals("-")
        // Typed after the minus, the field holds -2.50, so the trailing zero is not dropped while
        // the user is editing.
        field.performTextInput("2.50")
        field.assertTextEquals("-2.50")
        compose.onNodeWithText("Save").performClick()

        val answer = paired.heard("card.answer")
        assertEquals("save", answer.get("action").asString)
        // The answer sends the number -2.5, not the typed text, and a delta of 0.0 demands that
        // exact value.
        assertEquals(-2.5, answer.getAsJsonObject("values").get("amount").asDouble, 0.0)
    }

    @Test
    fun aConfirmIsAnsweredFromItsSheet() = PairedApp().use { paired ->
        paired.relay.tell("confirm.request", JsonParser.parseString(
            """{"action_id": "act-1", "session": "s1", "prompt": "Send the invoice to Dana", "tool": "mail", "target": "dana@example.invalid"}""",
        ).asJsonObject)
        compose.showsText("Send the invoice to Dana")

        // Allow approves the request, and the decision echoes the request's action_id.
        compose.onNodeWithText(paired.word(R.string.card_allow)).performClick()

        val decision = paired.heard("consent.decision")
        assertEquals("act-1", decision.get("action_id").asString)
        assertEquals(true, decision.get("approved").asBoolean)
    }

    @Test
    fun aSignInIsAnsweredFromTheSecretSheet() = PairedApp().use { paired ->
        paired.relay.tell("secret.request", JsonParser.parseString(
            """{"id": "sec-1", "origin": "https://shop.example", "title": "Shop", "reason": "to place the order",
                "fields": [{"name": "password", "label": "Password"}]}""",
        ).asJsonObject)
        compose.showsText(paired.word(R.string.secret_send))

        // The secret field is an EditText inside a dialog window, so Espresso looks for it in the
        // dialog root and replaces its text.
        onView(isAssignableFrom(EditText::class.java)).inRoot(isDialog()).perform(replaceText("correct horse"))
        compose.onNodeWithText(paired.word(R.string.secret_send)).performClick()

        val provided = paired.heard("secret.provide")
        assertEquals("sec-1", provided.get("id").asString)
        // values are keyed by the field's name from the request.
        assertEquals("correct horse", provided.getAsJsonObject("values").get("password").asString)
    }

    @Test
    fun aFileGoesUpInChunksAndTheSameFileNeedNotGoAgain() = PairedApp().use { paired ->
        val relay = paired.relay
        // Two chunks' worth.
        val bytes = Random(7).nextBytes(200_000)
        val file = File(paired.app.cacheDir, "minutes.csv").apply { writeBytes(bytes) }

        paired.attach(file)
        paired.send("The minutes")

        // The message names the file by the id it went up under.
        val upload = relay.uploads.getValue(paired.heard("message").getAsJsonArray("attachments")[0].asString)
        assertEquals(true, upload.complete)
        assertArrayEquals(bytes, upload.bytes())
        // The count of chunk frames after the first send is exactly two.
        assertEquals(2, relay.heard.count { it.get("type")?.asString == "attach.chunk" })

        // The same bytes again: the box already holds them whole, so no chunk goes.
        paired.attach(file)
        paired.send("Again")
        idleUntil("the second message") { relay.heard.count { it.get("type")?.asString == "message" } == 2 }
        // The count covers both sends, so still two means the second send added no chunk.
        assertEquals(2, relay.heard.count { it.get("type")?.asString == "attach.chunk" })
        // assertSame shows that the second message points at the very upload object the first one
        // made.
        assertSame(upload, relay.uploads.getValue(paired.heard("message").getAsJsonArray("attachments")[0].asString))
    }

    @Test
    fun aReactionOnTheAssistantsLineReachesTheBox() = PairedApp().use { paired ->
        paired.said("Booked for seven.")
        compose.showsText("Booked for seven.")

        // A long press on the assistant's line opens the reaction choices.
        compose.onNodeWithText("Booked for seven.").performTouchInput { longClick() }
        compose.showsText("🔥")
        compose.onNodeWithText("🔥").performClick()

        val reaction = paired.heard("reaction.set")
        assertEquals("🔥", reaction.get("emoji").asString)
        // The reaction frame names the line by seq, and the relay keeps reactions under that seq.
        idleUntil("the box keeps the reaction") { paired.relay.reactions[reaction.get("seq").asLong] == "🔥" }
        // The line's description uses the formatted you-reacted string with the emoji filled in.
        compose.onNodeWithContentDescription(paired.app.getString(R.string.conversation_you_reacted, "🔥")).assertExists()
        // Without this, the lambda would return the node interaction, and JUnit runs only test
        // methods that return void.
        Unit
    }

    @Test
    fun earlierLinesTheBoxHoldsComeIntoTheTranscript() = PairedApp(
        """{"conversation": {"lines": [
             {"seq": 1, "role": "user", "text": "Remind me to call Sam", "at": 1000},
             {"seq": 2, "role": "assistant", "text": "I will, at five.", "at": 2000}]}}""",
    ).use { paired ->
        compose.showsText("Remind me to call Sam")
        compose.showsText("I will, at five.")
        // Lines seeded from the relay keep their seq numbers, in order.
        assertEquals(listOf(1L, 2L), paired.app.conversation.state.value.lines.mapNotNull { it.seq })
    }

    @Test
    fun aReportOnAnAnswerReachesTheLedger() = PairedApp(signedIn = true).use { paired ->
        paired.said("The capital of Australia is Sydney.")
        compose.showsText("The capital of Australia is Sydney.")

        compose.onNodeWithText("The capital of Australia is Sydney.").performTouchInput { longClick() }
        compose.showsText("Report")
        compose.onNodeWithText("Report").performClick()
        compose.onNodeWithText(paired.word(R.string.report_wrong)).performClick()
        // Send is scrolled into view before the tap, because performClick needs the node on
        // screen.
        compose.onNodeWithText(paired.word(R.string.report_send)).performScrollTo().performClick()

        idleUntil("the ledger keeps the report") { paired.services.reports.isNotEmpty() }
        val report = paired.services.reports.single()
        assertEquals("wrong", report.get("reason").asString)
        // The ledger's report carries the chosen reason's code and the full text of the line it
        // was filed on.
        assertEquals("The capital of Australia is Sydney.", report.get("answer").asString)
    }
}

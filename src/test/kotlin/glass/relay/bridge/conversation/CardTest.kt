/*
 * Tests Card decoding and the checks an answer must pass before it goes out. Only answering
 * buttons count, the revision and expiry must match, and required inputs need valid values. Intent
 * answers must be among the listed decisions. An unknown block kind refuses the card, while
 * CardLine still yields its title. raw builds card JSON with id, seq, rev 2 and a title, plus a
 * hook for extra fields. buttons holds one answering button and one link button.
 */
package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardTest {
    private fun raw(vararg blocks: JSONObject, extra: JSONObject.() -> Unit = {}) = JSONObject()
        .put("id", "crd_1").put("seq", 4).put("rev", 2).put("title", "Lunch?")
        .put("blocks", JSONArray(blocks.toList()))
        .apply(extra)

    private val buttons = JSONObject().put("kind", "buttons").put(
        "buttons",
        JSONArray()
            .put(JSONObject().put("id", "yes").put("label", "Yes"))
            .put(JSONObject().put("id", "site").put("label", "Menu").put("opens", "https://example.com/menu")),
    )

    @Test
    fun aPressOnAnAnsweringButtonGoesOutAsTheCardAnswer() {
        val card = Card.decode(raw(buttons))
        val answer = card.answer(CardPress("yes"))

        // check returns null when the answer may be sent, or a CardWord naming the reason
        // otherwise. 1,000 is the current time passed in.
        assertNull(card.check(answer, 1_000L))
        val json = answer.json()
        assertEquals("crd_1", json.getString("card"))
        assertEquals(2L, json.getLong("rev"))
        assertEquals("yes", json.getString("action"))
        // waitsOnPerson is expected to be true for a card holding an answering button.
        assertTrue(card.waitsOnPerson)
    }

    @Test
    fun anAnswerTheCardCannotTakeIsRefused() {
        val card = Card.decode(raw(buttons) { put("expires_at", 5_000L) })

        // A link button answers nothing.
        assertEquals(CardWord.CouldNotSend, card.check(card.answer(CardPress("site")), 1_000L))
        // Lowering rev to 1 against the card's rev 2 reads as the card having changed.
        assertEquals(CardWord.ItChanged, card.check(card.answer(CardPress("yes")).copy(rev = 1), 1_000L))
        // Expiry is inclusive: at exactly 5,000, the expires_at value, the answer is refused.
        assertEquals(CardWord.Expired, card.check(card.answer(CardPress("yes")), 5_000L))
    }

    @Test
    fun aRequiredFieldHoldsTheButtonUntilFilled() {
        val input = JSONObject().put("kind", "input").put("id", "guests").put("label", "Guests")
            .put("type", "number").put("required", true)
        val card = Card.decode(raw(input, buttons))
        val empty = CardForm(card)

        assertFalse(empty.canPress("yes", card, 0L))
        val field = (card.blocks[0] as Card.Block.InputBlock).input
        assertTrue(empty.set(field, "3").canPress("yes", card, 0L))
        // A non-numeric value for a number field holds the button, just as an empty one does.
        assertFalse(empty.set(field, "three").canPress("yes", card, 0L))
    }

    @Test
    fun aQuestionIsAnsweredByItsOwnDecisionsOnly() {
        val intent = JSONObject().put("id", "int_0123456789abcdef").put("kind", "approve").put("effect", "send")
            .put("title", "Send it").put("state", "pending").put("hash", "h1")
            .put("decisions", JSONArray().put("deny").put("allow_once"))
        val card = Card.decode(raw { put("intent", intent) })

        val allow = card.answer(CardPress.intent("allow_once"))
        assertNull(card.check(allow, 0L))
        assertEquals("h1", allow.json().getJSONObject("intent").getString("hash"))
        // allow_always is not in this intent's decisions list, so the answer is refused.
        assertEquals(CardWord.CouldNotSend, card.check(card.answer(CardPress.intent("allow_always")), 0L))
    }

    @Test
    fun aBlockNotDrawnHereRefusesTheCardButKeepsItsLine() {
        val odd = raw(JSONObject().put("kind", "hologram"))

        // decode throws a CardRefusal carrying the JSON path of the bad field and a code.
        val refusal = runCatching { Card.decode(odd) }.exceptionOrNull() as CardRefusal
        assertEquals("blocks[0].kind", refusal.path)
        assertEquals(CardRefusal.NOT_HERE, refusal.code)
        // CardLine still reads the title from the raw JSON, with no card attached.
        val line = CardLine.of(odd)!!
        assertNull(line.card)
        assertEquals("Lunch?", line.title)
    }
}

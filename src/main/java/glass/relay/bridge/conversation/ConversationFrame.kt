package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversation seam's wire constructors: the frame type strings and the named builders
 * for outbound frames.
 */
object ConversationFrame {
    /**
     * These type strings are matched against the envelope type; spokenText, for example, accepts
     * only SPEAK.
     */
    const val MESSAGE = "message"
    const val MESSAGE_SEQ = "message.seq"
    const val SPEAK = "speak"
    const val SAID = "said"
    const val CARD = "card"
    const val CARD_ANSWER = "card.answer"
    const val CARD_RESULT = "card.result"
    const val REACTION = "reaction"
    const val REACTION_SET = "reaction.set"
    const val RECENT = "recent"
    const val RECENT_REQUEST = "recent.request"

    /** `{text}` — an utterance committed to the relay. */
    fun message(text: String): JSONObject = JSONObject().put("text", text)

    /**
     * `{text, attachments}` — a text send carrying JSON-encoded attachments. An empty list
     * emits the plain `{text}` frame.
     */
    fun message(text: String, attachments: List<String>): JSONObject =
        message(text).apply {
            // Each element is already-encoded JSON text, so it goes into the array as a string,
            // not as a nested object.
            if (!attachments.isEmpty()) put("attachments", JSONArray(attachments))
        }

    /** `{after, lines}` — the replay request. */
    fun recentRequest(request: ReplayRequest): JSONObject =
        JSONObject().put("after", request.after).put("lines", request.lines)
}

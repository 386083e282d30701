/*
 * CallItem holds one call-log row, built from a JSON object by the companion's from, and works out
 * how the row is shown: its title, word, glyph and duration. isMissed feeds both word and glyph,
 * and whether a message exists feeds tookMessage and word, so these rules stay in step. from turns
 * a message whose fields are all blank into null. So a non-null message always has some text.
 */
package glass.relay.bridge.people

import org.json.JSONObject

data class CallItem(
    val id: String,
    val sid: String = "",
    /** "in" | "out" — which way the phone call went. */
    val direction: String,
    val kind: String,
    val line: String = "shared",
    val number: String = "",
    val personId: String? = null,
    val personName: String? = null,
    val startedAt: Long,
    val seconds: Int = 0,
    val status: String = "",
    val outcome: String = "",
    val decision: String = "",
    val message: Message? = null,
    val audio: Audio = Audio(),
    val transcript: Boolean = false,
    val seen: Boolean = false,
) {
    data class Message(
        val name: String = "", val reason: String = "",
        val message: String = "", val callback: String = "",
    ) {
        /**
         * from uses this to drop a message in which every field is blank.
         */
        val isEmpty: Boolean get() =
            name.isEmpty() && reason.isEmpty() && message.isEmpty() && callback.isEmpty()
        /**
         * Keeps the filled fields in a fixed order; for example, a message with only name "Ann"
         * and callback "5551" gives two lines, "Ann" then "5551".
         */
        val lines: List<String> get() = listOf(name, reason, message, callback).filter { it.isNotEmpty() }
    }
    data class Audio(val state: String = "none", val seconds: Double = 0.0) {
        /**
         * Only the exact state "on_box" counts, so the default "none" gives false.
         */
        val onBox: Boolean get() = state == "on_box"
    }

    /** An incoming forwarded call that ended without being answered. */
    val isMissed: Boolean
        get() = direction == "in" && kind == "forward" && status in UNANSWERED
    val isVoicemail: Boolean get() = kind == "voicemail"

    /**
     * RelayCalledYou carries no text, so whoever shows the title must supply its own wording.
     */
    sealed class Title {
        data class Text(val value: String) : Title()
        data object RelayCalledYou : Title()
    }
    /**
     * The first match wins: a known person beats a number, and a number beats the call_me marker.
     * A call with none of these shows a dash.
     */
    val title: Title
        get() = when {
            personName != null -> Title.Text(personName)
            number.isNotEmpty() -> Title.Text(MobileNumber.spelled(number))
            kind == "call_me" -> Title.RelayCalledYou
            else -> Title.Text("—")
        }

    enum class Word {
        VOICEMAIL, MISSED, RANG_THROUGH, PUT_THROUGH, TOOK_A_MESSAGE,
        DECLINED, SCREENED, YOU_CALLED, CALLED_FOR_YOU, PUT_YOU_THROUGH,
        CALLED_YOU, OTHER,
    }

    /**
     * A decision of "message" counts for any kind. A message with no such decision counts only
     * when the kind is "screen".
     */
    val tookMessage: Boolean
        get() = decision == "message" || (kind == "screen" && message != null)

    /**
     * For a screened call, a recognised decision wins; otherwise a present message gives
     * TOOK_A_MESSAGE. A forwarded call is MISSED or RANG_THROUGH depending on isMissed.
     */
    val word: Word
        get() = when (kind) {
            "voicemail" -> Word.VOICEMAIL
            "screen" -> when (decision) {
                "through" -> Word.PUT_THROUGH
                "message" -> Word.TOOK_A_MESSAGE
                "decline" -> Word.DECLINED
                else -> if (message != null) Word.TOOK_A_MESSAGE else Word.SCREENED
            }
            "forward" -> if (isMissed) Word.MISSED else Word.RANG_THROUGH
            "hold" -> Word.CALLED_FOR_YOU
            "call_me" -> Word.CALLED_YOU
            "put_through" -> Word.PUT_YOU_THROUGH
            "call_as_me" -> Word.YOU_CALLED
            else -> Word.OTHER
        }

    /**
     * The order matters: a voicemail never gets the missed glyph, and a missed call shows as
     * missed even if a message was taken.
     */
    val glyph: PeopleGlyph
        get() = when {
            isVoicemail -> PeopleGlyph.VOICEMAIL
            isMissed -> PeopleGlyph.MISSED_CALL
            tookMessage -> PeopleGlyph.TEXT
            direction == "in" -> PeopleGlyph.CALL_IN
            else -> PeopleGlyph.CALL_OUT
        }
    /**
     * The longer of the row's seconds and the recording's, as "h:mm:ss" or "m:ss";
     * null when there is no length to show.
     */
    val duration: String?
        get() {
            // The recording's length is rounded first; for example, seconds 62 and audio 64.6 give
            // 65, so "1:05", while 3725 gives "1:02:05".
            val total = maxOf(seconds, Math.round(audio.seconds).toInt())
            if (total <= 0) return null
            val hours = total / 3600
            val minutes = (total % 3600) / 60
            val second = total % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, second)
                   else "%d:%02d".format(minutes, second)
        }
    val voiceIsOwner: Boolean
        get() = kind in setOf("call_as_me", "forward", "put_through")

    companion object {
        // Statuses that make an incoming forwarded call count as missed.
        internal val UNANSWERED = setOf("no-answer", "busy", "failed", "canceled")
        // Reads the row through PeopleJson. A message or audio field is either an object, or else
        // missing or JSON null, which gives the default. A missing direction defaults to "out".
        internal fun from(value: Any?): CallItem {
            val json = PeopleJson.obj(value)
            val message = (json.opt("message") as? JSONObject)?.let {
                Message(
                    name = PeopleJson.strOr(it, "name"),
                    reason = PeopleJson.strOr(it, "reason"),
                    message = PeopleJson.strOr(it, "message"),
                    callback = PeopleJson.strOr(it, "callback"),
                )
            } ?: if (json.has("message") && json.opt("message") != JSONObject.NULL)
                // A message field holding a string or number is rejected, not ignored.
                throw Unreadable()
            else null
            val audio = (json.opt("audio") as? JSONObject)?.let {
                Audio(
                    state = PeopleJson.strOr(it, "state", "none"),
                    seconds = PeopleJson.double(it, "seconds", 0.0),
                )
            } ?: if (json.has("audio") && json.opt("audio") != JSONObject.NULL)
                throw Unreadable()
            else Audio()
            // Only id and kind are read with str, not strOr, so they get no default here.
            return CallItem(
                id = PeopleJson.str(json, "id"),
                sid = PeopleJson.strOr(json, "sid"),
                direction = PeopleJson.strOr(json, "direction", "out"),
                kind = PeopleJson.str(json, "kind"),
                line = PeopleJson.strOr(json, "line", "shared"),
                number = PeopleJson.strOr(json, "number"),
                personId = PeopleJson.strNonEmpty(json, "person_id"),
                personName = PeopleJson.strNonEmpty(json, "person_name"),
                startedAt = PeopleJson.date(json, "started_at"),
                seconds = PeopleJson.int(json, "seconds", 0),
                status = PeopleJson.strOr(json, "status"),
                outcome = PeopleJson.strOr(json, "outcome"),
                decision = PeopleJson.strOr(json, "decision"),
                message = message?.takeUnless { it.isEmpty },
                audio = audio,
                transcript = PeopleJson.bool(json, "transcript", false),
                seen = PeopleJson.bool(json, "seen", false),
            )
        }
    }
}

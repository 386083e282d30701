package glass.relay.bridge.people

import org.json.JSONObject

/**
 * What a person-call says back, in the server's own words. This is a DECODING seam: the database hands
 * back one short answer so the app can say it in plain English. The ANSWERS stay with the server, and a
 * state this build has never heard of is carried through untouched rather than guessed at - so a name
 * the glass does not know degrades to "something went wrong" instead of throwing. That is the whole
 * point of taking the text in and refusing to mint one that was not sent.
 */
data class LineAnswer(
    val state: String,
    val message: String = "",
    val number: String? = null,
    val callSid: String? = null,
) {
    /**
     * Exact match only: "OK" or " ok" does not count as success.
     */
    val ok: Boolean get() = state == "ok"
    val isPending: Boolean get() = state == "buying"

    /**
     * Null for an "ok" on DECIDE or SETTINGS, since neither route has a success sentence; callers
     * must allow for that.
     */
    fun sentence(after: LineRoute): LineSentence? = sentence(state, after)

    companion object {
        // "failed" has no entry in the table below, so this answer reads as SOMETHING_WENT_WRONG.
        val FAILED = LineAnswer("failed")
        val SIGNED_OUT = LineAnswer("signed_out")

        /**
         * Read what came back. An object with a `state` key is the normal shape; a bare JSON string is
         * accepted as the state itself. Anything we cannot read is null, and [FAILED] is wrong - that
         * would let a typo at the call site read as "well done" - so a malformed answer is NOT success.
         */
        fun decode(body: String): LineAnswer? {
            // A bare string such as "ok" is not a JSON object, so this parse throws and control
            // falls through to the bare-word check below.
            runCatching { JSONObject(body) }.getOrNull()?.let { obj ->
                val state = obj.opt("state") as? String
                // A missing, non-string or empty state also falls through; the bare-word check
                // then refuses the braces, so the answer is null.
                if (!state.isNullOrEmpty()) {
                    return LineAnswer(
                        state = state,
                        message = obj.opt("message") as? String ?: "",
                        number = obj.opt("number") as? String,
                        callSid = obj.opt("call_sid") as? String,
                    )
                }
            }
            // A bare JSON string. State strings are plain words, so accept only that shape and refuse
            // anything with structure in it.
            val bare = body.trim().trim('"')
            // Surrounding quotes are stripped, so "\"no_box\"" and no_box both give state no_box.
            // A digit, space, hyphen or brace anywhere gives null.
            if (bare.isNotEmpty() && bare.all { it.isLetter() || it == '_' }) return LineAnswer(bare)
            return null
        }

        /**
         * Map a server state to the calm English a person reads. A state this build does not know is
         * PRESERVED, and the answer is a neutral "something went wrong" rather than words we made up.
         * NULL means "no sentence fits": an "ok" on a route that has no sentence for it.
         */
        fun sentence(state: String, after: LineRoute): LineSentence? = when (state) {
            "ok" -> when (after) {
                LineRoute.BUY -> LineSentence.NUMBER_READY
                LineRoute.RELEASE -> LineSentence.NUMBER_RELEASED
                LineRoute.CALL -> LineSentence.PHONE_WILL_RING
                else -> null
            }
            "buying" -> LineSentence.ALREADY_BUYING
            "no_box" -> LineSentence.SET_UP_AI_FIRST
            "no_owner_phone" -> LineSentence.ADD_PHONE_FIRST
            "none_available" -> LineSentence.NONE_AVAILABLE
            "no_number" -> LineSentence.GET_NUMBER_FIRST
            "bad_number" -> LineSentence.CANT_CALL_NUMBER
            "limit" -> LineSentence.TOO_MANY_CALLS
            "not_member" -> LineSentence.NEEDS_CLOUD
            "paused" -> LineSentence.NUMBERS_PAUSED
            "already" -> LineSentence.ALREADY_ANSWERED
            "bad" -> LineSentence.COULDNT_SAVE
            "no_call" -> LineSentence.CALL_ENDED
            "has_number" -> LineSentence.ALREADY_HAVE_NUMBER
            "not_configured" -> LineSentence.NOT_SET_UP
            "signed_out" -> LineSentence.SIGN_IN_FIRST
            else -> LineSentence.SOMETHING_WENT_WRONG
        }
    }
}

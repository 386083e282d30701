package glass.relay.bridge.people

import org.json.JSONObject

/** The helper's answer to a `call.place`.
 *
 *  `error` says why the call was not made; `sid` identifies the call once it is connecting. */
data class CallPlaced(
    /** The id of the request this answers. */
    val re: String,
    val ok: Boolean,
    val error: String? = null,
    val sid: String? = null,
) {
    /** What to tell the user: calling, refused with the helper's reason, or not placed. */
    val sentence: Sentence
        get() = when {
            // A successful call wins even if an error text also arrived.
            ok -> Sentence.Calling
            // An empty error was already turned into null in decode, so it lands on CouldNotPlace.
            error != null -> Sentence.Refused(error)
            else -> Sentence.CouldNotPlace
        }

    companion object {
        fun decode(payload: Any?): CallPlaced? = PeopleJson.read {
            val j = obj(payload)
            CallPlaced(
                re = strOr(j, "re"),
                ok = bool(j, "ok", false),
                error = strNonEmpty(j, "error"), // an empty error is no error
                sid = strOpt(j, "sid"),
            )
        }
    }

    sealed class Sentence {
        data object Calling : Sentence()
        data object CouldNotPlace : Sentence()
        /** The helper's reason, verbatim. */
        data class Refused(val text: String) : Sentence()

        data object NotConnected : Sentence()

        data object NoAnswer : Sentence()
    }
}

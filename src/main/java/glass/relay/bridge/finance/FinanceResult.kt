package glass.relay.bridge.finance

import org.json.JSONObject

/**
 * The Mac's answer to one command: a `finance:result` frame, decoded and matched to its command by
 * `re`. An `ok` result carries the verb's read body (or null); a failed result names why or carries
 * no sentence, so the caller does not render a false confirmation.
 */
data class FinanceResult(
    /** The request id the result answers (the command's `id`). */
    val re: String,
    /** The verb the result answers (wire form). */
    val verb: String,
    /** Whether the Mac performed the verb. */
    val ok: Boolean,
    /** The failure the Mac named, or null on success (or when it named none). */
    val error: String? = null,
    /** The verb's read body on success; null otherwise. */
    val result: Any? = null,
) {
    /**
     * The sentence for a failed command, never a confirmation of a write the Mac did not make:
     * the named error, or the `\u0000failed` marker when a result arrived but named no reason.
     */
    val sentence: String?
        get() = if (ok) null else error ?: FAILED

    companion object {
        /**
         * The `error` value for a result that arrived but named no reason. It starts with NUL
         * `\u0000`, so it cannot be mistaken for a word a real operation could name.
         */
        const val FAILED = "\u0000failed"

        /**
         * The no-result markers [unanswered] produces; NUL (`\u0000`) prefixed too, never a word a
         * real Mac could name as an error.
         */
        const val NO_ANSWER = "\u0000no-answer"
        const val NOT_CONNECTED = "\u0000not-connected"

        /**
         * Decode `finance:result`. Matching is by request id (`re`), never by verb, so two in flight
         * of one verb cannot swap their answers. Returns null when there is no id to match.
         */
        fun decode(payload: Any?): FinanceResult? {
            val body = payload as? JSONObject ?: return null
            val re = body.opt("re") as? String
            // With no id or an empty one, there is nothing to match the answer to, so the frame is
            // ignored.
            if (re.isNullOrEmpty()) return null
            // An empty error string counts as none. A failed result then falls back to the FAILED
            // marker in sentence.
            val error = (body.opt("error") as? String)?.ifEmpty { null }
            // A missing verb becomes "". Matching never depends on it.
            val verb = body.opt("verb") as? String ?: ""

            val opt = body.opt("ok")
            // A missing or non-boolean "ok" (for example the string "true" or 1) reads as failure,
            // so nothing is confirmed by accident.
            val ok = opt as? Boolean ?: false
            // JSON null is folded to Kotlin null, so a success with a null body matches one with
            // no body.
            val result = body.opt("result")
                .takeIf { it !== null && it != JSONObject.NULL }

            return FinanceResult(
                re = re,
                verb = verb,
                ok = ok,
                error = error,
                result = result,
            )
        }

        /**
         * A failed result for a command that got no answer. [connected] selects the marker:
         * [NO_ANSWER] when the relay link was up but silent, [NOT_CONNECTED] when it was down.
         */
        fun unanswered(re: String, verb: FinanceVerb, connected: Boolean): FinanceResult =
            FinanceResult(
                re = re,
                verb = verb.wire,
                ok = false,
                error = if (connected) NO_ANSWER else NOT_CONNECTED,
            )
    }
}

package glass.relay.bridge.people

import org.json.JSONObject

/**
 * A drafted reply as the backend reports it.
 *
 * [state] is one of ready | approved | sending | sent | failed | discarded on the wire.
 *
 * @param id draft id
 * @param personId owning person's id
 * @param channel "email" | "instagram"
 * @param toLabel recipient display line
 * @param subject subject line
 * @param body the message
 * @param footer channel tail shown under the body
 * @param bodySha256 digest the approval echoes back verbatim; [DraftApproval.canApprove] gates on
 *   it being non-empty
 * @param state as listed above
 * @param madeBy who wrote the draft, "model" by default
 * @param reason why the draft was made
 * @param windowEndsAt reply-window close for a DM draft
 * @param error raw backend error
 * @param errorSentence readable failure line, preferred over [error] for display
 * @param createdAt draft creation time
 * @param sentAt delivery time
 */
data class Draft(
    val id: String,
    val personId: String,
    val channel: String,
    val toLabel: String = "",
    val subject: String = "",
    val body: String = "",
    val footer: String = "",
    val bodySha256: String = "",
    val state: String = "ready",
    val madeBy: String = "model",
    val reason: String = "",
    val windowEndsAt: Long? = null,
    val error: String? = null,
    val errorSentence: String? = null,
    val createdAt: Long? = null,
    val sentAt: Long? = null,
) {
    /** The reply window for a DM draft; null for any other channel. */
    fun window(now: Long): ReplyWindow? = if (isDM) ReplyWindow(windowEndsAt, null, now) else null

    /** True when [channel] is "instagram". */
    val isDM: Boolean get() = channel == "instagram"

    /** True when [channel] is "email". */
    val isEmail: Boolean get() = channel == "email"

    /** Where a draft's run stands once it has left ready. */
    sealed class Outcome {
        /**
         * Both approved and sending map here, so outcome cannot tell those two states apart.
         */
        data object Sending : Outcome()
        data object Sent : Outcome()

        /** The failure text; may be null when the backend sent neither sentence nor error. */
        data class Failed(val text: String?) : Outcome()
    }

    /** Whether a card for this draft is still shown: everything but a discarded draft. */
    val isShown: Boolean get() = state != "discarded"

    /** Not yet approved — the only state approval may act on. */
    val isReady: Boolean get() = state == "ready"

    /** Approved or sending; both count as one in-flight state. */
    val isOnItsWay: Boolean get() = state == "approved" || state == "sending"

    /**
     * Where this draft's run stands — null while it is still ready or in an unknown state.
     * A failure prefers [errorSentence] over the raw [error].
     */
    val outcome: Outcome? get() = when (state) {
        "sent" -> Outcome.Sent
        "failed" -> Outcome.Failed(errorSentence ?: error)
        "approved", "sending" -> Outcome.Sending
        else -> null
    }

    /**
     * Builds the request bodies for draft, edit, approve and discard, and decodes drafts from the
     * backend.
     */
    companion object {
        /**
         * Only id is read with str; every other text field goes through a lenient reader, and
         * every time through dateLoose.
         */
        fun decode(v: Any?): Draft {
            val o = PeopleJson.obj(v)
            // Every argument is passed explicitly, so the constructor defaults "ready" and "model"
            // never apply to a decoded draft.
            return Draft(
                id = PeopleJson.str(o, "id"),
                personId = PeopleJson.strOr(o, "person_id"),
                channel = PeopleJson.strOr(o, "channel"),
                toLabel = PeopleJson.strOr(o, "to_label"),
                subject = PeopleJson.strOr(o, "subject"),
                body = PeopleJson.strOr(o, "body"),
                footer = PeopleJson.strOr(o, "footer"),
                bodySha256 = PeopleJson.strOr(o, "body_sha256"),
                state = PeopleJson.strOr(o, "state"),
                madeBy = PeopleJson.strOr(o, "made_by"),
                reason = PeopleJson.strOr(o, "reason"),
                windowEndsAt = PeopleJson.dateLoose(o, "window_ends_at"),
                error = PeopleJson.strNonEmpty(o, "error"),
                errorSentence = PeopleJson.strNonEmpty(o, "error_sentence"),
                createdAt = PeopleJson.dateLoose(o, "created_at"),
                sentAt = PeopleJson.dateLoose(o, "sent_at"),
            )
        }

        /** Draft-this body; a non-empty [intent] is cut to 300 characters. */
        fun request(personId: String, channel: String, intent: String? = null): JSONObject {
            // person_id and channel are always sent; channel goes out as given and is not checked
            // against email or instagram.
            val o = JSONObject().put("person_id", personId).put("channel", channel)
            // When CrmWire.nonEmpty yields null the key is left out; take counts UTF-16 units, so
            // a 450-character intent goes out as its first 300.
            CrmWire.nonEmpty(intent)?.let { o.put("intent", it.take(300)) }
            return o
        }

        /**
         * Edit body: `{"id":…, "subject"?:…, "body"?:…}`. A null [subject]/[body] leaves that
         * key out of the body entirely.
         */
        fun put(id: String, subject: String?, body: String?): JSONObject = JSONObject()
            .put("id", id)
            .also { o ->
                subject?.let { o.put("subject", it) }
                // An empty string is still put and replaces the body; only null leaves a field
                // unchanged.
                body?.let { o.put("body", it) }
            }

        /** Approve body: the draft id plus its `body_sha256`, echoed back verbatim. */
        fun approve(draft: Draft): JSONObject = JSONObject()
            .put("id", draft.id)
            .put("body_sha256", draft.bodySha256)

        /** Discard body: the draft id alone. */
        fun discard(id: String): JSONObject = JSONObject().put("id", id)
    }

}

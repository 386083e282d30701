/*
 * Holds one Work proposal and builds it from a WorkJson object: read pulls each field by its wire
 * key, and decode passes read to WorkJson.decode for raw input.
 */
package glass.relay.bridge.work

// A proposal read from Work. Only `id` is required; every other field may be absent.
data class WorkProposal(
    val id: String,
    val job: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val text: String? = null,
    val why: String? = null,
    val sources: List<String>? = null,
    val notes: List<String>? = null,
    val state: String? = null,
    val edit: WorkEdit? = null,
    val sent: String? = null,
    val reason: String? = null,
    val sendsAt: Long? = null,
    val rule: String? = null,
    val createdAt: Long? = null,
    val decidedAt: Long? = null,
) {
    companion object {
        /**
         * Wire keys are snake_case, so sends_at, created_at and decided_at fill the camel-case
         * Long fields; a nested edit object goes through WorkEdit.read only when j.obj finds one,
         * otherwise edit stays null.
         */
        internal fun read(j: WorkJson) =
            WorkProposal(
                id = j.required("id"),
                job = j.string("job"),
                kind = j.string("kind"),
                name = j.string("name"),
                text = j.string("text"),
                why = j.string("why"),
                sources = j.strings("sources"),
                notes = j.strings("notes"),
                state = j.string("state"),
                edit = j.obj("edit")?.let(WorkEdit::read),
                sent = j.string("sent"),
                reason = j.string("reason"),
                sendsAt = j.long("sends_at"),
                rule = j.string("rule"),
                createdAt = j.long("created_at"),
                decidedAt = j.long("decided_at"),
            )

        /**
         * Takes an untyped value so callers can hand over parsed JSON as it is.
         */
        fun decode(any: Any?) = WorkJson.decode(any, ::read)
    }
}

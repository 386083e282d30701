package glass.relay.bridge.work

import glass.relay.bridge.link.RelayEnvelope

/**
 * Work board state: a full snapshot plus every incremental `work.*` delta applied on top.
 *
 * Deltas create or overwrite entries by id; `op: remove` drops the entry by id.
 * `work.focus` and `work.activity` replace their value as a whole.
 */
data class WorkBoardState(
    val jobs: Map<String, WorkJob> = emptyMap(),
    val outputs: Map<String, WorkOutput> = emptyMap(),
    val notes: Map<String, WorkNote> = emptyMap(),
    val proposals: Map<String, WorkProposal> = emptyMap(),
    val rules: Map<String, WorkRule> = emptyMap(),
    val focus: WorkFocus = WorkFocus(),
    val trust: String? = null,
    /** Activity snapshot; null until a `work.activity` delta or a board carrying one arrives. */
    val activity: WorkActivityState? = null,
    val at: Long? = null,
) {
    /** Apply one envelope. A `work.*` delta yields the updated state stamped with the
     *  envelope time; anything else, or an undecodable payload, yields null. */
    fun apply(envelope: RelayEnvelope): WorkBoardState? {
        val p = envelope.payload
        // A decode failure and an unknown type both fall through to the elvis and return null.
        val next = when (envelope.type) {
            "work.focus" -> WorkJson.decode(p) { WorkFocus.read(it) }?.let { copy(focus = it) }
            "work.job" ->
                change(p, WorkJob::read)?.let { (op, id, job) -> copy(jobs = applyChange(jobs, op, id, job) { it.id }) }
            "work.output" ->
                change(p, WorkOutput::read)?.let { (op, id, o) -> copy(outputs = applyChange(outputs, op, id, o) { it.id }) }
            "work.note" ->
                change(p, WorkNote::read)?.let { (op, id, n) -> copy(notes = applyChange(notes, op, id, n) { it.id }) }
            "work.proposal" ->
                change(p, WorkProposal::read)?.let { (op, id, pr) -> copy(proposals = applyChange(proposals, op, id, pr) { it.id }) }
            "work.rule" ->
                change(p, WorkRule::read)?.let { (op, id, r) -> copy(rules = applyChange(rules, op, id, r) { it.id }) }
            // The whole activity snapshot replaces the previous one.
            "work.activity" -> WorkActivityState.decode(p)?.let { copy(activity = it) }
            else -> null
        } ?: return null
        // Every applied delta is stamped, even one that changed nothing, such as an id-less
        // `remove`, so `at` tracks the latest envelope time.
        return next.copy(at = envelope.atMs)
    }

    /// The shared delta decode: `{ op, id?, job|output|note|proposal|rule }`. Every body key
    /// is read in that order and the first one that decodes is the item.
    private fun <T> change(p: Any?, read: (WorkJson) -> T?): Triple<String, String?, T?>? =
        WorkJson.decode(p) { json ->
            Triple(
                json.required("op"),
                json.string("id"),
                listOf("job", "output", "note", "proposal", "rule")
                    .map { json.obj(it)?.let(read) }
                    .firstOrNull { it != null },
            )
        }

    /// Apply one decoded delta to its collection: `remove` drops the id (or leaves the map
    /// as is without one), any other op with an item overwrites by the item's id.
    private fun <T> applyChange(
        held: Map<String, T>,
        op: String,
        id: String?,
        item: T?,
        idOf: (T) -> String,
    ): Map<String, T> = when {
        // Removal keys on the envelope id, not the decoded item; a `remove` without an id leaves
        // the map as it is.
        op == "remove" -> if (id != null) held - id else held
        // Any op other than `remove` upserts under the item's own id, and the envelope id is
        // ignored. With no decodable item, the map stays as it is.
        item != null -> held + (idOf(item) to item)
        else -> held
    }

    companion object {
        /**
         * Missing lists become empty maps and a missing focus becomes the default. If ids repeat
         * in a list, `associateBy` keeps the last entry.
         */
        fun of(board: WorkBoard): WorkBoardState = WorkBoardState(
            jobs = board.jobs.orEmpty().associateBy { it.id },
            outputs = board.outputs.orEmpty().associateBy { it.id },
            notes = board.notes.orEmpty().associateBy { it.id },
            proposals = board.proposals.orEmpty().associateBy { it.id },
            rules = board.rules.orEmpty().associateBy { it.id },
            focus = board.focus ?: WorkFocus(),
            trust = board.trust,
            activity = board.activity,
            at = board.at,
        )
    }
}

/*
 * Builds a work board from a loosely typed decoded value. decode hands the raw input to
 * WorkJson.decode with read as the mapper, and read fills each field from its own key.
 */
package glass.relay.bridge.work

/**
 * The current work board. Every field is optional and decoded from its own key.
 */
public data class WorkBoard(
    val at: Long? = null,
    val jobs: List<WorkJob>? = null,
    val outputs: List<WorkOutput>? = null,
    val notes: List<WorkNote>? = null,
    val proposals: List<WorkProposal>? = null,
    val rules: List<WorkRule>? = null,
    val focus: WorkFocus? = null,
    val trust: String? = null,
    val activity: WorkActivityState? = null,
) {
    public companion object {
        /**
         * Returns null whenever WorkJson.decode yields no result; read only maps an already
         * wrapped object.
         */
        public fun decode(any: Any?): WorkBoard? = WorkJson.decode(any, ::read)

        /**
         * Missing keys stay null: focus and activity are read only when obj finds them.
         */
        internal fun read(j: WorkJson): WorkBoard = WorkBoard(
            at = j.long("at"),
            jobs = j.objects("jobs", WorkJob::read),
            outputs = j.objects("outputs", WorkOutput::read),
            notes = j.objects("notes", WorkNote::read),
            proposals = j.objects("proposals", WorkProposal::read),
            rules = j.objects("rules", WorkRule::read),
            focus = j.obj("focus")?.let { WorkFocus.read(it) },
            trust = j.string("trust"),
            activity = j.obj("activity")?.let { WorkActivityState.read(it) },
        )
    }
}

/*
 * Builds a WorkResult from a JSON value, reading scalar keys directly and handing each nested
 * object key to its own type's reader. decode is the public entry point and passes read to
 * WorkJson.decode.
 */
package glass.relay.bridge.work

/**
 * One work result on the wire. Every field is optional; whichever parts the
 * answer carries are filled in, the rest stay null.
 */
data class WorkResult(
    val ok: Boolean? = null,
    val code: String? = null,
    val error: String? = null,
    val job: WorkJob? = null,
    val output: WorkOutput? = null,
    val note: WorkNote? = null,
    val proposal: WorkProposal? = null,
    val rule: WorkRule? = null,
    val preview: WorkPreview? = null,
    val turn: String? = null,
    val warning: String? = null,
) {
    companion object {
        /**
         * Each nested reader runs only when obj returns a non-null object for its key; otherwise
         * that field stays null.
         */
        internal fun read(j: WorkJson): WorkResult =
            WorkResult(
                ok = j.bool("ok"),
                code = j.string("code"),
                error = j.string("error"),
                job = j.obj("job")?.let { WorkJob.read(it) },
                output = j.obj("output")?.let { WorkOutput.read(it) },
                note = j.obj("note")?.let { WorkNote.read(it) },
                proposal = j.obj("proposal")?.let { WorkProposal.read(it) },
                rule = j.obj("rule")?.let { WorkRule.read(it) },
                preview = j.obj("preview")?.let { WorkPreview.read(it) },
                turn = j.string("turn"),
                warning = j.string("warning"),
            )

        /**
         * Passes read as a function reference, so WorkJson.decode decides how the raw value
         * reaches read.
         */
        fun decode(any: Any?): WorkResult? =
            WorkJson.decode(any, ::read)
    }
}

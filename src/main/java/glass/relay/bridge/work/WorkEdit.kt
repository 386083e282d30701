package glass.relay.bridge.work

/** A message edited by voice: what was said, the original text and its spans. */
data class WorkEdit(
    val said: String? = null,
    val original: String? = null,
    val spans: List<WorkSpan>? = null,
) {
    companion object {
        /**
         * Each key is read on its own; a missing key leaves only that field null.
         */
        internal fun read(j: WorkJson): WorkEdit = WorkEdit(
            said = j.string("said"),
            original = j.string("original"),
            spans = j.objects("spans", WorkSpan::read),
        )
    }
}

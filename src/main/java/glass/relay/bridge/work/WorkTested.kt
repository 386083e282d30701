/*
 * Holds a tested block read from WorkJson, where every field may be null.
 */
package glass.relay.bridge.work

/** The `tested` block. */
data class WorkTested(
    val state: String? = null,
    val how: String? = null,
    val why: String? = null,
    val film: Boolean? = null,
    val at: Long? = null,
) {
    companion object {
        /**
         * The state is kept as a raw string rather than mapped to WorkTestWords.
         */
        internal fun read(j: WorkJson): WorkTested = WorkTested(
            state = j.string("state"),
            how = j.string("how"),
            why = j.string("why"),
            film = j.bool("film"),
            at = j.long("at"),
        )
    }
}

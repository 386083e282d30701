/*
 * Holds an integer start and end read from WorkJson.
 */
package glass.relay.bridge.work

/** A start and an end. */
data class WorkSpan(val start: Int, val end: Int) {
    companion object {
        /**
         * A null start or end throws WorkJsonMismatch.
         */
        internal fun read(j: WorkJson): WorkSpan = WorkSpan(
            j.int("start") ?: throw WorkJsonMismatch(),
            j.int("end") ?: throw WorkJsonMismatch(),
        )
    }
}

/*
 * Holds one plan step built by read from WorkJson, where only id comes from required and title,
 * state and at may stay null.
 */
package glass.relay.bridge.work

/** One step of a plan. */
data class WorkPlanStep(
    val id: String,
    val title: String? = null,
    val state: String? = null,
    val at: Long? = null,
) {
    companion object {
        internal fun read(j: WorkJson) = WorkPlanStep(
            id = j.required("id"),
            title = j.string("title"),
            state = j.string("state"),
            at = j.long("at"),
        )
    }
}

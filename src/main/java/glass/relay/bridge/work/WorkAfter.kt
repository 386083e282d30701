/*
 * Reads a job and name pair from WorkJson, and both may be null.
 */
package glass.relay.bridge.work

data class WorkAfter(
    val job: String? = null,
    val name: String? = null,
) {
    companion object {
        internal fun read(j: WorkJson) = WorkAfter(j.string("job"), j.string("name"))
    }
}

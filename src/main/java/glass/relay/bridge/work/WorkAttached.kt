/*
 * Records an attachment's optional name and byte count, which read parses from JSON as a Long.
 */
package glass.relay.bridge.work

data class WorkAttached(
    val name: String? = null,
    val bytes: Long? = null,
) {
    companion object {
        internal fun read(j: WorkJson) = WorkAttached(name = j.string("name"), bytes = j.long("bytes"))
    }
}

package glass.relay.bridge.work

/**
 * The `focus` block: job, name and start time, all optional.
 */
data class WorkFocus(
    val job: String? = null,
    val name: String? = null,
    val since: Long? = null,
) {
    companion object {
        /**
         * Unlike WorkField, no key goes through required; since is read as a Long.
         */
        internal fun read(j: WorkJson) =
            WorkFocus(j.string("job"), j.string("name"), j.long("since"))
    }
}

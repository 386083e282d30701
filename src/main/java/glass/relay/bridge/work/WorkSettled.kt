package glass.relay.bridge.work

/** A settled record: when, by whom and why. */
data class WorkSettled(
    val at: Long? = null,
    val by: String? = null,
    val reason: String? = null,
) {
    companion object {
        /**
         * No key is required here; each field takes what the reader returns, including null.
         */
        internal fun read(j: WorkJson): WorkSettled = WorkSettled(j.long("at"), j.string("by"), j.string("reason"))
    }
}

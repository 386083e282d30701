/*
 * Holds a share block read from WorkJson, where every field may be null.
 */
package glass.relay.bridge.work

/** The `share` block. */
data class WorkShare(
    val url: String? = null,
    val lasting: Boolean? = null,
    val expiresAt: Long? = null,
    val at: Long? = null,
) {
    companion object {
        /**
         * Reads expires_at into expiresAt, and a missing key leaves its field null.
         */
        internal fun read(j: WorkJson): WorkShare = WorkShare(
            url = j.string("url"),
            lasting = j.bool("lasting"),
            expiresAt = j.long("expires_at"),
            at = j.long("at"),
        )
    }
}

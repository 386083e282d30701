/*
 * Holds a preview address built from WorkJson, where url is the one required field and the rest
 * may stay null.
 */
package glass.relay.bridge.work

/**
 * Preview address for one output version.
 */
data class WorkPreview(
    val url: String,
    val scope: String? = null,
    val output: String? = null,
    val version: Int? = null,
    val live: Boolean? = null,
    val expiresAt: Long? = null,
) {
    companion object {
        /**
         * expiresAt is read from the key expires_at, while every other property uses its own name
         * as its key.
         */
        internal fun read(j: WorkJson) = WorkPreview(
            url = j.required("url"),
            scope = j.string("scope"),
            output = j.string("output"),
            version = j.int("version"),
            live = j.bool("live"),
            expiresAt = j.long("expires_at"),
        )
    }
}

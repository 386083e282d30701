/*
 * One listed remote file; durationSeconds is null unless given.
 */
package glass.relay.bridge

data class RemoteFile(
    val name: String,
    val sizeBytes: Long,
    val uploaded: Boolean,
    val durationSeconds: Int? = null,
)

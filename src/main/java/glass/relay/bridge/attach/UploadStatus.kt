package glass.relay.bridge.attach

import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay's view of an upload, as returned by the declare and chunk replies.
 */
data class UploadStatus(
    val receivedChunks: Set<Int>,
    val expectedChunks: Int,
    val complete: Boolean,
) {
    companion object {
        /** Parse a reply's `status` block, or null when the block is absent. */
        fun decode(ack: JSONObject?): UploadStatus? {
            val status = ack?.optJSONObject("status") ?: return null
            // A receivedChunks value that is not an array yields an empty set.
            val received = status.opt("receivedChunks") as? JSONArray
            // Absent fields default to expectedChunks 0 and complete false. send replaces an
            // expectedChunks of 0 with the size-derived count.
            return UploadStatus(
                receivedChunks = received?.let { array -> (0 until array.length()).map { array.optInt(it) }.toSet() }.orEmpty(),
                expectedChunks = status.optInt("expectedChunks", 0),
                complete = status.optBoolean("complete", false),
            )
        }
    }
}

package glass.relay.bridge.attach

/**
 * The transport-op triple a resumable upload rides — `declare` (create/resume and read the receipt),
 * `chunk` (one addressed ≤128 KiB slice), `complete` (assemble the upload) — plus the key the merged
 * id travels under.
 */
data class UploadFrames(val declare: String, val chunk: String, val complete: String, val idKey: String) {
    companion object {
        const val ATTACH_STATE = "attach.state"

        /**
         * With idKey "id", both of sealedId's lookups read status.id.
         */
        val ATTACH = UploadFrames("attach.declare", "attach.chunk", "attach.complete", "id")
    }
}

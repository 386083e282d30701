/*
 * Models one note that converts to JSON and back. toJson writes every field under a fixed key, and
 * read looks up those same keys, including sent_at for sentAt, so a written note can be read back.
 * decode is the public entry point for untyped input, and read does the per-object parsing.
 */
package glass.relay.bridge.work

import org.json.JSONObject

data class WorkNote(
    val id: String = "",
    val output: String,
    val version: Int,
    val job: String? = null,
    val state: String? = null,
    val words: String,
    val spoken: Boolean? = null,
    val anchor: WorkAnchor,
    val snapshot: String? = null,
    val proposal: String? = null,
    val at: Long? = null,
    val sentAt: Long? = null,
) {
    /**
     * The output's "sent_at" key matches the key that read uses for sentAt, so renaming it on one
     * side alone would break reading written notes back.
     */
    fun toJson(): JSONObject =
        WorkJsonOut()
            .put("id", id)
            .put("output", output)
            .put("version", version)
            .put("job", job)
            .put("state", state)
            .put("words", words)
            .put("spoken", spoken)
            .put("anchor", anchor.toJson())
            .put("snapshot", snapshot)
            .put("proposal", proposal)
            .put("at", at)
            .put("sent_at", sentAt)
            .o

    companion object {
        internal fun read(j: WorkJson): WorkNote {
            // version and anchor are validated before any other field is read
            val version = j.int("version") ?: throw WorkJsonMismatch()
            // anchor must be an object key that WorkAnchor.read accepts; when obj yields null,
            // parsing stops with WorkJsonMismatch.
            val anchor = j.obj("anchor")?.let { WorkAnchor.read(it) } ?: throw WorkJsonMismatch()
            return WorkNote(
                id = j.required("id"),
                output = j.required("output"),
                version = version,
                job = j.string("job"),
                state = j.string("state"),
                words = j.required("words"),
                spoken = j.bool("spoken"),
                anchor = anchor,
                snapshot = j.string("snapshot"),
                proposal = j.string("proposal"),
                at = j.long("at"),
                sentAt = j.long("sent_at"),
            )
        }

        /**
         * Hands any value to WorkJson.decode with read as the parser, so the checks above apply.
         * The result is nullable, and WorkJson.decode decides when it is null.
         */
        fun decode(any: Any?): WorkNote? = WorkJson.decode(any) { read(it) }
    }
}

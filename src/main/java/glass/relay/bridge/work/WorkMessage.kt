/*
 * Holds one message read from a WorkJson object: every field is nullable, and the companion's read
 * fills each one from the key of the same name.
 */
package glass.relay.bridge.work

data class WorkMessage(
    val channel: String? = null,
    val from: String? = null,
    val to: List<String>? = null,
    val cc: List<String>? = null,
    val subject: String? = null,
    val body: String? = null,
    val attachments: List<WorkAttached>? = null,
) {
    companion object {
        /**
         * Reads to and cc as string lists and parses each attachments entry with
         * WorkAttached.read.
         */
        internal fun read(j: WorkJson): WorkMessage =
            WorkMessage(
                j.string("channel"),
                j.string("from"),
                j.strings("to"),
                j.strings("cc"),
                j.string("subject"),
                j.string("body"),
                j.objects("attachments") { WorkAttached.read(it) },
            )
    }
}

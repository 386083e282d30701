package glass.relay.bridge.jobs

import glass.relay.bridge.link.RelayEnvelope

/**
 * A session's transcript window decoded from a `transcript.window` envelope: the role + text
 * lines, and the `computer` that scopes the window's `forID`.
 */
data class SessionTranscript(
    val forID: String,
    val indexed: Boolean,
    val lines: List<TranscriptLine>,
    /** Total transcript size (bytes). */
    val sessionBytes: Long,
    val offset: Long,
    /** True once the end of the session is reached. */
    val eof: Boolean,
    val computer: String = "",
    /** The reason when the window could not be served. */
    val error: String? = null,
) {
    /** The composite id this window belongs to (an empty computer ⇒ the bare id). */
    val rowID: String get() = if (computer.isEmpty()) forID else "$computer/$forID"

    companion object {
        fun decode(envelope: RelayEnvelope): SessionTranscript? {
            if (envelope.type != "transcript.window") return null
            val p = envelope.payloadObject() ?: return null
            // A missing or empty for id drops the whole window.
            val forID = p.str("for")?.takeIf { it.isNotEmpty() } ?: return null
            // Lines without a role or with empty text are skipped one by one; the window still
            // decodes.
            val lines = p.objects("lines").mapNotNull { o ->
                val role = o.str("role") ?: return@mapNotNull null
                val text = o.str("text")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                TranscriptLine(role, text)
            }
            // Absent numbers default to 0 and absent flags to false. Fractional numbers are
            // truncated by toLong, e.g. 12.9 becomes 12. A window carrying an error still decodes,
            // with error set.
            return SessionTranscript(
                forID,
                indexed = p.optBoolean("indexed", false),
                lines = lines,
                sessionBytes = p.long("session_bytes") ?: 0L,
                offset = p.long("offset") ?: 0L,
                eof = p.optBoolean("eof", false),
                computer = p.str("computer") ?: "",
                error = p.str("error"),
            )
        }
    }
}

package glass.relay.bridge.meet

import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * One of the player's agent sessions on the board: an [AgentSession] plus the
 * optional note explaining why it cannot be read.
 */
class MeetSession(
    val session: AgentSession,
    readOnly: String? = null,
) {
    /** Why this transcript cannot be opened, verbatim from the row; null for a readable session or a blank note. */
    val readOnly: String? = if (readOnly.isNullOrBlank()) null else readOnly

    /** The stored id for every board call; never user-facing. */
    val id: String get() = session.id

    val computer: String get() = session.computer

    val runtime: String get() = session.runtime

    /**
     * This compares the normalized note, so a session built with a blank note equals one built
     * with none.
     */
    override fun equals(other: Any?): Boolean =
        other is MeetSession && other.session == session && other.readOnly == readOnly

    override fun hashCode(): Int =
        session.hashCode() * 31 + (readOnly?.hashCode() ?: 0)

    override fun toString(): String = "MeetSession(session=$session, readOnly=$readOnly)"

    companion object {
        /**
         * Decode a result object's `sessions` array. Rows that do not decode
         * are dropped; a missing payload or array reads as empty.
         */
        fun decodeList(payload: JSONObject?): List<MeetSession> {
            // optJSONArray gives null when the key is absent or not an array, and both read as no
            // sessions.
            val rows = payload?.optJSONArray("sessions") ?: return emptyList()
            // A row that is not an object, or that AgentSession rejects, is skipped, so one bad
            // row leaves the rest.
            return (0 until rows.length()).mapNotNull { index ->
                rows.optJSONObject(index)?.let { decode(it) }
            }
        }

        fun decodeList(envelope: RelayEnvelope): List<MeetSession> = decodeList(envelope.payloadObject())

        /**
         * Decode one session row, or null when [AgentSession] cannot decode it.
         * A string `read_only` key is carried as the read-only note.
         */
        fun decode(row: JSONObject): MeetSession? =
            AgentSession.decode(row)?.let { MeetSession(it, row.opt("read_only") as? String) }
    }
}

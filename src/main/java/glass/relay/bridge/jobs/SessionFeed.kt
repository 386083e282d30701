package glass.relay.bridge.jobs

import java.util.UUID

/**
 * Keeps the readable lines of each agent session, keyed by session.
 */
class SessionFeed {
    /** One line in a session the user could read. */
    data class Line(
        val id: String,
        val role: String,
        val text: String,
        val settled: Boolean,
        val at: Long,
    ) {
        val transcriptLine: TranscriptLine get() = TranscriptLine(role, text)
    }

    private val lines = HashMap<String, MutableList<Line>>()
    private val order = ArrayList<String>()

    val isEmpty: Boolean get() = lines.isEmpty()

    /** A copy whose lists can be changed independently of this one. */
    fun copy(): SessionFeed = SessionFeed().also { target ->
        lines.forEach { (session, rows) -> target.lines[session] = ArrayList(rows) }
        target.order.addAll(order)
    }

    fun lines(session: String): List<Line> = lines[session]?.toList() ?: emptyList()

    /**
     * Fold one pushed line in.  An assistant line continues the previous
     * assistant line while that one is unsettled, replacing its text rather
     * than adding a new row.
     */
    fun apply(said: SessionSaidLine, newId: () -> String = { UUID.randomUUID().toString() }): Line? {
        // Unknown roles, whitespace-only text and an empty session id are dropped and yield null.
        if (said.role !in ROLES) return null
        val text = said.text.trim()
        if (text.isEmpty() || said.session.isEmpty()) return null

        val rows = lines[said.session] ?: mutableListOf()
        val last = rows.lastOrNull()
        val isStreamed = said.role == "assistant"
        // Only an unsettled assistant row is continued. Once it is settled, or another role
        // follows, the next assistant push starts a new row. The continued row keeps its id and
        // time.
        if (isStreamed && last?.role == "assistant" && !last.settled) {
            // The push we are continuing: replace it, keep its place.
            val replaced = last.copy(text = text, settled = said.final)
            rows[rows.size - 1] = replaced
            lines[said.session] = rows
            return replaced
        }

        val line = Line(
            id = newId(),
            role = said.role,
            text = text,
            settled = if (isStreamed) said.final else true,
            at = said.at,
        )
        rows.add(line)
        if (rows.size > MAX_LINES_PER_SESSION) {
            // Drops the oldest rows: at 201 rows, one is removed.
            repeat(rows.size - MAX_LINES_PER_SESSION) { rows.removeAt(0) }
        }
        // Checked before the put below, so a session is recorded once, at first sight. Later lines
        // do not move it, so eviction goes by first arrival, not recent use.
        if (lines.containsKey(said.session).not()) order.add(said.session)
        lines[said.session] = rows
        // The 25th new session evicts the first-seen one.
        while (order.size > MAX_SESSIONS) lines.remove(order.removeAt(0))
        return line
    }

    /** Drops everything kept for [session]. */
    fun forget(session: String) {
        lines.remove(session)
        order.remove(session)
    }

    companion object {
        /** Lines kept per session. */
        const val MAX_LINES_PER_SESSION: Int = 200

        /** Sessions kept in memory; the oldest is dropped first. */
        const val MAX_SESSIONS: Int = 24

        /** Roles that are kept; lines with any other role are ignored. */
        val ROLES: Set<String> = setOf("user", "assistant", "tool")
    }
}

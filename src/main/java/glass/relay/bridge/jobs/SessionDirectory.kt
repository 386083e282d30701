package glass.relay.bridge.jobs

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * The phone's view of the agent sessions and of the computers that could not
 * be reached.
 */
class SessionDirectory {
    var all: List<AgentSession> = emptyList()
        private set
    var unreached: List<UnreachedComputer> = emptyList()
        private set

    /**
     * Returns the first match if ids repeat, or null when none does.
     */
    fun session(id: String): AgentSession? = all.firstOrNull { it.id == id }

    fun byRow(rowID: String): AgentSession? = all.firstOrNull { it.rowID == rowID }

    /** Replaces both lists with the ones decoded from [envelope]. */
    fun apply(envelope: RelayEnvelope) {
        // Replaces both lists wholesale, not merged, so a session missing from the envelope
        // disappears.
        all = AgentSession.decodeList(envelope)
        unreached = UnreachedComputer.decodeList(envelope)
    }

    companion object {
        /** Builds the command payload for one session verb; absent fields are left out. */
        fun command(
            verb: SessionVerb,
            session: String,
            turn: String? = null,
            text: String? = null,
            question: String? = null,
            option: String? = null,
            decision: String? = null,
            computer: String = "",
        ): JSONObject {
            val json = JSONObject()
                .put("command", verb.wire)
                .put("session", session)
            // The empty default means "no computer", so the field is left out rather than sent
            // empty.
            if (computer.isNotEmpty()) json.put("computer", computer)
            turn?.let { json.put("turn", it) }
            text?.let { json.put("text", it) }
            question?.let { json.put("question", it) }
            option?.let { json.put("option", it) }
            decision?.let { json.put("decision", it) }
            return json
        }
    }
}

package glass.relay.bridge.jobs

import org.json.JSONObject

/**
 * Frame types used on the bridge connection, and the transcript request frame built from a
 * session.
 */
object JobFrame {
    /** Request to tail a session's transcript. */
    const val TRANSCRIPT_REQUEST = "transcript.request"
    /** Reply carrying a window of transcript lines. */
    const val TRANSCRIPT_WINDOW = "transcript.window"

    /** Text said to a running session. */
    const val SESSION_SAID = "session.said"

    /** Request for the list of sessions. */
    const val SESSION_LIST = "session.list"

    /** A command for a session. */
    const val SESSION_COMMAND = "session.command"

    /** The tail request for [session], carrying its id and computer. */
    fun transcriptRequest(session: AgentSession): JSONObject =
        JSONObject().put("session", session.id).put("computer", session.computer).put("tail", true)
}

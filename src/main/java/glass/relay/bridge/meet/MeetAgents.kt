package glass.relay.bridge.meet

import glass.relay.bridge.computers.ComputerVerb
import glass.relay.bridge.jobs.AgentSession
import org.json.JSONException
import org.json.JSONObject

/**
 * A computer's coding agents as shown in a meeting: which sessions to list, where a typed
 * prompt goes, and the frames that start a session.
 *
 * `claude-code` is the only runtime this feature starts.
 */
object MeetAgents {
    /** How many session lines to render. */
    const val LISTED = 3

    /** Display name for a runtime id, or null when unknown. */
    fun runtimeName(raw: String): String? = when (raw.lowercase()) {
        "claude_code" -> "Claude Code"
        "claude-code" -> "Claude Code"
        "claude" -> "Claude Code"
        "codex" -> "Codex"
        else -> null
    }

    /** A read-only session's [MeetSession.readOnly] label, else the runtime's name. */
    fun line(session: MeetSession): String? = session.readOnly ?: runtimeName(session.runtime)

    /** [sessions] narrowed to one computer, at most [LISTED] of them; none when [computer] is null. */
    fun shown(
        sessions: List<MeetSession>,
        computer: String?,
        started: String?,
    ): List<MeetSession> = computer?.let { target -> sessions.filter { it.computer.equals(target, true) } }
        .orEmpty()
        // The one just started comes first; the rest by most recent activity, then row id.
        .sortedWith(
            compareBy<MeetSession> { it.id != started }
                .thenByDescending { session -> session.session.lastActiveMs }
                .thenBy { session -> session.session.rowID },
        )
        .take(LISTED)

    /**
     * The one session a typed prompt should reach on this computer: [started] when it is
     * steerable here, otherwise the most recently active steerable session that isn't read-only.
     */
    fun target(
        sessions: List<MeetSession>,
        computer: String?,
        started: String?,
    ): MeetSession? {
        // With no computer there is no target, so prompt() falls through to Start.
        computer ?: return null
        val here = sessions.filter { it.computer.equals(computer, true) && it.session.isSteerable && it.readOnly == null }
        // started wins only if it passed the filter above. Otherwise the latest lastActiveMs wins,
        // and a tie goes to the lowest rowID, which is also the one shown() lists first.
        return started?.let { id -> here.firstOrNull { it.id == id } }
            ?: here.maxWithOrNull(compareBy<MeetSession> { it.session.lastActiveMs }.thenByDescending { it.session.rowID })
    }

    // region prompt
    /** Where a typed prompt goes: nowhere when empty, to an existing session, or into a new one. */
    sealed class Prompt {
        data object None : Prompt()
        data class Start(val text: String) : Prompt()
        data class Send(val session: MeetSession) : Prompt()
    }

    /**
     * @param session the [target] to reach. Null starts a new session.
     */
    fun prompt(
        typed: String,
        session: MeetSession?,
    ): Prompt {
        val text = typed.trim()
        // Whitespace-only input counts as empty.
        if (text.isEmpty()) return Prompt.None
        // Send carries only the session, while Start carries the trimmed text.
        return session?.let { Prompt.Send(it) } ?: Prompt.Start(text)
    }
    // endregion

    const val PLACEHOLDER_KEY = "meet_agents_tell"

    const val START_RUNTIME = "claude-code"

    /** Everything one start sends, in order: the write grant, the trust grant, then the open. */
    @Throws(JSONException::class)
    fun start(
        computer: String,
        folder: String?,
        text: String?,
    ): List<JSONObject> {
        val open = JSONObject()
            .put("command", "open")
            .put("computer", computer.trim().lowercase())
            .put("runtime", START_RUNTIME)
        // A blank folder or text leaves its key out of the open frame entirely rather than sending
        // an empty string.
        folder?.nonEmpty()?.let { open.put("folder", it) }
        text?.nonEmpty()?.let { open.put("text", it) }
        // This order must line up index by index with START_FRAMES: the two grants go as
        // computer.command and the open as session.command. The grants name the runtime
        // "claude_code", while the open uses START_RUNTIME.
        return listOf(ComputerVerb.Allow.payload(computer, "claude_code", "write"), ComputerTrust.payload(computer, "claude_code", true, "meet-3"), open)
    }


    /** The frame type each [start] payload is sent as. */
    val START_FRAMES: List<String> =
        listOf("computer.command", "computer.command", "session.command")

    /** The session an ack'd start opened, or null when the ack names none. */
    fun opened(ack: JSONObject): String? = ack.optJSONObject("opened")?.opt("session")?.let { it as? String }?.nonEmpty()

    /**
     * Trims the string and turns blank into null, so callers treat whitespace-only values as
     * absent.
     */
    private fun String?.nonEmpty(): String? =
        this?.trim()?.takeIf(String::isNotEmpty)

    /** The runtime name the prompt placeholder shows; Claude Code by default. */
    fun placeholderName(session: MeetSession?): String =
        session?.let { runtimeName(it.runtime) } ?: "Claude Code"

    // region prompt approval
    const val APPROVE_LINE_KEY = "meet_agents_approve_line"

    const val APPROVE_TITLE_KEY = "meet_agents_approve_title"

    /** Whether the session offers supervision and isn't read-only. */
    fun approves(session: MeetSession?): Boolean = session?.let { it.session.offersSupervision && it.readOnly == null } ?: false

    /** The command that turns supervision of [session] on or off. */
    @Throws(JSONException::class)
    fun supervise(session: AgentSession, on: Boolean): JSONObject = JSONObject()
        .put("command", "supervise")
        .put("session", session.id)
        .put("computer", session.computer)
        .put("on", on)

    /**
     * Delegates so both overloads build the same frame from the underlying AgentSession.
     */
    @Throws(JSONException::class)
    fun supervise(session: MeetSession, on: Boolean): JSONObject = supervise(session.session, on)
    // endregion
}

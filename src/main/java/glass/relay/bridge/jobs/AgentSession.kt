package glass.relay.bridge.jobs

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * A session as a sessions envelope reports it, possibly grouped under its [computer].
 *
 * [id] is the raw session id valid WITHIN [computer]; rows are keyed uniquely by [rowID].
 */
data class AgentSession(
    val id: String,
    val title: String,
    val runtime: String,
    val state: SessionRunState,
    /** When the runtime started, ms since epoch; 0 when the connector didn't report one. */
    val startedAtMs: Long,
    /** Last activity, ms since epoch; 0 when unknown. */
    val lastActiveMs: Long = 0,
    /**
     * Whether a runtime worker is attached to the session. The explicit [capabilities] grant,
     * when present, takes precedence; this flag is the fallback for payloads without it.
     */
    val live: Boolean = true,
    /** Owning computer's key (`computer`). Empty = this computer only / unlabeled. */
    val computer: String = "",
    /** The connector's per-session capability grant; null when the payload carries none,
     *  in which case [live] stands in for the individual grants. */
    val capabilities: SessionCapabilities? = null,
    /** Open requests for this conversation. Empty = none known. */
    val pending: List<SessionRequest> = emptyList(),
    /** Wire-level `approve_permissions` preference. */
    val approvePermissions: Boolean = false,
    /** False when the connector reports `connection` as `disconnected`. */
    val connected: Boolean = true,
    /** Model name from the connector (`model`). Empty when unknown. */
    val model: String = "",
    /** Connector-computed context occupancy (`context_used`); null when unknown. */
    val contextUsed: Double? = null,
    /** Context window size in tokens (`context_tokens`); null when unknown. */
    val contextTokens: Int? = null,
    /** Non-null = the conversation lane is read-only; the string is the label reported in
     *  `read_only`. Blank or absent → null, an ordinary editable lane. */
    val readOnly: String? = null,
) {
    /**
     * The since-timestamp this session's row carries as a relative duration:
     *  - **Running/awaiting** → [startedAtMs], falling back to the last activity when the
     *    connector didn't report a start.
     *  - **Everything else** → the last activity it reported.
     * A session with neither renders no duration (null).
     */
    val sinceMs: Long?
        get() = if ((state == SessionRunState.Running || state == SessionRunState.Waiting) && startedAtMs > 0) {
            startedAtMs
        } else lastActiveMs.takeIf { it > 0 }

    /** Compose/reply target: [id], prefixed by [computer] when one is known. */
    val rowID: String
        get() = if (computer.isEmpty()) id else "$computer/$id"

    /** A send is allowed only when the session is [connected] and the `send` grant is given
     *  (absent grant ⇒ [live]). An idle session accepts it as is; a running or awaiting one
     *  additionally needs the `queue` grant; any other state is not steerable. */
    val isSteerable: Boolean
        get() {
            // With no grant object and `live` false, even an idle, connected session is not
            // steerable.
            val allowed = capabilities?.send ?: live // absent grant ⇒ legacy: live ⇒ send
            if (!connected || !allowed) return false
            val active = state == SessionRunState.Running || state == SessionRunState.Waiting
            if (state != SessionRunState.Idle) {
                val canSend = capabilities?.queue ?: live // absent grant ⇒ legacy: live ⇒ queue
                // Any state other than Idle, Running or Waiting fails here because `active` is
                // false, whatever the grants say.
                if (!active || !canSend) return false
            }
            return true
        }

    /** Interrupt needs the interrupt capability (absent grant ⇒ [live]), a connected host
     *  and an active run state. */
    val canInterrupt: Boolean
        get() = connected && (capabilities?.interrupt ?: live) &&
            (state == SessionRunState.Running || state == SessionRunState.Waiting)

    /** True for a session on a named computer or one without an attached worker. */
    val offersSupervision: Boolean
        get() = computer.isNotEmpty() || !live

    companion object {
        /**
         * A display label from optional title and subject fields, falling back to [id]. Every
         * path returns a single line: the first non-empty line of the first source that has
         * one, with padding stripped.
         */
        fun name(title: String?, subject: String?, id: String): String {
            // Splitting on both '\n' and '\r' turns "A\r\nB" into "A", "", "B"; empty pieces are
            // skipped, so CRLF text still yields "A".
            fun firstLine(s: String?): String? =
                s?.split('\n', '\r')?.firstOrNull { it.isNotBlank() }?.trim()
            // An all-blank title yields no first line → fall through, never render a raw "\n\t".
            return listOf(title, subject, id).firstNotNullOfOrNull { firstLine(it)?.takeIf { s -> s.isNotEmpty() } } ?: id
        }

        fun decode(value: JSONObject): AgentSession? {
            // A missing or empty id rejects the whole entry; decodeList drops it silently.
            val id = value.str("id")?.takeIf { it.isNotEmpty() } ?: return null
            val rawState = value.str("state").orEmpty()
            // Order matters: a state of() doesn't recognise falls back to Idle, then the
            // "awaiting" alias maps to Waiting, then "closed"/"archived" map to Finished; the
            // `blocked` check runs last, so it turns even a closed session into Waiting.
            val state = (SessionRunState.of(rawState) ?: SessionRunState.Idle)
                .let { if (rawState == "awaiting") SessionRunState.Waiting else it }
                .let { if (rawState == "closed" || rawState == "archived") SessionRunState.Finished else it }
                // A `blocked` flag reads as waiting, whatever the run state.
                .let { if (value.optBoolean("blocked", false)) SessionRunState.Waiting else it }
            // Wire defaults differ from constructor defaults: an absent `live` decodes as false,
            // so a payload with neither `live` nor `capabilities` yields a session that is not
            // steerable, cannot be interrupted, and offers supervision.
            return AgentSession(
                id = id,
                title = name(value.str("title"), value.str("subject"), id),
                runtime = value.str("runtime") ?: "unknown",
                state = state,
                startedAtMs = value.long("created_at") ?: 0,
                lastActiveMs = value.long("last_active") ?: 0,
                live = value.optBoolean("live", false),
                computer = value.str("computer").orEmpty(),
                capabilities = SessionCapabilities.decode(value.optJSONObject("capabilities")),
                pending = value.objects("pending").mapNotNull { SessionRequest.decode(it) },
                approvePermissions = value.optBoolean("approve_permissions", false),
                // Absent ⇒ connected: only an explicit "disconnected" clears it.
                connected = value.str("connection") != "disconnected",
                model = value.str("model").orEmpty(),
                contextUsed = (value.opt("context_used") as? Number)?.toDouble(),
                contextTokens = value.long("context_tokens")?.toInt(),
                // An absent or blank value means an ordinary editable lane.
                readOnly = value.str("read_only")?.takeIf { it.isNotBlank() },
            )
        }

        fun decodeList(envelope: RelayEnvelope): List<AgentSession> {
            // A missing payload or a missing "sessions" array both yield an empty list rather than
            // an error.
            val payload = envelope.payloadObject() ?: return emptyList()
            return payload.objects("sessions")?.mapNotNull { decode(it) } ?: emptyList()
        }
    }
}

package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 *  A host asking before it acts.
 *
 *  The [summary] names the action, the [options] offer the ways to answer, and
 *  consequential flags a consequential write. The [detail] is the tool and target the
 *  host named, when it names either.
 */
data class ApprovalRequest(
    val id: String,
    val sessionId: String,
    val summary: String,
    val detail: String? = null,
    val options: List<ApprovalOption> = emptyList(),
    val consequential: Boolean = false,
    /** When the approval times out, in milliseconds. */
    val expiresAtMs: Long? = null,
    /**
     *  A typed card that governs the answer: present on a request the typed surface
     *  renders, absent on a legacy approval that raises a sheet.
     */
    val card: String? = null,
) {
    /** Whether this request raises the approval sheet: only one without a card does. */
    val raisesSheet: Boolean get() = card == null

    companion object {
        /** Decodes one payload; null when malformed. */
        fun decode(payload: Any?): ApprovalRequest? {
            val fields = payload as? JSONObject ?: return null
            val id = fields.opt("action_id") as? String ?: return null
            // An empty id is refused because the id keys the inbox and the answer.
            if (id.isEmpty()) return null
            val sessionId = fields.opt("session") as? String ?: return null
            val summary = fields.opt("prompt") as? String ?: return null
            // Tool and target, whichever the host names, joined by a space.
            val tool = fields.opt("tool") as? String
            val target = fields.opt("target") as? String
            // For example, tool "edit" and target "notes.txt" give "edit notes.txt". With neither
            // present, the detail is null.
            val named = when {
                tool != null && target != null -> "$tool $target"
                tool != null -> tool
                else -> target
            }
            val optionsArray = fields.opt("options") as? JSONArray
            val options = optionsArray?.let { array ->
                (0 until array.length()).mapNotNull {
                    ApprovalOption.decode(array.opt(it))
                }
            } ?: emptyList()
            return ApprovalRequest(
                id = id,
                sessionId = sessionId,
                summary = summary,
                detail = named,
                options = options,
                consequential = fields.opt("consequential") as? Boolean ?: false,
                expiresAtMs = (fields.opt("deadline") as? Number)?.toLong(),
                card = (fields.opt("card") as? String)?.takeIf { it.isNotEmpty() },
            )
        }
    }
}

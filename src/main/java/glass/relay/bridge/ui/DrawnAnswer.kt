package glass.relay.bridge.ui

import org.json.JSONObject

/** An answer given on a drawn view. */
data class DrawnAnswer(
    val actionId: String,
    val approved: Boolean,
    /** The pressed option's id for a choice; `null` for a confirmation. */
    val option: String?,
    /** The wearer's note, already trimmed, already bounded. */
    val note: String,
) {
    /** The answer as a JSON envelope; `option` and `message` appear only when set. */
    fun payload(): JSONObject {
        val payload = JSONObject().put("action_id", actionId).put("approved", approved)
        // A confirmation carries no "option" key; approved alone answers it.
        if (option != null) payload.put("option", option)
        // An empty note sends no "message" key at all, never an empty string.
        if (note.isNotEmpty()) payload.put("message", note)
        return payload
    }
}

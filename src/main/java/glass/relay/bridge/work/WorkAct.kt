/*
 * Holds one action with optional details and turns it into a JSONObject. It builds the object
 * through a WorkJsonOut chain and returns the builder's o property.
 */
package glass.relay.bridge.work

import org.json.JSONObject

/**
 * Only action is required, and every other field defaults to null.
 */
data class WorkAct(
    val action: String,
    val via: String? = null,
    val job: String? = null,
    val output: String? = null,
    val version: Int? = null,
    val proposal: String? = null,
    val rule: String? = null,
    val notes: List<String>? = null,
    val note: WorkNote? = null,
    val text: String? = null,
    val said: String? = null,
    val name: String? = null,
    val trust: String? = null,
    val reason: String? = null,
    /// Written to JSON as `as_is`.
    val asIs: Boolean? = null,
    val scope: String? = null,
    val machine: String? = null,
    val viewing: WorkViewing? = null,
) {
    /**
     * Keys match property names except asIs. The notes list goes through strings, while note and
     * viewing are nested through their own toJson calls.
     */
    fun toJson(): JSONObject = WorkJsonOut()
        .put("action", action).put("via", via).put("job", job).put("output", output)
        .put("version", version).put("proposal", proposal).put("rule", rule)
        .strings("notes", notes).put("note", note?.toJson()).put("text", text)
        .put("said", said).put("name", name).put("trust", trust).put("reason", reason)
        .put("as_is", asIs).put("scope", scope).put("machine", machine)
        .put("viewing", viewing?.toJson()).o
}

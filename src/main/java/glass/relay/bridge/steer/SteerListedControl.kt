package glass.relay.bridge.steer

import org.json.JSONObject

/// One control in the `listed` answer. `ref` is the ref to press; the rest is
/// what the control was classed as.
data class SteerListedControl(
    val ref: String,
    val id: String?,
    val item: String?,
    val label: String?,
    val kind: ControlKind,
    val enabled: Boolean,
) {
    /**
     * A null id is written as JSON null, a null item is left out, and a null label becomes an
     * empty string.
     */
    fun json(): JSONObject = JSONObject()
        .put("ref", ref)
        .put("id", id ?: JSONObject.NULL)
        .apply { if (item != null) put("item", item) }
        .put("label", label ?: "")
        .put("kind", kind.wire)
        .put("enabled", enabled)
}

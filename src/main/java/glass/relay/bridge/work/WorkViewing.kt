package glass.relay.bridge.work

import org.json.JSONObject

/**
 * What this glasses session is viewing: whether something is open, which job, output,
 * version and kind, whether marking is on, where it is anchored, and when ([at]).
 * [toJson] encodes these fields for the host.
 */
data class WorkViewing(
    val open: Boolean,
    val job: String? = null,
    val output: String? = null,
    val version: Int? = null,
    val kind: String? = null,
    val marking: Boolean? = null,
    val anchor: WorkAnchor? = null,
    val at: Long,
) {
    /**
     * Every field is handed to the host, with anchor nested through its own toJson; null fields go
     * to WorkJsonOut unchanged.
     */
    fun toJson(): JSONObject = WorkJsonOut()
        .put("open", open)
        .put("job", job)
        .put("output", output)
        .put("version", version)
        .put("kind", kind)
        .put("marking", marking)
        .put("anchor", anchor?.toJson())
        .put("at", at)
        .o
}

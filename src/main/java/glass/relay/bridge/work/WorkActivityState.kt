/*
 * Holds a snapshot of waiting and working counts plus text about the current job. It writes the
 * snapshot to a flat JSONObject and reads it back through WorkJson, using the same keys both ways.
 */
package glass.relay.bridge.work

import org.json.JSONObject

data class WorkActivityState(
    val waiting: Int = 0,
    val working: Int = 0,
    val kind: String = "none",
    val job: String = "",
    val name: String = "",
    val mark: String = "",
    val text: String = "",
    val why: String = "",
    val proposal: String = "",
    val updatedAt: Long = 0,
) {
    /**
     * All ten fields are always written, including defaults such as kind "none" and updatedAt 0.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("waiting", waiting).put("working", working)
        .put("kind", kind).put("job", job).put("name", name).put("mark", mark)
        .put("text", text).put("why", why).put("proposal", proposal)
        .put("updatedAt", updatedAt)
    companion object {
        // Arguments follow constructor order. An absent waiting, working or updatedAt value throws
        // WorkJsonMismatch.
        internal fun read(j: WorkJson) = WorkActivityState(
            j.int("waiting") ?: throw WorkJsonMismatch(),
            j.int("working") ?: throw WorkJsonMismatch(),
            j.required("kind"), j.required("job"), j.required("name"),
            j.required("mark"), j.required("text"), j.required("why"),
            j.required("proposal"), j.long("updatedAt") ?: throw WorkJsonMismatch(),
        )
        // Passes read to WorkJson.decode for the raw input.
        fun decode(any: Any?): WorkActivityState? = WorkJson.decode(any, ::read)
    }
}

/*
 * Holds a width and height that round-trip through the w and h keys.
 */
package glass.relay.bridge.work

import org.json.JSONObject

/** A width and height. */
data class WorkSize(val w: Double, val h: Double) {
    fun toJson(): JSONObject = JSONObject().put("w", w).put("h", h)
    companion object {
        // A null w or h throws WorkJsonMismatch.
        internal fun read(j: WorkJson): WorkSize = WorkSize(
            j.double("w") ?: throw WorkJsonMismatch(),
            j.double("h") ?: throw WorkJsonMismatch(),
        )
    }
}

/*
 * Holds a rectangle from Work, read from and written back to JSON under the same four keys: x, y,
 * w and h.
 */
package glass.relay.bridge.work

import org.json.JSONObject

// A rectangle read from Work; all four fields are required.
data class WorkRect(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
) {
    fun toJson(): JSONObject = JSONObject().put("x", x).put("y", y).put("w", w).put("h", h)

    companion object {
        // When j.double yields null for any key, reading stops with WorkJsonMismatch instead of
        // defaulting.
        internal fun read(j: WorkJson) =
            WorkRect(
                x = j.double("x") ?: throw WorkJsonMismatch(),
                y = j.double("y") ?: throw WorkJsonMismatch(),
                w = j.double("w") ?: throw WorkJsonMismatch(),
                h = j.double("h") ?: throw WorkJsonMismatch(),
            )
    }
}

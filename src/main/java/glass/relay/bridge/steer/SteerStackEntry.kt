/*
 * Describes one open place on the stack and writes it as JSON, using its kind's wire value and
 * leaving out a null title.
 */
package glass.relay.bridge.steer

import org.json.JSONObject

/** One open place on the stack. */
data class SteerStackEntry(
    val screen: String,
    val kind: PlaceKind,
    val title: String? = null,
) {
    fun json(): JSONObject = JSONObject()
        .put("screen", screen)
        .put("kind", kind.wire)
        .apply { title?.let { put("title", it) } }
}

package glass.relay.bridge.steer

import org.json.JSONObject

/// The route a drive's effect landed on: a `screen` and optional `date`, `of`
/// and `version` coordinates.
///
/// A numeric `version` on the wire decodes to its decimal text, and is written
/// back as a number when it parses as one.
data class SteerRoute(
    val screen: String,
    val date: String? = null,
    val of: String? = null,
    val version: String? = null,
) {
    /**
     * Optional fields that are null are left out rather than written as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("screen", screen)
        .apply { if (date != null) put("date", date) }
        .apply { if (of != null) put("of", of) }
        .apply {
            if (version != null) {
                // A numeric version is the wire's number; anything else is text.
                put("version", version.toLongOrNull() ?: version)
            }
        }

    companion object {
        /// Null input or a missing `screen` decodes to null.
        fun decode(json: JSONObject?): SteerRoute? {
            if (json == null) return null
            // Without a screen there is no route, so the whole decode gives null.
            val screen = json.text("screen") ?: return null
            // A number such as 3 decodes to "3" and is written back as 3, and 2.5 becomes "2". An
            // empty string counts as no version.
            val version = when (val v = json.opt("version")) {
                is Number -> v.toLong().toString()
                is String -> v.ifEmpty { null }
                else -> null
            }
            return SteerRoute(screen, json.text("date"), json.text("of"), version)
        }
    }
}

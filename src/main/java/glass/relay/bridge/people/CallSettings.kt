package glass.relay.bridge.people

import org.json.JSONObject

/** The screen note: read from the account settings and written back on its own. */
object CallSettings {
    /** The longest note `put` sends. */
    const val MAX_NOTE = 2000

    /** Lift the note out of the settings payload; null when it is absent or not a string. */
    fun decode(payload: Any?): String? {
        // A null or non-object payload yields no note.
        val j = payload as? JSONObject ?: return null
        // A missing key, a JSON null or a non-string value such as a number all give null rather
        // than text.
        return when (val v = j.opt("screen_note")) {
            is String -> v
            else -> null
        }
    }

    /** The patch that sets the note, cut to `MAX_NOTE` characters. */
    fun put(note: String): JSONObject = JSONObject().put("screen_note", note.take(MAX_NOTE))
}

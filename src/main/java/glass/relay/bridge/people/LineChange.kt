package glass.relay.bridge.people

import org.json.JSONObject

/**
 * The small things about your own AI that change sometimes. ALL optional - null means leave it as it is. So
 * a voice command that names only what IT heard sends only that field, and a screen that walks every switch
 * sends them all.
 *
 * A value that is not allowed is sent as null rather than as itself, so one bad field (a language the line
 * cannot serve) cannot turn away the good ones next to it. [language] must be one of [RelayLine.LANGUAGES].
 */
data class LineChange(
    val recordCalls: Boolean? = null,
    val contactsRing: Boolean? = null,
    val displayName: String? = null,
    val language: String? = null,
) {
    fun isEmpty(): Boolean =
        recordCalls == null && contactsRing == null && displayName == null && language == null

    /**
     * Every key is always written. JSONObject.put with a null value would drop the key, so
     * JSONObject.NULL keeps "leave as is" explicit. A blank displayName is trimmed and sent as "",
     * not null.
     */
    val arguments: JSONObject
        get() = JSONObject()
            .put("p_record_calls", recordCalls ?: JSONObject.NULL)
            .put("p_contacts_ring", contactsRing ?: JSONObject.NULL)
            .put("p_display_name", displayName?.trim()?.toString() ?: JSONObject.NULL)
            .put("p_language", language?.takeIf { it in RelayLine.LANGUAGES } ?: JSONObject.NULL)
}

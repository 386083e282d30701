package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * A request for secret values on the box.
 *
 * It carries either fields to fill OR a link the operator opens, never the value itself.
 * A typed-value form, a picture, and "open this link yourself" (a link with no fields) are
 * picked by the fields, not by separate kinds.
 */
data class SecretRequest(
    val id: String,
    val title: String,
    val reason: String,
    val origin: String,
    val openURL: String = "",
    val fields: List<SecretField>,
    val help: String = "",
    val expiresAt: Long = 0,
) {
    /** The page to make the values at, resolved from [openURL]; null when there are no fields. */
    val makeURL: String?
        get() = if (fields.isEmpty()) null else BoxAsk.https(openURL)

    /** The page a no-field link request opens; null for any other request. */
    val approveURL: String?
        get() = if (isLink) BoxAsk.https(openURL) else null

    /** A link request: an [openURL] and no fields to fill. */
    val isLink: Boolean
        get() = openURL.isNotEmpty() && fields.isEmpty()

    /** Every field is a one-time value. */
    val isOneTime: Boolean
        get() = fields.all { it.isEphemeral }

    /** Every field is a picture; false when there are no fields. */
    val isPicture: Boolean
        get() = fields.isNotEmpty() && fields.all { it.isPicture }

    /** True once a set expiry has passed; 0 means no expiry. */
    fun expired(now: Long): Boolean = expiresAt in 1..now

    /** Whether every field has a non-empty value. Link requests are never ready. */
    fun ready(values: Map<String, SecretText>): Boolean =
        ready(values.filterValues { !it.isEmpty }.keys)

    /**
     * Names missing from [filled] count as unfilled; a request with no fields is never ready.
     */
    fun ready(filled: Set<String>): Boolean =
        !isLink && fields.isNotEmpty() && fields.all { it.name in filled }

    companion object {
        /** Null when it's neither a value ask nor a link request. */
        fun decode(payload: Any?): SecretRequest? {
            val obj = payload as? JSONObject ?: return null
            val id = obj.optString("id")
            if (id.isEmpty()) return null
            // A missing or non-array fields value gives no fields, and entries that
            // SecretField.decode rejects are dropped, so a request whose fields all fail becomes a
            // link request and then needs open_url.
            val fields = (obj.opt("fields") as? JSONArray)
                ?.let { arr -> (0 until arr.length()).mapNotNull { SecretField.decode(arr.opt(it)) } }
                ?: emptyList()
            val openURL = obj.optString("open_url")
            val origin = obj.optString("origin")
            // A picture-only ask is the one shape valid without an origin.
            val pictures = fields.isNotEmpty() && fields.all { it.isPicture }
            // Runs after the fields are decoded, since the picture check depends on them.
            if (origin.isEmpty() && !pictures) return null
            // Link request must carry the URL; a value-bearing form may omit it.
            if (fields.isEmpty() && openURL.isEmpty()) return null
            // A blank title falls back to origin; picture asks fall back to empty, since their
            // origin may be empty.
            val title = obj.optString("title").trim().ifEmpty { if (pictures) "" else origin }
            // A missing or non-numeric expires_at becomes 0, meaning no expiry.
            return SecretRequest(
                id, title, obj.optString("reason"), origin, openURL, fields,
                obj.optString("help"),
                (obj.opt("expires_at") as? Number)?.toLong() ?: 0,
            )
        }
    }
}

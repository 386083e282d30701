package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * One message in a conversation — an email, a text, a direct message: whatever the channel
 * means by it.
 *
 * `from`, `to`, `cc` and the attachment names are untrusted copy handed over by the agent.
 */
data class IntentMail(
    /** What the agent means by a message: "email", "text", "dm". */
    val channel: String,
    val from: String? = null,
    val to: List<String> = emptyList(),
    val cc: List<String> = emptyList(),
    val subject: String? = null,
    val body: String = "",
    val attachments: List<Attached> = emptyList(),
) {
    /** An email carries a subject; a text or a DM goes straight into its body. */
    val isEmail: Boolean get() = channel == "email"

    /** The header fields that are not blank once shown, in the order they appear. */
    val rows: List<Row>
        get() = buildList {
            // Rows keep this fixed order. An empty recipient list joins to "" and is then dropped
            // by addRow.
            addRow(this, "to", to.joinToString(", "))
            if (isEmail) addRow(this, "subject", subject)
            addRow(this, "cc", cc.joinToString(", "))
            addRow(this, "from", from)
        }

    private fun addRow(out: MutableList<Row>, id: String, value: String?) {
        // The value is trimmed after it is shown, so a value that shows as only whitespace yields
        // no row.
        val shown = IntentShown.shown(value.orEmpty(), false).trim()
        if (shown.isNotEmpty()) out += Row(id, shown)
    }

    /** The body as shown, with leading and trailing line breaks trimmed. */
    val shownBody: String get() = IntentShown.shown(body).trim { it == '\n' || it == '\r' }

    /**
     * A file the message arrived with. `bytes` is the size the *agent* reports, or null when
     * no size was given.
     */
    data class Attached(
        val name: String,
        val bytes: Long?,
    )

    /** One header field of the message, by its id. */
    data class Row(
        val id: String,
        val value: String,
    )

    companion object {
        val CHANNELS: List<String> = listOf("email", "text", "dm")

        internal fun decode(record: JSONObject, path: String): IntentMail? {
            val shown = record.opt("shown") as? JSONObject
            // A mail under "shown" takes precedence over the top-level "mail". A JSON null there
            // falls back to the top-level one. With neither present the record carries no message,
            // so null is returned rather than a refusal.
            val mail = (shown?.opt("mail")?.takeIf { it != JSONObject.NULL } ?: record.opt("mail"))
                ?.takeIf { it != JSONObject.NULL }
                ?: return null
            // A mail that is present but not an object is refused instead of being ignored.
            val m = mail as? JSONObject ?: throw refuse(path)
            val attachments = m.opt("attachments")
                ?.takeIf { it != JSONObject.NULL }
                ?.let { it as? JSONArray ?: throw refuse(path) }
                ?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val a = arr.opt(i) as? JSONObject ?: throw refuse(path)
                        // A missing or null name becomes an empty string; a non-string name is
                        // refused.
                        Attached(
                            name = a.opt("name")?.takeIf { it != JSONObject.NULL }
                                ?.let { it as? String ?: throw refuse(path) }
                                ?: "",
                            bytes = a.opt("bytes")?.takeIf { it != JSONObject.NULL }?.let {
                                if (it !is Number) throw refuse(path)
                                val d = it.toDouble()
                                // NaN fails the whole-number test and infinity passes it, so both
                                // are refused; 12.0 becomes 12 and 12.5 is refused. A finite value
                                // beyond the Long range still saturates in toLong.
                                if (d != Math.floor(d) || d.isInfinite()) throw refuse(path)
                                d.toLong()
                            },
                        )
                    }
                } ?: emptyList()

            // The channel is lowercased before the check, so "EMAIL" is accepted and stored as
            // "email".
            val channel = decodeText(m, path, "channel")?.lowercase()
            if (channel == null || channel !in CHANNELS) throw refuse(path)
            // A message without recipients or a body is refused.
            val to = decodeTexts(m, path, "to") ?: throw refuse(path)
            val body = decodeText(m, path, "body") ?: throw refuse(path)
            return IntentMail(
                channel = channel,
                from = decodeText(m, path, "from"),
                to = to,
                cc = decodeTexts(m, path, "cc") ?: emptyList(),
                subject = decodeText(m, path, "subject"),
                body = body,
                attachments = attachments,
            )
        }

        private fun refuse(path: String) = CardRefusal(path, "`$path` is not a message to show")
        private fun decodeText(m: JSONObject, path: String, key: String): String? =
            m.opt(key)?.takeIf { it != JSONObject.NULL }?.let { it as? String ?: throw refuse(path) }

        private fun decodeTexts(m: JSONObject, path: String, key: String): List<String>? =
            m.opt(key)?.takeIf { it != JSONObject.NULL }?.let { v ->
                val arr = v as? JSONArray ?: throw refuse(path)
                (0 until arr.length()).map { arr.opt(it) as? String ?: throw refuse(path) }
            }

        /**
         * The attachment's shown name, followed by its size as [size] formats it when the agent
         * reported a positive one.
         */
        fun attachment(a: Attached, size: (Long) -> String): String {
            val name = IntentShown.shown(a.name, false)
            val bytes = a.bytes
            // A size of zero or below is omitted, leaving just the name.
            return if (bytes != null && bytes > 0) "$name \u00b7 ${size(bytes)}" else name
        }
    }
}

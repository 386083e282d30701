package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * One saved shortcut: the `web.<host>` connector it opens, plus its list-view details.
 */
data class SavedSite(
    val id: ConnectorID,
    val title: String,
    /** The disclosure is built from this host. */
    val host: String,
    val addedByYou: Boolean = true,
    /** When you saved it. */
    val savedAtMs: Long = 0L,
) {
    /** The "Log in on the phone" chip's wording. */
    val disclosure: Said get() = WebsiteSignIn.disclosure(host)

    companion object {
        /** Our own record shape only; anything else decodes to null. */
        fun decode(o: JSONObject?): SavedSite? {
            if (o == null) return null
            val id = ConnectorID.parse(o.str("connector")) ?: return null
            if (id.account.isNotEmpty()) return null // a saved site never carries an account coordinate
            // The host is trimmed and lowercased before the disclosure is built from it.
            val host = (o.str("host") ?: "").trim().lowercase()
            if (host.isEmpty()) return null
            // A blank or missing title falls back to the host.
            val title = (o.str("title") ?: "").trim().ifEmpty { host }
            // A missing "by" decodes to false, unlike the constructor default of true.
            val addedByYou = o.str("by") == "you" // only "you" counts as added by you
            // A negative saved_at clamps to 0, so -5 becomes 0, the same as a missing value.
            val savedAtMs = maxOf(0L, o.long_("saved_at") ?: 0L)
            return SavedSite(id, title, host, addedByYou, savedAtMs)
        }
    }
}

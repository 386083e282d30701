package glass.relay.bridge.finance

import org.json.JSONObject

data class FinanceItem(
    val id: String,
    val institution: String? = null,
    val status: Status = Status.Unknown,
    /** The server's error text, if any. */
    val error: String? = null,
    /** Last sync time in epoch ms, parsed from `last_synced`; null when absent. */
    val lastSyncedMs: Long? = null,
    /** Days of history available; only kept when positive. */
    val shortHistoryDays: Int? = null,
) {
    enum class Status { Ok, Reauth, Error, Unknown }

    /** Adding accounts to an existing bank is offered only when it is Ok. */
    val offersAddAccounts: Boolean get() = status == Status.Ok

    /** Reconnect is offered when the item needs reauth. */
    val offersReconnect: Boolean get() = status == Status.Reauth

    /** The institution name, or the generic fallback when there is none. */
    fun title(words: FinanceLinkWords): String = institution ?: words.yourBank

    companion object {
        /** Decodes one item; null when the object is missing or has no id. */
        fun decode(o: JSONObject?): FinanceItem? {
            if (o == null) return null
            // A blank or non-string id drops the whole item, so FinanceLinkOutcome.decode also
            // gives null.
            val id = o.decodeText("id") ?: return null
            // Status matching ignores case, so "REAUTH" becomes Reauth. A missing or unrecognized
            // status is Unknown, which offers neither add accounts nor reconnect.
            val status = when (o.decodeText("status")?.lowercase()) {
                "ok" -> Status.Ok
                "reauth" -> Status.Reauth
                "error" -> Status.Error
                else -> Status.Unknown // missing or unrecognized status
            }
            // A fractional short_history_days is cut down by toInt (2.9 gives 2), and zero or
            // below is kept as null. A non-string last_synced gives null.
            return FinanceItem(
                id = id,
                institution = o.decodeText("institution"),
                status = status,
                error = o.decodeText("error"),
                lastSyncedMs = FinanceFormat.instant(o.opt("last_synced") as? String),
                shortHistoryDays = (o.opt("short_history_days") as? Number)?.toInt()?.takeIf { it > 0 },
            )
        }

        /** A missing, non-string or blank value is absent, not "". */
        private fun JSONObject.decodeText(key: String): String? = (opt(key) as? String).linkTrimmed()
    }
}

package glass.relay.bridge.finance

import org.json.JSONObject

/** A bank link_token, decoded once. [expirationMs] null = the server sent no expiry. */
data class FinanceLinkToken(
    val token: String,
    val expirationMs: Long?,
) {
    /** Usable while the expiry is after [nowMs]; always usable without an expiry. */
    fun isUsable(nowMs: Long = System.currentTimeMillis()): Boolean = expirationMs?.let { it > nowMs } ?: true

    companion object {
        fun decode(result: FinanceResult): FinanceLinkToken? {
            if (!result.ok) return null
            val d = result.result as? JSONObject ?: return null
            val token = (d.opt("link_token") as? String).linkTrimmed() ?: return null
            // A missing or non-string expiration gives null, which isUsable treats as never
            // expiring. An expiry equal to now is already unusable.
            return FinanceLinkToken(token, FinanceFormat.instant(d.opt("expiration") as? String))
        }
    }
}

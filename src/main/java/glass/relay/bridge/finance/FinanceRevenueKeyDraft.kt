package glass.relay.bridge.finance

import org.json.JSONObject

/**
 * A draft key entry for one revenue provider. Stripe demands a restricted key (`rk_live_` or
 * `rk_test_`); a full secret key is refused, never sent. PayPal's credential is
 * `client-id:secret`, split once on the FIRST colon so a client id can never absorb part of the
 * secret.
 */
data class FinanceRevenueKeyDraft(
    val kind: Kind,
    val key: String = "",
) {
    /** The revenue providers a key can be entered for. */
    enum class Kind(val wire: String, val title: String) {
        Stripe("stripe", "Stripe"),
        PayPal("paypal", "PayPal");
    }

    /** Why a provider refuses a key. */
    enum class Problem { UseRestricted, NotRestricted, PayPalShape }

    /** The entry, trimmed of the whitespace a paste drags along. */
    private val trimmed: String get() = key.trim()

    /** The refusal for the in-progress entry: blank is neutral, a wrong shape names itself. */
    val problem: Problem?
        get() {
            val value = trimmed
            // Blank is neutral, so an empty field is not flagged before anything is typed.
            if (value.isEmpty()) return null
            return when (kind) {
                Kind.Stripe ->
                    if (value.startsWith("sk_")) Problem.UseRestricted
                    else if (value.startsWith("rk_live_") || value.startsWith("rk_test_")) null
                    else Problem.NotRestricted
                Kind.PayPal -> {
                    // Two colon-separated halves, neither empty once trimmed (the split cap is 2,
                    // so a secret that itself contains a colon stays whole).
                    val parts = value.split(":", limit = 2).map { it.trim() }
                    val wellShaped = parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()
                    if (wellShaped) null else Problem.PayPalShape
                }
            }
        }

    /**
     * The command that carries the key: `revenue.connect` with the kind and the entry. The key
     * rides no other field. Null while the entry is blank or still refused.
     */
    val command: FinanceCommand?
        get() {
            val value = trimmed
            // The command is built from the same trimmed value that problem checked, so the key
            // sent is the one that passed.
            if (value.isEmpty() || problem != null) return null
            return FinanceCommand(
                FinanceVerb.RevenueConnect,
                JSONObject().put("kind", kind.wire).put("key", value),
            )
        }
}

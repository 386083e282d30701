package glass.relay.bridge.finance

import java.util.Locale

/**
 * What the follow form types before it can become a command. The fields open on what the connection
 * last held, and the currency is a [CURRENCIES] member rather than free text.
 */
data class FinanceFollowDraft(
    val amount: String,
    val currency: String,
    val account: String,
) {
    /** The one command that sets all three together, or nothing while the money does not read. */
    fun command(locale: Locale = Locale.getDefault()): FinanceCommand? =
        FinanceTyped.amount(amount, locale)?.let { FinanceWire.movesFollow(it, currency, account) }

    companion object {
        /** The currencies offered. */
        val CURRENCIES = listOf("CAD", "USD")

        /**
         * Opens the form on what the connection already holds.
         *
         * The currency falls back to [fallbackCurrency] when the follow's own is not offered, and to the
         * first offered currency when neither is.
         */
        fun of(follow: FinanceFollow?, fallbackCurrency: String, locale: Locale = Locale.getDefault()): FinanceFollowDraft =
            FinanceFollowDraft(
                amount = FinanceTyped.text(follow?.amount, locale),
                currency = (follow?.currency ?: "").let { current ->
                    when {
                        // The follow's currency was already upper-cased by decode, so it is
                        // compared as is. An empty currency is never offered and falls through.
                        current in CURRENCIES -> current
                        // The fallback comes in un-normalised, so it is upper-cased here. For
                        // example, `usd` opens on USD and `EUR` falls through to CAD.
                        fallbackCurrency.uppercase(Locale.ROOT) in CURRENCIES -> fallbackCurrency.uppercase(Locale.ROOT)
                        else -> CURRENCIES.first()
                    }
                },
                account = follow?.account.orEmpty(),
            )
    }
}

package glass.relay.bridge.finance

import java.util.Locale

/**
 * Words a transaction as a question for the in-lens assistant, described the way it is shown to the
 * user.
 */
object FinanceAsk {
    /** The question to put to the in-lens assistant about [transaction], worded for its owner. */
    fun message(
        transaction: FinanceTransaction,
        account: FinanceAccount?,
        locale: Locale = Locale.getDefault(),
        now: Long = System.currentTimeMillis(),
    ): String {
        // Parts are joined with " · " in this order; optional parts are left out rather than shown
        // blank.
        val detail = buildList {
            add(transaction.title(locale))
            add(transaction.amountText(locale))
            add(transaction.dateText(locale, now))
            transaction.categoryTitle?.let(::add)
            if (transaction.pending) add(FinanceWords.pending(locale))
            account?.let {
                // The account reads as title plus masked tail, e.g. "Checking •••• 1234", or just
                // one of the two when the other is absent.
                add(listOfNotNull(it.title(locale), it.mask?.let { mask -> "•••• $mask" }).joinToString(" "))
            }
        }.joinToString(" · ")

        // The instruction follows the user's language: French or English.
        return (if (french(locale)) "Parle-moi de cette transaction : " else "Tell me about this transaction: ") + detail
    }
}

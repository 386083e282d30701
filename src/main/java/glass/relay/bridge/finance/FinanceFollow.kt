package glass.relay.bridge.finance

import java.util.Locale

/**
 * The money account a finance follow walks. Amount, account and broker may each be absent, so each is
 * modelled as absence rather than a sentinel.
 *
 * [currency] is upper-cased from what the server sent (`CAD`, `USD`…) and is empty when none was sent;
 * [account] is likewise optional. Neither is assumed present.
 */
data class FinanceFollow(
    val amount: Double?,
    val currency: String,
    val account: String?,
    val broker: Broker?,
) {
    /** True when the amount is positive and both a currency and an account are present. */
    fun isSet(): Boolean =
        amount != null && FinanceMoney.cents(amount) > 0 &&
            currency.isNotEmpty() && !account.isNullOrEmpty()

    /**
     * The custodian moving the money.
     *
     * [Other] carries the word we were sent, so a broker we have not met is named rather than guessed at.
     */
    sealed interface Broker {
        // The known custodians are objects, so a `when` over Broker is exhaustive once Other is
        // handled.
        data object Questrade : Broker

        data object SnapTrade : Broker

        data object Manual : Broker

        /** A custodian this build does not recognise, named by the word it was given. */
        data class Other(val word: String) : Broker
    }

    /**
     * decode runs the broker through FinanceFormat.word before matching, so `Snap_Trade` and
     * `snap-trade` both reach SnapTrade. Other therefore holds the stripped lower-case word rather
     * than the raw text, and a broker made only of separators decodes to no broker.
     */
    companion object {
        /** Reads the follow's fields. A missing currency decodes to empty, other missing fields to absence. */
        fun decode(c: FinanceFields): FinanceFollow = FinanceFollow(
            amount = c.number("amount"),
            currency = c.string("currency")?.uppercase(Locale.ROOT) ?: "",
            account = c.string("account"),
            broker = FinanceFormat.word(c.string("broker"))
                ?.let { word ->
                    when (word) {
                        "questrade" -> Broker.Questrade
                        "snaptrade" -> Broker.SnapTrade
                        "manual" -> Broker.Manual
                        else -> Broker.Other(word)
                    }
                },
        )
    }
}

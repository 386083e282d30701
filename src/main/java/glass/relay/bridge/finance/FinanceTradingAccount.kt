package glass.relay.bridge.finance

/** One trading account as decoded from the finance payload. */
data class FinanceTradingAccount(
    val id: String,
    val name: String?,
    val number: String?,
    val institution: String?,
    val currency: String,
    val buyingPower: Double?,
    val value: Double?,
) {
    /** The account name, else the institution. */
    val title: String? get() = name ?: institution

    /** `"•••• 1234"`, or null when the account carries no number. */
    val maskText: String?
        get() = number?.let { "•••• ${it.takeLast(4)}" }

    companion object {
        /**
         * Only id is required. Currency is uppercased or empty when missing. For numbers shorter
         * than four characters, maskText shows the whole value.
         */
        fun decode(c: FinanceFields): FinanceTradingAccount? {
            val id = c.string("id") ?: return null
            return FinanceTradingAccount(
                id = id,
                name = c.string("name", "label"),
                number = c.string("number", "mask"),
                institution = c.string("institution", "broker"),
                currency = c.string("currency")?.uppercase().orEmpty(),
                buyingPower = c.number("buying_power"),
                value = c.number("value", "total_value", "balance"),
            )
        }
    }
}

package glass.relay.bridge.finance

import glass.relay.bridge.accounts.ConnectorMark
import org.json.JSONObject
import java.util.Locale

data class FinanceTransaction(
    val id: String,
    val account: String? = null,
    val date: String = "",
    val name: String? = null,
    val merchant: String? = null,
    val amount: Double? = null,
    val currency: String = "",
    val category: String? = null,
    val categoryLabel: String? = null,
    /** Not yet settled. */
    val pending: Boolean = false,
    val corrected: Boolean = false,
    val mark: ConnectorMark? = null,
) {
    /** The merchant, else the name, else a generic word. */
    fun title(locale: Locale = Locale.getDefault()): String =
        merchant ?: name ?: "Transaction"

    /** The amount with its sign. */
    fun amountText(locale: Locale = Locale.getDefault()): String =
        FinanceMoney.signed(amount, currency, locale)

    /** The day of the transaction, or a dash when it cannot be read. */
    fun dateText(locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis()): String =
        FinanceFormat.day(date, locale, now) ?: "—"

    /**
     * A label sent by the server wins; otherwise the raw category key is humanised.
     */
    val categoryTitle: String?
        get() = categoryLabel ?: category?.let(FinanceFormat::humanised)

    /** Category and pending state joined; `null` when there is neither. */
    fun detail(locale: Locale = Locale.getDefault()): String? {
        val parts = listOfNotNull(
            categoryTitle,
            if (pending) FinanceWords.pending(locale) else null,
        )
        // Returning null rather than an empty string lets callers leave out the line entirely.
        // With both parts present the result reads like "Groceries · Pending".
        if (parts.isEmpty()) return null
        return parts.joinToString(" · ")
    }

    /** What the whole-merchant change would mean. `null` without a merchant. */
    fun ruleLine(locale: Locale = Locale.getDefault()): String? =
        merchant?.let { if (french(locale)) "Toujours pour $it" else "For every $it" }

    /**
     * Put this one in another category, for the whole merchant or for this
     * row alone.
     *
     * `null` when there is nothing to change.
     */
    fun recategorise(
        category: String,
        every: Boolean,
    ): FinanceCommand? {
        // A whole-merchant change needs a merchant to apply to; without one it falls back to this
        // row alone.
        val whole = every && merchant != null
        // A whole-merchant change is still sent when this row already has the category, since it
        // reaches beyond this row.
        if (category == this.category && !whole) return null
        return FinanceWire.categorise(id, category, whole)
    }

    fun spoken(
        locale: Locale = Locale.getDefault(),
        now: Long = System.currentTimeMillis(),
    ): String =
        buildList {
            // Read in a fixed order: title, amount, day, then pending. An example is "Cafe, ten
            // euros, Monday, pending".
            add(title(locale))
            add(FinanceMoney.spoken(amount, currency, locale))
            add(dateText(locale, now))
            if (pending) add(FinanceWords.pending(locale))
        }.joinToString(", ")

    companion object {
        fun decode(value: Any?): FinanceTransaction? {
            val fields = FinanceFields.of(value) ?: return null
            // A row without an id is dropped, so a page silently skips it.
            val id = fields.string("id") ?: return null
            // The currency is uppercased with Locale.ROOT so a Turkish default locale cannot turn
            // "i" into a dotted capital.
            return FinanceTransaction(
                id = id,
                account = fields.string("account"),
                date = fields.string("date").orEmpty(),
                name = fields.string("name"),
                merchant = fields.string("merchant"),
                amount = fields.number("amount"),
                currency = fields.string("currency")?.uppercase(Locale.ROOT).orEmpty(),
                category = fields.string("category"),
                categoryLabel = fields.string("category_label"),
                pending = fields.flag("pending") ?: false,
                corrected = fields.flag("corrected") ?: false,
                mark = ConnectorMark.decode((value as JSONObject).opt("mark") as? JSONObject),
            )
        }
    }
}

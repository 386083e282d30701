/*
 * Extensions on FinanceState that choose which categories to offer, decide whether a transaction
 * can be marked self-employed, and look up the account or mark that goes with a row.
 */
package glass.relay.bridge.finance

import glass.relay.bridge.accounts.ConnectorMark
import java.text.Collator
import java.util.LinkedHashMap
import java.util.Locale

internal fun french(locale: Locale): Boolean = locale.language == "fr"

fun FinanceState.categoryChoices(
    also: List<FinanceTransaction> = emptyList(),
    locale: Locale = Locale.getDefault(),
): List<FinanceCategoryChoice> {
    // A non-empty categoryOptions list is returned as it is, unsorted, with only later duplicate
    // keys dropped.
    if (categoryOptions.isNotEmpty()) return categoryOptions.distinctBy { it.key }
    val choices = LinkedHashMap<String, String>()
    fun add(key: String?, label: String?) {
        val stable = key?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // The first label seen for a key is kept, so categoryNames outrank transaction titles, and
        // a null label falls back to the humanised key.
        if (!choices.containsKey(stable)) choices[stable] = label ?: FinanceFormat.humanised(stable)
    }
    categoryNames.forEach { add(it.key, it.label) }
    (recent + also).forEach { add(it.category, it.categoryTitle) }
    // PRIMARY strength ignores case and accents when sorting, so "Cafe" and "café" compare equal.
    val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
    return choices.map { FinanceCategoryChoice(it.key, it.value) }
        .sortedWith { left, right -> collator.compare(left.label, right.label) }
}

fun FinanceState.canMarkSelfEmployed(transaction: FinanceTransaction): Boolean {
    if (tax == null) return false
    val amount = transaction.amount ?: return false
    // Only a positive amount in cents qualifies, so zero and negative amounts are refused, as are
    // transfers.
    if (FinanceMoney.cents(amount) <= 0L) return false
    return FinanceFormat.word(transaction.category) != "transfer"
}

fun FinanceState.account(id: String?): FinanceAccount? {
    if (id.isNullOrEmpty()) return null
    return accounts.firstOrNull { it.id == id }
}

/**
 * A mark on the transaction itself wins over a lookup by merchant key.
 */
fun FinanceState.mark(transaction: FinanceTransaction): ConnectorMark? =
    transaction.mark ?: transaction.merchant?.let {
        marks[FinanceMark.key(it)]
    }

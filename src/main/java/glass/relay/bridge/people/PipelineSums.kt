package glass.relay.bridge.people

import java.util.Locale

/**
 * The line in the three corners.
 *
 * A sum is never arithmetic across currencies: one total over all of them would be a
 * number nobody could spend, so each currency keeps its own sum, spelled next to it.
 */
object PipelineSums {

    /**
     * One stage's column: the number that decides whether the line counts, and the words
     * its money settles into, one per currency, spelled.
     */
    data class Column(
        val stage: Stage,
        val count: Int,
        val sums: List<String>,
    ) {
        /** Whether this column folds shut, as its stage says. */
        val foldsShut: Boolean get() = stage.foldsShut
    }

    /**
     * The stages with their deals filed, one column each in the closed order: a stage with
     * no person in it is a column showing zeros, not an absence, so the line of record
     * looks the same shape whether it counts four people or none.
     */
    fun columns(pipeline: List<StageSum>, locale: Locale = Locale.getDefault()): List<Column> =
        Stage.entries.map { stage ->
            val rows = pipeline.filter { it.stage == stage.wire }
            // Rows are matched by stage.wire, so a row whose stage matches no entry lands in no
            // column. A stage with no rows still gets a column, with count 0 and no sums.
            Column(
                stage = stage,
                count = rows.sumOf { it.count },
                sums = totals(rows.flatMap { it.deals }).map { it.spelled(locale) },
            )
        }

    /** Every stage a count of nothing: the line of record counts for no one yet. */
    fun isEmpty(pipeline: List<StageSum>): Boolean =
        pipeline.all { it.count == 0 }

    /**
     * The pipeline's sums, kept apart by currency in the order each currency first
     * appears. Deals without a currency are skipped.
     */
    fun totals(deals: List<Deal>): List<Deal> {
        // Insertion order is what keeps currencies in first-seen order. For example, 500 USD, 200
        // EUR and 300 USD give 800 USD, then 200 EUR.
        val byCurrency = LinkedHashMap<String, Long>()
        for (deal in deals) {
            if (deal.currency.isEmpty()) continue
            val sum = byCurrency[deal.currency] ?: 0L
            // A deal that would overflow the sum is left out; the total so far stands.
            byCurrency[deal.currency] = try {
                // addExact throws instead of wrapping to a negative number. So a sum at
                // Long.MAX_VALUE plus 1 stays at Long.MAX_VALUE, and later deals are still added.
                Math.addExact(sum, deal.minor)
            } catch (e: ArithmeticException) {
                sum
            }
        }
        // A currency's key is written even when no deal of it was added, so it still shows up with
        // a total of 0.
        return byCurrency.entries.map { (currency, minor) ->
            Deal(minor, currency)
        }
    }
}

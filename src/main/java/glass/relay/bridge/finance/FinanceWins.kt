package glass.relay.bridge.finance

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's "what you saved" total, **per currency**, with the verified
 * flag. It is rendered verbatim — never re-derived, never converted.
 * One currency renders one total; several render one segment each,
 * joined by a middot. The wire may answer with an array of labelled totals
 * or an object; a total without a currency stays unlabelled.
 */
data class FinanceWins(val totals: List<Pair<String, Double>>) {

    /** `"£40 · AED 1,200"` — null when no positive total has been saved. */
    fun sizes(locale: Locale = Locale.getDefault()): String? {
        // A total that comes to zero or fewer cents is left out, so a zero verified total renders
        // nothing.
        val positive = totals.filter { FinanceMoney.cents(it.second) > 0 }
        if (positive.isEmpty()) return null
        return positive.joinToString(" \u00B7 ") { (code, total) ->
            FinanceMoney.magnitude(total, code, locale)
        }
    }

    companion object {
        fun of(state: JSONObject): FinanceWins? {
            val fields = FinanceFields(state)
            var direct: FinanceWins? = null
            // The first key holding an object or array that decodes wins. An array always decodes,
            // so an empty "wins" array stops the search before "saved_you".
            for (key in listOf("wins", "saved_you")) {
                val candidate = state.opt(key)
                if (candidate is JSONObject || candidate is JSONArray) {
                    direct = decode(candidate)
                    if (direct != null) break
                }
            }
            var nested: FinanceWins? = null
            val actions = fields.fields("actions")
            if (actions != null) {
                // Inside actions, "saved" is tried first, under the same first-decodable rule.
                for (key in listOf("saved", "wins", "saved_you")) {
                    val candidate = actions.o.opt(key)
                    if (candidate is JSONObject || candidate is JSONArray) {
                        nested = decode(candidate)
                        if (nested != null) break
                    }
                }
            }
            // The top-level answer wins unless it is empty and the actions block has totals.
            if (direct != null && (direct.totals.isNotEmpty() || nested == null || nested.totals.isEmpty())) {
                return direct
            }
            return nested
        }

        fun decode(value: Any?): FinanceWins? {
            if (value is JSONArray) {
                return FinanceWins(
                    (0 until value.length()).mapNotNull { row(value.opt(it)) },
                )
            }
            val o = FinanceFields.of(value) ?: return null
            // Per-currency totals take precedence, and keys are sorted so the segment order stays
            // stable between updates.
            o.numbers("by_currency")?.takeIf { it.isNotEmpty() }?.let { totals ->
                return FinanceWins(
                    totals.keys.sorted().map { it.uppercase(Locale.ROOT) to totals.getValue(it) },
                )
            }
            val verified = o.number("saved_total", "total")
            // A missing verified flag counts as verified. Only an explicit false falls through to
            // the lists.
            if (verified != null && o.flag("verified") != false) {
                val ccy = o.string("currency")?.uppercase(Locale.ROOT) ?: ""
                return FinanceWins(listOf(ccy to verified))
            }
            // With no list present this yields empty totals, not null, which the choice in of()
            // treats as an empty answer.
            val rows = o.list("saved_you", "totals", "saved") { row(it) }
            return FinanceWins(rows)
        }

        private fun row(value: Any?): Pair<String, Double>? {
            val o = FinanceFields.of(value) ?: return null
            // An unverified item is not a win — skipped.
            if (o.flag("verified") == false) return null
            val amount = o.number("amount", "saved", "total") ?: return null
            val ccy = o.string("currency")?.uppercase(Locale.ROOT) ?: ""
            return ccy to amount
        }
    }
}

package glass.relay.bridge.finance

import java.util.Locale
import org.json.JSONObject

/**
 * The Moves tab payload.
 */
data class FinanceMoves(
    val available: Boolean,
    val why: String? = null,
    val follow: FinanceFollow? = null,
    val today: List<FinanceMove> = emptyList(),
    val portfolio: FinanceAIPortfolio? = null,
    val scorecard: FinanceScorecard? = null,
    /** Disclosure wording, keyed by lowercase language code. */
    val disclosure: Map<String, String> = emptyMap(),
    val fetchedAt: Long? = null,
) {
    /** Approval can't happen until the follow is set. */
    val approveNeedsFollow: Boolean get() = follow?.isSet() != true

    /** The disclosure in this phone's language, falling back to the "text" entry, then to whatever is there. */
    fun disclosureLine(locale: Locale = Locale.getDefault()): String? {
        val lang = locale.language.lowercase()
        return disclosure[lang] ?: disclosure["text"] ?: disclosure[""] ?: disclosure.keys.sorted().firstOrNull()
            ?.let { disclosure[it] }
    }

    /** The moves waiting on the user, as of [now] (ms since epoch). */
    fun pending(now: Long = System.currentTimeMillis()): List<FinanceMove> =
        today.filter { it.state(now) == FinanceMoveState.Pending }

    companion object {
        fun decode(o: JSONObject): FinanceMoves {
            val f = FinanceFields(o)

            // The disclosure arrives either as a string or as a {"<lang>": "<text>"} object.
            val disclosure: Map<String, String> = f.string("disclosure")?.let { mapOf("" to it) }
                ?: f.fields("disclosure")?.o?.let { inner ->
                    inner.keys().asSequence().mapNotNull { k ->
                        (inner.opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { k.lowercase() to it }
                    }.toMap()
                }
                ?: emptyMap()

            return FinanceMoves(
                available = f.flag("available") == true,
                why = f.string("why"),
                follow = f.fields("follow")?.let(FinanceFollow::decode),
                today = f.list("today") { FinanceFields.of(it)?.let(FinanceMove::decode) },
                portfolio = f.fields("portfolio")?.let(FinanceAIPortfolio::decode),
                scorecard = f.fields("scorecard")?.let(FinanceScorecard::decode),
                disclosure = disclosure,
                fetchedAt = FinanceFormat.stamp(f.string("fetched_at"), f.number("fetched_at")),
            )
        }

        /** The reason, capitalised, or null when nothing is left or it splits into more than six parts. */
        fun shortWhy(why: String?, locale: Locale = Locale.getDefault()): String? {
            val w = why?.trim(*charArrayOf())?.takeIf { it.isNotEmpty() } ?: return null
            val words = w.split(*charArrayOf()).filter { it.isNotEmpty() }
            if (words.isEmpty() || words.size > 6) return null
            return FinanceFormat.capitalisedFirst(words.joinToString(" "), locale)
        }
    }
}

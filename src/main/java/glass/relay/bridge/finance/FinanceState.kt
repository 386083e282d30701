package glass.relay.bridge.finance

import glass.relay.bridge.accounts.ConnectorMark
import glass.relay.bridge.people.PeopleJson
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's finance answer, decoded from a `finance.state` payload.
 *
 * When [available] is false, [why] may say why. [environment] tells a sandbox from a live setup.
 */
data class FinanceState(
    val available: Boolean,
    val why: String? = null,
    val environment: FinanceEnvironment? = null,
    val connected: Boolean = false,
    /** How many account objects the payload held. */
    val accountCount: Int = 0,
    val categoryCount: Int = 0,
    val recurringCount: Int = 0,
    val recentCount: Int = 0,
    /** The sections present in the payload. */
    val parts: Set<FinanceSection> = emptySet(),

    val trading: FinanceTrading? = null,
    /** The broker the moves follow, as a bare word. Null = nothing is followed. */
    val followBroker: String? = null,
    val moves: FinanceMoves? = null,
    val actions: FinanceActions? = null,
    val wins: FinanceWins? = null,
    val goals: FinanceGoals? = null,
    val revenue: FinanceRevenue? = null,
    val tax: FinanceTax? = null,
    /** Upper-cased currency from the month or the totals; empty when none was sent. */
    val budgetCurrency: String = "",
    val recent: List<FinanceTransaction> = emptyList(),
    val categoryOptions: List<FinanceCategoryChoice> = emptyList(),
    val categoryNames: List<FinanceCategoryChoice> = emptyList(),
    val accounts: List<FinanceAccount> = emptyList(),
    val marks: Map<String, ConnectorMark> = emptyMap(),
) {
    val isSandbox: Boolean get() = environment == FinanceEnvironment.Sandbox

    /** The sections worth voicing, in FinanceSection's order, never in the order they arrived. */
    val sections: List<FinanceSection>
        get() = FinanceSection.entries.filter {
            when (it) {
                // These four are sections by content, not because the phone announced them.
                FinanceSection.Accounts -> accountCount > 0
                // The count covers object entries only, so an array of strings leaves the section
                // hidden.
                FinanceSection.Spending -> categoryCount > 0
                FinanceSection.Recurring -> recurringCount > 0
                FinanceSection.Recent -> recentCount > 0
                else -> it in parts
            }
        }

    /**
     * Trading first when trading or moves are present, then every other section that needs no bank.
     */
    val pendingSections: List<FinanceSection>
        get() {
            // Trading leads whenever trading data or a moves section arrived, even if trading
            // itself is absent.
            val mine = if (trading != null || FinanceSection.Moves in parts) {
                listOf(FinanceSection.Trading)
            } else {
                emptyList()
            }
            // Trading is filtered out of the rest so it is never listed twice.
            return mine + sections.filter { it.needsBank.not() && it != FinanceSection.Trading }
        }

    /** True when the followed broker is snaptrade or the trading block reports connected. */
    val brokerageConnected: Boolean get() = when {
        // followBroker has already been through word(), so "SnapTrade" or "snap-trade" from the
        // phone both match here.
        followBroker == "snaptrade" -> true
        trading?.connected == true -> true
        else -> false
    }

    /** Whether the revenue section is absent from the payload. */
    val revenueMissing: Boolean get() = FinanceSection.Revenue !in parts

    /**
     * This state with trading, moves and the followed broker removed, and trading actions filtered
     * out. An actions queue that held actions and is left empty by that is dropped with its section.
     */
    fun withoutTrading(): FinanceState {
        val cleaned = actions?.let { FinanceActions(it.all.filter { action -> !action.isTrading }) }
        // Only a queue that had actions and lost all of them to the trading filter counts as
        // emptied; a queue that arrived empty keeps its section.
        val emptied = actions != null && actions.all.isNotEmpty() && cleaned != null && cleaned.all.isEmpty()
        return copy(
            parts = parts - FinanceSection.TRADING - if (emptied) setOf(FinanceSection.Actions) else emptySet(),
            trading = null,
            followBroker = null,
            moves = null,
            actions = if (emptied) null else cleaned,
        )
    }

    /** What the row shows before the user opens it — a fact, or nothing. Zero is silence. */
    fun trailing(
        section: FinanceSection,
        locale: java.util.Locale = java.util.Locale.getDefault(),
        now: Long = System.currentTimeMillis(),
    ): String? = when (section) {
        // Pending moves depend on now; unavailable moves or none pending give no trailing text.
        FinanceSection.Moves -> moves
            ?.takeIf { it.available }
            ?.pending(now)
            ?.size
            ?.let { it.takeIf { n -> n > 0 }?.let { FinanceNumber.whole(it, locale) } }
        FinanceSection.Goals -> trailingCount(locale, goals?.active?.size ?: 0)
        FinanceSection.Revenue -> revenue?.headlineValue(locale)
        FinanceSection.Actions -> trailingCount(locale, actions?.open?.size ?: 0)
        FinanceSection.Trading -> trailingCount(locale, trading?.working?.size ?: 0)
        else -> null
    }

    /**
     * A zero count gives null, so the row stays silent rather than showing 0.
     */
    private fun trailingCount(locale: java.util.Locale, count: Int): String? =
        count.takeIf { it > 0 }?.let { FinanceNumber.whole(it, locale) }

    companion object {
        const val REQUEST = "finance.request"
        const val STATE = "finance.state"
        const val COMMAND = "finance.command"
        const val RESULT = "finance.result"

        /** The request carries no fields. */
        fun request() = JSONObject()

        fun decode(payload: Any?): FinanceState? = PeopleJson.read {
            val o = PeopleJson.obj(payload)

            // A section counts as sent when its key holds the expected shape. `opt` never throws.
            val parts = buildSet<FinanceSection> {
                if (o.opt("budgets") is JSONArray) add(FinanceSection.Budgets)
                if (o.opt("tax") is JSONObject) add(FinanceSection.Taxes)
                if (o.opt("investments") is JSONObject) add(FinanceSection.Investments)
                if (o.opt("moves") is JSONObject) add(FinanceSection.Moves)
                // The first alias that holds an object decides, so "net_worth" is preferred over
                // "networth".
                if (o.first("net_worth", "networth") != null) add(FinanceSection.NetWorth)
                if (o.firstOrList("goals") != null) add(FinanceSection.Goals)
                if (o.first("revenue") != null) add(FinanceSection.Revenue)
                if (o.firstOrList("actions", "queue") != null) add(FinanceSection.Actions)
                if (o.first("rules", "autopilot") != null) add(FinanceSection.Rules)
                // The same aliases feed trading below, so the Trading section and the decoded
                // block always come from the same object.
                if (o.first("trading", "snaptrade") != null) add(FinanceSection.Trading)
            }

            // A missing or non-boolean "available" reads as false; the same applies to
            // "connected".
            FinanceState(
                available = o.opt("available") as? Boolean ?: false,
                why = PeopleJson.strNonEmpty(o, "why"),
                environment = FinanceEnvironment.of(PeopleJson.strOpt(o, "environment")),
                connected = o.opt("connected") as? Boolean ?: false,
                accountCount = o.objects("accounts"),
                categoryCount = o.objects("categories"),
                recurringCount = o.objects("recurring"),
                recentCount = o.objects("recent"),
                parts = parts,
                trading = o.first("trading", "snaptrade")?.let(FinanceTrading::decode),
                followBroker = word(
                    (o.opt("moves") as? JSONObject)?.opt("follow")
                        ?.let { it as? JSONObject }
                        ?.opt("broker")
                        ?.let { it as? String }
                ),
                moves = (o.opt("moves") as? JSONObject)?.let(FinanceMoves::decode),
                actions = o.firstOrList("actions", "queue")?.let(FinanceActions::decode),
                wins = FinanceWins.of(o),
                goals = o.firstOrList("goals")?.let(FinanceGoals::decode),
                revenue = o.first("revenue")?.let { FinanceRevenue.decode(FinanceFields(it)) },
                tax = (o.opt("tax") as? JSONObject)?.let(FinanceTax::decode),
                budgetCurrency = o.currency(),
                recent = o.rows("recent", FinanceTransaction::decode),
                categoryOptions = o.rows("category_options", FinanceCategoryChoice::decode),
                categoryNames = o.rows("categories", FinanceCategoryChoice::decode),
                accounts = o.rows("accounts", FinanceAccount::decode),
                marks = FinanceMark.decode(o),
            )
        }

        /**
         * Keys are tried in order, and a key holding a non-object is skipped. Given {"trading":
         * [], "snaptrade": {}}, the second key wins.
         */
        private fun JSONObject.first(vararg keys: String): JSONObject? =
            keys.firstNotNullOfOrNull { opt(it) as? JSONObject }

        /** A section the phone sends either as a list or as an object. */
        private fun JSONObject.firstOrList(vararg keys: String): Any? =
            keys.firstNotNullOfOrNull { (opt(it) as? JSONObject) ?: (opt(it) as? JSONArray) }

        /** The month's currency, else the first one among the totals, upper-cased; empty when none. */
        private fun JSONObject.currency(): String {
            // The month's currency is preferred over the totals; the totals are a fallback only.
            val month = FinanceFields.of(opt("month"))?.string("currency")
            val totalCurrency = FinanceFields(this).list("totals") { FinanceFields.of(it)?.string("currency") }.firstOrNull()
            // Locale.ROOT keeps "usd" as "USD" regardless of the device locale.
            return (month ?: totalCurrency)?.uppercase(Locale.ROOT) ?: ""
        }

        /**
         * A missing or non-array key gives an empty list.
         */
        private fun <T> JSONObject.rows(key: String, decode: (Any?) -> T?): List<T> {
            val rows = opt(key) as? JSONArray ?: return emptyList()
            // Entries the decoder rejects are dropped, so this list may be shorter than the
            // matching count from objects().
            return (0 until rows.length()).mapNotNull { decode(rows.opt(it)) }
        }

        /**
         * Only object entries count. Given [{}, "x", null, {}], this returns 2.
         */
        private fun JSONObject.objects(key: String): Int =
            (opt(key) as? JSONArray)?.let { list -> (0 until list.length()).count { list.opt(it) is JSONObject } } ?: 0

        /** A connector id as a bare word: lower-cased, letters and digits only; null when nothing is left. */
        fun word(raw: String?): String? {
            // Given " Snap-Trade ", this returns "snaptrade". Given "--", it returns null.
            val w = raw?.lowercase()?.filter { it.isLetterOrDigit() }
            return w?.takeIf { it.isNotEmpty() }
        }
    }
}

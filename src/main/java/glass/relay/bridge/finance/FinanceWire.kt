/*
 * Builds the finance commands the phone sends, each pairing a FinanceVerb with optional JSONObject
 * arguments. Builders that take free text first pass it through trimmed and return null when a
 * required value is blank or fails validation, so callers must treat null as "send nothing".
 * Amounts are validated before sending: a positive cent value for goal funding, and a finite value
 * plus a recognised currency for move follows. Builders with no input, such as movesRefresh or
 * revenueSync, never return null.
 */
package glass.relay.bridge.finance

import java.util.Locale
import org.json.JSONObject

/**
 * The finance verbs the phone sends.
 *
 * A null command is a refusal to send — the input was blank or invalid —
 * nothing more.
 */
object FinanceWire {

    /**
     * Null, empty and whitespace-only strings all become null, and other values lose surrounding
     * whitespace: "  g1 " becomes "g1".
     */
    private fun trimmed(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }

    // --- Move approvals ---

    /** `{move, answer}` — approve or refuse a move. */
    fun movesAnswer(move: String, approve: Boolean): FinanceCommand? {
        val trimmed = trimmed(move) ?: return null
        return FinanceCommand(
            FinanceVerb.MovesAnswer,
            JSONObject().put("move", trimmed).put("answer", if (approve) "approve" else "refuse"),
        )
    }

    fun movesFollow(amount: Double, currency: String, account: String): FinanceCommand? {
        // The currency is trimmed and uppercased before the FinanceMoney.isCode check, so " gbp"
        // is checked as "GBP" and sent in that form.
        val ccy = trimmed(currency)?.uppercase(Locale.ROOT)?.takeIf(FinanceMoney::isCode) ?: return null
        val acct = trimmed(account) ?: return null
        // NaN is rejected, and taking abs first rejects both positive and negative infinity before
        // the amount reaches FinanceMoney.cents.
        if (amount.isNaN() || kotlin.math.abs(amount) == Double.POSITIVE_INFINITY) return null
        // Zero, negative amounts and any amount whose FinanceMoney.cents value is not positive are
        // refused.
        if (FinanceMoney.cents(amount) <= 0) return null
        return FinanceCommand(
            FinanceVerb.MovesFollow,
            JSONObject().put("amount", amount).put("currency", ccy).put("account", acct),
        )
    }

    fun movesRefresh(): FinanceCommand =
        FinanceCommand(FinanceVerb.MovesRefresh)

    // --- Wealth ---

    fun goalFund(goal: String, amount: String, locale: Locale = Locale.getDefault()): FinanceCommand? {
        val goalId = trimmed(goal) ?: return null
        // The typed text is parsed with the given locale by FinanceTyped.amount, and text it
        // cannot parse yields no command.
        val typed = FinanceTyped.amount(amount, locale) ?: return null
        // A parsed amount must still have a positive FinanceMoney.cents value, so a typed "0"
        // sends nothing.
        if (FinanceMoney.cents(typed) <= 0) return null
        return FinanceCommand(FinanceVerb.GoalFund, JSONObject().put("goal", goalId).put("amount", typed))
    }

    fun goalRemove(goal: String): FinanceCommand? =
        trimmed(goal)?.let { FinanceCommand(FinanceVerb.GoalRemove, JSONObject().put("goal", it)) }

    // --- The approval queue ---

    /** A queue row's answer: approve or dismiss the action by id. */
    fun actionsAnswer(action: String, approve: Boolean): FinanceCommand? {
        val id = trimmed(action) ?: return null
        // Approving and dismissing use separate verbs, but both send the id under the same "id"
        // key.
        val verb = if (approve) FinanceVerb.ActionsApprove else FinanceVerb.ActionsDismiss
        return FinanceCommand(verb, JSONObject().put("id", id))
    }

    // --- Revenue ---

    fun revenueRemove(id: String): FinanceCommand? =
        trimmed(id)?.let { FinanceCommand(FinanceVerb.RevenueRemove, JSONObject().put("id", it)) }

    fun revenueTag(id: String, business: Boolean): FinanceCommand? =
        trimmed(id)?.let {
            FinanceCommand(FinanceVerb.RevenueTag, JSONObject().put("id", it).put("business", business))
        }

    fun revenueSync(): FinanceCommand =
        FinanceCommand(FinanceVerb.RevenueSync)

    /** Starts an OAuth sign-in for one kind of revenue source. */
    fun revenueSignIn(kind: FinanceRevenueKeyDraft.Kind): FinanceCommand =
        FinanceCommand(
            FinanceVerb.RevenueConnect,
            JSONObject().put("kind", kind.wire).put("method", "oauth"),
        )

    // --- Trading ---

    fun tradingConnect(broker: String? = null): FinanceCommand {
        val trimmed = trimmed(broker)
        // A null or blank broker sends TradingConnect with no arguments at all, so an empty
        // "broker" field is never sent.
        return if (trimmed == null) {
            FinanceCommand(FinanceVerb.TradingConnect)
        } else {
            FinanceCommand(FinanceVerb.TradingConnect, JSONObject().put("broker", trimmed))
        }
    }

    fun tradingDisconnect(): FinanceCommand =
        FinanceCommand(FinanceVerb.TradingDisconnect)

    /**
     * Trading sync has no verb of its own and sends exactly the MovesRefresh command.
     */
    fun tradingSync(): FinanceCommand = movesRefresh()

    // --- Transactions ---

    fun transactions(query: FinanceTransactionQuery): FinanceCommand =
        FinanceCommand(FinanceVerb.Transactions, query.args)

    // --- Categorisation ---

    fun categorise(transaction: String, category: String, rule: Boolean): FinanceCommand? {
        val txn = trimmed(transaction) ?: return null
        val cat = trimmed(category) ?: return null
        val args = JSONObject().put("transaction", txn).put("category", cat)
        // The "rule" key is added only when rule is true, and false leaves it out.
        if (rule) args.put("rule", true)
        return FinanceCommand(FinanceVerb.Categorise, args)
    }

    // --- Tax ---

    /** Reclassifies a payment's income kind. */
    fun taxIncomeClassify(transaction: String, kind: String = "self_employed"): FinanceCommand? {
        val txn = trimmed(transaction) ?: return null
        // A blank kind refuses the command, and the default kind is "self_employed".
        val cls = trimmed(kind) ?: return null
        return FinanceCommand(
            FinanceVerb.TaxIncomeClassify,
            JSONObject().put("transaction", txn).put("kind", cls),
        )
    }

    /** The annual tax export, optionally for one year. */
    fun taxExport(year: Int? = null): FinanceCommand =
        if (year == null) FinanceCommand(FinanceVerb.TaxExport, JSONObject())
        else FinanceCommand(FinanceVerb.TaxExport, JSONObject().put("year", year))

    /**
     * Files an uploaded attachment (an `att_` id) as a receipt, or as a
     * document when the upload kind names one.
     */
    fun taxUpload(kind: FinanceTaxUpload, attachment: String): FinanceCommand? {
        // The id must start with "att_" after trimming, and the prefix check is case-sensitive, so
        // "ATT_9" and "9" both return null.
        val attachmentId = trimmed(attachment)?.takeIf { it.startsWith("att_") } ?: return null
        val documentKind = kind.documentKind
        // With no documentKind the upload is filed as a receipt carrying only the attachment, and
        // otherwise it is sent as TaxDocument with the kind added.
        return if (documentKind == null) {
            FinanceCommand(
                FinanceVerb.TaxReceipt,
                JSONObject().put("attachment", attachmentId),
            )
        } else {
            FinanceCommand(
                FinanceVerb.TaxDocument,
                JSONObject().put("attachment", attachmentId).put("kind", documentKind),
            )
        }
    }
}

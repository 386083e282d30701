package glass.relay.bridge.finance

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * A staged finance action — a thing the manager should look at and decide.
 */
data class FinanceAction(
    val id: String,
    val title: String,
    val detail: String? = null,
    val source: String? = null,
    val sender: String? = null,
    val evidence: List<String> = emptyList(),
    val amount: Double? = null,
    val currency: String = "",
    // The bare `YYYY-MM-DD` deadline.
    val due: String? = null,
    val state: FinanceActionState = FinanceActionState.Open,
    val reason: String? = null,
    val proof: FinanceProof? = null,
    val saved: Double? = null,
    val savedCurrency: String? = null,
    val link: String? = null,
    // Epoch ms read from `verify_at`.
    val verifyAt: Long? = null,
    val steps: List<FinanceActionStep> = emptyList(),
) {
    /**
     * What the row should show — the reported state, downgraded to
     * [FinanceActionState.CouldNotConfirm] when a `done` state arrived without proof.
     */
    val displayState: FinanceActionState
        get() {
            // A proof that is missing and one whose isPresent is false are treated alike, so a
            // Done state is trusted only when its proof is actually present.
            if (state == FinanceActionState.Done && proof?.isPresent != true) return FinanceActionState.CouldNotConfirm
            return state
        }

    /**
     * The executor this action lands in, for the list to group by. Null when the action
     * has neither a source nor a sender.
     */
    // An unrecognised source is kept as `Other` rather than folded into a known kind.
    val sourceKind: FinanceActionSource?
        get() =
            when (val word = FinanceFormat.word(source).orEmpty()) {
                "spending" -> FinanceActionSource.Noticed
                "stripe" -> FinanceActionSource.Stripe
                "paypal" -> FinanceActionSource.PayPal

                "revenue" -> FinanceActionSource.Revenue
                "moves" -> FinanceActionSource.Moves

                // One executor, several spellings on the wire.
                "rule", "rules", "autopilot" -> FinanceActionSource.Rule

                "day", "life", "calendar" -> FinanceActionSource.Day

                "insight", "insights" -> FinanceActionSource.Noticed

                // Email — either spelling, carrying the sender when there is one.
                "mail", "email" -> FinanceActionSource.Mail(sender)

                // No source: named after the sender, if any.
                "" -> sender?.let { FinanceActionSource.From(it) }
                else -> FinanceActionSource.Other(word)
            }

    /** The amount as a money magnitude, or null when there is none. */
    fun valueText(locale: Locale = Locale.getDefault()): String? = amount?.let { FinanceMoney.magnitude(it, currency, locale) }

    /**
     * The due date as a relative label.
     */
    fun dueText(
        locale: Locale = Locale.getDefault(),
        now: Long = System.currentTimeMillis(),
    ): String? = FinanceFormat.day(due, locale, now)

    /**
     * Read from displayState, so a Done without proof, shown as CouldNotConfirm, hides its reason
     * here.
     */
    val openReason: String?
        get() = if (displayState == FinanceActionState.Open) reason else null

    /** The day of the pending verification, or null when none is still ahead. */
    fun verifyText(
        locale: Locale = Locale.getDefault(),
        now: Long = System.currentTimeMillis(),
    ): String? {
        // A verification time at or before now counts as past and yields null. The day is taken in
        // the system zone, not the locale's.
        val at = verifyAt?.takeIf { it > now } ?: return null
        val day = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()
        return FinanceFormat.monthDay(day, locale)
    }

    /** The row's trailing outcome, or null when it has none to show. */
    fun outcome(locale: Locale = Locale.getDefault()): Outcome? =
        when {
            // Why something has NOT happened is more useful than a bare receipt.
            displayState.isUnfinished && reason != null -> Outcome.Reason(reason)
            // Checked after the reason branch, so a reason always wins. Without one, only
            // CouldNotConfirm shows NotSeen; other unfinished states show nothing.
            displayState.isUnfinished -> if (displayState == FinanceActionState.CouldNotConfirm) Outcome.NotSeen else null
            // Compared in cents, so a saved amount that rounds to zero cents, or is negative,
            // shows nothing. The saved currency falls back to the action's own currency.
            displayState == FinanceActionState.Done && saved != null && FinanceMoney.cents(saved) > 0 ->
                Outcome.Saved(FinanceMoney.magnitude(saved, savedCurrency ?: currency, locale))
            else -> null
        }

    /**
     * Only open actions can be approved; an unconfirmed Done cannot.
     */
    val offersApprove: Boolean get() = displayState == FinanceActionState.Open

    // A link is offered while the action is open or unfinished.
    val offersLink: Boolean get() = link != null && (displayState == FinanceActionState.Open || displayState.isUnfinished)

    /**
     * The normalised source word is matched against TRADING_SOURCES, which is separate from
     * sourceKind's grouping.
     */
    val isTrading: Boolean get() = FinanceFormat.word(source) in TRADING_SOURCES

    /** What the row's trailing column shows. */
    sealed interface Outcome {
        data object NotSeen : Outcome

        data class Reason(val text: String) : Outcome

        data class Saved(val size: String) : Outcome
    }

    companion object {
        val TRADING_SOURCES =
            setOf(
                "moves",
                "trading",
                "trade",
                "snaptrade",
                "brokerage",
                "broker",
                "questrade",
                "investments",
                "investing",
            )

        fun decode(value: Any?): FinanceAction? {
            val f = FinanceFields.of(value) ?: return null
            val id = f.string("id") ?: return null
            // An action without an id or a title is dropped entirely rather than shown
            // half-filled.
            val title = f.string("title", "text", "summary", "headline") ?: return null
            // The provenance block, under either spelling.
            val provenance = f.fields("provenance", "opportunity")
            // Each field takes the first key found. A single evidence string wins over an evidence
            // list. The amount's sign is dropped. A missing currency becomes empty. The due value
            // keeps only its first ten characters, so a full timestamp shrinks to its YYYY-MM-DD
            // part. A link is kept only when FinanceSource.web accepts it.
            return FinanceAction(
                id = id,
                title = title,
                detail = f.string("detail", "why", "description", "body"),
                source = f.string("source", "kind") ?: provenance?.string("source", "kind"),
                sender = f.string("sender", "from") ?: provenance?.string("sender", "from"),
                evidence =
                    (f.string("evidence") ?: provenance?.string("evidence"))?.let { listOf(it) }
                        ?: f.strings("evidence") ?: emptyList(),
                amount = f.number("amount")?.let { kotlin.math.abs(it) },
                currency = f.string("currency")?.uppercase().orEmpty(),
                due = f.string("due", "due_date")?.take(10),
                state = FinanceActionState.read(f.string("state", "status")),
                reason = f.string("reason", "error", "note"),
                proof = f.fields("proof", "confirmation")?.let { FinanceProof.decode(it) },
                // The saved amount may also arrive nested under `saved`.
                saved = f.number("saved", "saved_amount") ?: f.fields("saved")?.number("amount"),
                savedCurrency = f.fields("saved")?.string("currency")?.uppercase(),
                link = f.string("link", "url", "fallback_url")?.takeIf { FinanceSource.web(it) != null },
                verifyAt = f.instant("verify_at"),
                steps = f.list("steps", "log") { FinanceFields.of(it)?.let { step -> FinanceActionStep.decode(step) } },
            )
        }
    }
}

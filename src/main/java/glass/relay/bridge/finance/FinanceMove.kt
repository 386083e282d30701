package glass.relay.bridge.finance

import java.util.Locale

/**
 * A rebalancing move put in front of the user.
 *
 * [answer] is the user's own verdict. Once the move has an [order] with a
 * readable status, that status decides the move's state; the answer only
 * counts when there is no order or its status is
 * [FinanceOrder.Status.Unknown].
 */
data class FinanceMove(
    val id: String,
    val action: String,
    val symbol: String,
    val exchange: String? = null,
    val name: String? = null,
    val weightFrom: Double? = null,
    val weightTo: Double? = null,
    val thesis: String? = null,
    val wrongIf: String? = null,
    val sources: List<FinanceSource> = emptyList(),
    val conviction: String? = null,
    val expiresAt: Long? = null,
    val answer: Answer? = null,
    val order: FinanceOrder? = null,
) {
    /** The user's own answer. */
    enum class Answer { Approved, Refused }

    /**
     * Where this move stands.
     *
     * An order outranks an answer. When there is no order, or its status is
     * [FinanceOrder.Status.Unknown], the user's own answer is the best
     * account left; with no answer either, the move is pending until
     * [expiresAt] has passed.
     */
    fun state(now: Long = System.currentTimeMillis()): FinanceMoveState = when (order?.status) {
        // An order with an Unknown status tells nothing, so the move falls back to the answer just
        // as it would with no order; any readable status overrules the answer.
        null, FinanceOrder.Status.Unknown -> when (answer) {
            Answer.Approved -> FinanceMoveState.Approved
            Answer.Refused -> FinanceMoveState.Refused
            // The bound is inclusive: with expiresAt at 1000 and now at 1000 the move is already
            // Expired. An answer given before expiry still counts after it.
            null -> if (expiresAt != null && expiresAt <= now) FinanceMoveState.Expired else FinanceMoveState.Pending
        }
        FinanceOrder.Status.Drafted -> FinanceMoveState.Drafted
        FinanceOrder.Status.PlaceItYourself -> FinanceMoveState.PlaceItYourself
        FinanceOrder.Status.TooSmall -> FinanceMoveState.TooSmall
        // An order's own expiry wins even over an Approved answer.
        FinanceOrder.Status.Expired -> FinanceMoveState.Expired
        FinanceOrder.Status.Unconfirmed -> FinanceMoveState.Unconfirmed
        FinanceOrder.Status.Placed -> FinanceMoveState.Placed
        FinanceOrder.Status.PartiallyFilled -> FinanceMoveState.PartiallyFilled
        FinanceOrder.Status.Filled -> FinanceMoveState.Filled
        FinanceOrder.Status.Rejected -> FinanceMoveState.Rejected
        FinanceOrder.Status.Cancelled -> FinanceMoveState.Cancelled
    }

    /**
     * True only when an answer is genuinely being asked for, and the ask
     * has not timed out.
     */
    fun offersAnswer(now: Long = System.currentTimeMillis()): Boolean =
        state(now) == FinanceMoveState.Pending

    /** Whether the action reads as a buy. */
    val isBuy: Boolean
        get() = FinanceFormat.word(action) == "buy"

    /** Whether the action reads as a sell. */
    val isSell: Boolean
        get() = FinanceFormat.word(action) == "sell"

    /**
     * "before → after" when both ends are known, "after" alone when only
     * that is known, and null when the target weight is unknown.
     */
    fun weightText(locale: Locale = Locale.getDefault()): String? {
        // Without a target the starting weight is dropped too, even when it is known.
        val to = weightTo ?: return null
        val after = FinancePercent.text(to, locale)
        return weightFrom?.let { "${FinancePercent.text(it, locale)} → $after" } ?: after
    }

    /**
     * The stated conviction as one of three levels, or null when none was
     * stated or it could not be read.
     */
    val convictionLevel: Conviction?
        get() = when (FinanceFormat.word(conviction)) {
            "low" -> Conviction.Low
            "medium", "moderate" -> Conviction.Medium
            "high" -> Conviction.High
            else -> null
        }

    /** The conviction a card leads with, as far as it was stated. */
    enum class Conviction { Low, Medium, High }

    /**
     * When the ask times out, or null once there is nothing left to wait
     * for.
     */
    fun expiresText(locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis()): String? =
        if (state(now) == FinanceMoveState.Pending) expiresAt?.let { FinanceFormat.clockOrDay(it, locale, now) } else null

    companion object {
        fun decode(f: FinanceFields): FinanceMove? {
            // A move without an id or a symbol is dropped whole rather than shown half-filled;
            // every other field may be absent.
            val id = f.string("id") ?: return null
            val symbol = f.string("symbol") ?: return null
            // A missing action becomes an empty string. A conviction sent as a number is kept as
            // text, fixed to two places in Locale.US so it reads the same whatever the device
            // locale. An answer word outside the listed spellings reads as no answer, leaving the
            // move to its order or expiry.
            return FinanceMove(
                id = id,
                action = f.string("action").orEmpty(),
                symbol = symbol,
                exchange = f.string("exchange"),
                name = f.string("name"),
                weightFrom = FinancePercent.share(f.number("weight_from")),
                weightTo = FinancePercent.share(f.number("weight_to")),
                thesis = f.string("thesis"),
                wrongIf = f.string("wrong_if"),
                sources = f.list("sources") { FinanceSource.decode(it) },
                conviction = f.string("conviction") ?: f.number("conviction")
                    ?.let { FinanceNumber.text(it, 2, Locale.US) },
                expiresAt = FinanceFormat.stamp(f.string("expires_at"), f.number("expires_at")),
                answer = when (FinanceFormat.word(f.string("answer"))) {
                    "approved", "approve", "yes" -> Answer.Approved
                    "refused", "refuse", "no" -> Answer.Refused
                    else -> null
                },
                order = f.fields("order")?.let(FinanceOrder::decode),
            )
        }
    }
}

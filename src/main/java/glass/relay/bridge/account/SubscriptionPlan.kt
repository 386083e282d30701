package glass.relay.bridge.account

import java.time.Instant

data class SubscriptionPlan(
    val subscribed: Boolean,
    val through: Instant? = null,
    val sku: String = "",
    // live status, e.g. "trialing", "past_due" or "unpaid"; may be null.
    val state: String? = null,
    // the end of a running trial; null outside a trial.
    val trialEnds: Instant? = null,
    // when a cancelled subscription ends; null while it still renews.
    val ends: Instant? = null,
    // whether the billing portal has anything to open; null falls back to
    // [subscribed].
    private val portal: Boolean? = null,
) {
    /** "Membership" for a subscriber or a failing payment, otherwise "None". */
    val nameKey: String get() =
        if (subscribed || paymentFailed) MEMBERSHIP_KEY else NONE_KEY

    // True while a charge has failed ("past_due" or "unpaid").
    private val paymentFailed: Boolean get() = state == "past_due" || state == "unpaid"

    // The disclosure line: cancel date first, then trial end, then a failed
    // payment, then renewal or paid-through; null when there is nothing to
    // disclose.
    fun line(): SubscriptionLine? = when {
        // Checked first, so a cancelled subscription still in trial shows its end date, not the
        // trial end.
        subscribed && ends != null -> SubscriptionLine.Ends(ends)
        subscribed && state == "trialing" && trialEnds != null ->
            SubscriptionLine.FreeUntil(trialEnds)
        // Not gated on subscribed, so a failed charge is disclosed even when subscribed is false.
        paymentFailed -> SubscriptionLine.PaymentFailed
        // Without a state there is no renewal to name, only the paid-through date.
        subscribed && through != null -> when (state) {
            // Any non-null state gives Renews, even one not named above, such as "active".
            null -> SubscriptionLine.PaidThrough(through)
            else -> SubscriptionLine.Renews(through)
        }
        else -> null
    }

    /**
     * Whether "Manage subscription" has a portal to open; falls back to
     * [subscribed] when the ledger gives no answer.
     */
    val manageable: Boolean get() = portal ?: subscribed

    companion object {
        const val NONE_KEY = "billing_none"
        const val MEMBERSHIP_KEY = "billing_membership"
    }
}

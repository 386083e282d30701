package glass.relay.bridge.finance

/** A processor account behind the revenue list — Stripe, PayPal, … One read-only
 *  status row: kind + business label + On/Off. */
data class FinanceRevenueSource(
    val id: String,
    val kind: String,
    val label: String?,
    val status: Status,
    val business: Boolean,
) {
    /**
     * Unknown covers both an absent status and any value other than ok, reauth or off.
     */
    enum class Status { Ok, Reauth, Off, Unknown }

    /** "Stripe" / "PayPal" for the two known families; a humanised kind otherwise. */
    val kindWord: String
        get() = when (kind) {
            "stripe" -> "Stripe"
            "paypal" -> "PayPal"
            else -> FinanceFormat.humanised(kind)
        }

    /** The source's own label when it set one, else the processor name — the row
     *  title, so a labelled account reads "Example Studio" not "Stripe". */
    val title: String get() = label ?: kindWord

    /** On only when the status is `ok`; every other status reads Off. */
    val pill: FinanceStatePill get() = if (status == Status.Ok) FinanceStatePill.On else FinanceStatePill.Off

    companion object {
        fun decode(c: FinanceFields): FinanceRevenueSource? {
            // Every other field has a fallback. Only a missing id drops the row.
            val id = c.string("id") ?: return null   // only the store key must not vanish
            // An absent business flag counts as business.
            return FinanceRevenueSource(
                id = id,
                kind = FinanceFormat.word(c.string("kind")).orEmpty(),
                label = c.string("label"),
                status = when (FinanceFormat.word(c.string("status"))) {
                    "ok" -> Status.Ok
                    "reauth" -> Status.Reauth
                    "off" -> Status.Off
                    else -> Status.Unknown
                },
                business = c.flag("business") ?: true,
            )
        }
    }
}

package glass.relay.bridge.account

import java.time.Instant
import java.util.Locale
import kotlin.math.abs

/** One row in the ledger shown beneath the total: a grant or a spend. */
data class CreditEvent(
    val kind: String,
    val delta: Int,
    val reason: String,
    val ref: String = "",
    val period: String = "",
    val at: Instant,
) {
    /** A stable identity across refreshes — two grants on the same instant stay apart. */
    val id: String get() = "${at.toEpochMilli()}\u0000$reason\u0000$delta"

    /**
     * The signed amount alone (+45 or −3): the units belong to the total's
     * caption.
     */
    fun amount(locale: Locale = Locale.getDefault()): String {
        // abs keeps the formatted magnitude unsigned, so the sign is added exactly once here.
        val magnitude = CreditBalance.money(abs(delta), locale)
        // U+2212 is a true minus sign rather than a hyphen: delta −3 shows "−3", and 45 shows
        // "+45".
        return if (delta < 0) "\u2212$magnitude" else "+$magnitude"
    }
}

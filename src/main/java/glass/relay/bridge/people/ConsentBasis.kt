package glass.relay.bridge.people

/**
 * The wire strings are sent and matched exactly, so changing one breaks decoding.
 */
enum class ConsentBasis(val wire: String) {
    EXPRESS("express"),
    IMPLIED_PURCHASE("implied_ebr_purchase"),
    IMPLIED_INQUIRY("implied_ebr_inquiry"),
    IMPLIED_PUBLICATION("implied_publication"),
    IMPLIED_DISCLOSED("implied_disclosed"),
    ;

    /**
     * Only the two implied-by business relationship kinds lapse (6 months an inquiry, two years
     * a purchase), so only they need a date. Every other basis has no expiry at all.
     */
    val needsDate: Boolean get() = this == IMPLIED_PURCHASE || this == IMPLIED_INQUIRY

    /** The day the basis lapses, given the day it began; null when it never lapses. */
    fun expires(from: String?): String? {
        if (!needsDate) return null
        val d = CrmWire.day(from) ?: return null
        val end = if (this == IMPLIED_PURCHASE) d.plusYears(2) else d.plusMonths(6)
        return CrmWire.day(end)
    }

    /** True when the basis has lapsed by [todayMs] (a local epoch-ms). An unparseable date lapses. */
    fun isExpired(at: String?, todayMs: Long): Boolean {
        if (!needsDate) return false
        // A dated basis with a missing or unparseable start has no end, so it counts as lapsed.
        val end = CrmWire.day(expires(at)) ?: return true
        // Lapsed on the end day itself, not only after it.
        return !CrmWire.dayOf(todayMs).isBefore(end)
    }

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown input gives null.
         */
        fun of(wire: String?): ConsentBasis? = entries.firstOrNull { it.wire == wire }
    }
}

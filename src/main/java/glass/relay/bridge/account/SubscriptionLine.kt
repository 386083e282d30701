package glass.relay.bridge.account

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * One line of the subscription disclosure.
 *
 * The sentence is a KEY plus its DATE ARGUMENT, never a rendered string, so
 * the wording stays in the string catalogue and the date is interpolated by
 * the caller.
 */
sealed class SubscriptionLine(val key: String) {

    /** The date argument, or `null` for the line that takes none. */
    open val day: Instant? get() = null

    /** A running trial, ending on [day]. */
    data class FreeUntil(override val day: Instant) : SubscriptionLine("billing_free_until")

    /** Cancelled, with access until [day]. */
    data class Ends(override val day: Instant) : SubscriptionLine("billing_ends")

    /** Active and renewing on [day]. */
    data class Renews(override val day: Instant) : SubscriptionLine("billing_renews")

    /** Paid through [day], with no live state to read a renewal off. */
    data class PaidThrough(override val day: Instant) : SubscriptionLine("billing_paid_through")

    /** A charge failed. */
    data object PaymentFailed : SubscriptionLine("billing_payment_failed")

    /**
     * The zone decides the calendar day, and it defaults to the device zone. So one Instant near
     * midnight UTC can show as different dates on different devices. An Instant carries no zone of
     * its own, so a date formatter needs one to read the day.
     */
    companion object {
        /** A date as a long localized date in the given locale and zone. */
        fun day(at: Instant, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                .withLocale(locale)
                .withZone(zone)
                .format(at)
    }
}

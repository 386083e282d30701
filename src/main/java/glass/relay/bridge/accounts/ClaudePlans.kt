package glass.relay.bridge.accounts

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Texts for the plans connected to one vendor.
 *
 * Timestamps are formatted in the injected zone and locale.
 */
object ClaudePlans {
    /** Disclosure title: "N plans". */
    fun connectedLine(count: Int): Said =
        Said.Key("accounts_connected_plans", count.toString())

    /** Ordinal plan label: "Plan #N". */
    fun name(position: Int): Said =
        Said.Key("accounts_plan_n", position.toString())

    /** Label of the control that adds another plan. */
    val addAnother: Said = Said.Key("accounts_add_plan")

    /** Remove dialog title: "Remove Plan #N". */
    fun removeTitle(position: Int): Said =
        Said.Key("accounts_remove_plan_named", position.toString())

    /** Remove dialog message. */
    val removeMessage: Said = Said.Key("accounts_remove_plan_message")

    /** Disconnect wording when several plans belong to the same account. */
    fun disconnectAllMessage(count: Int): Said =
        Said.Key("accounts_stops_using_plans", count.toString())

    /** Limited while the plan's clear time is after [nowMs]; otherwise in use or ready. */
    fun status(
        plan: ClaudePlan,
        nowMs: Long,
        zone: ZoneId,
        locale: Locale,
    ): Said {
        val clearsAt = plan.limitedUntilMs
        // The comparison is strict, so a plan whose clear time equals nowMs is already ready. A
        // limit outranks `current`: a limited current plan shows Limited.
        if (clearsAt != null && clearsAt > nowMs) {
            return Said.Key("accounts_plan_limited", limitTime(clearsAt, nowMs, zone, locale))
        }
        return if (plan.current) {
            Said.Key("accounts_plan_in_use")
        } else {
            Said.Key("accounts_plan_ready")
        }
    }

    /** The short time of day, prefixed with the weekday when it isn't on the same day as [nowMs]. */
    internal fun limitTime(
        clearsAtMs: Long,
        nowMs: Long,
        zone: ZoneId,
        locale: Locale,
    ): String {
        // Both instants go through the same zone so the same-day check compares calendar dates
        // there.
        val clearsAt = Instant.ofEpochMilli(clearsAtMs).atZone(zone)
        val time =
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(clearsAt)
        val now = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // In en-US, clearing at 23:30 with now at 22:00 on the same day gives "11:30 PM". Clearing
        // at 00:30 the next day, a Tuesday, gives "Tue 12:30 AM".
        if (clearsAt.toLocalDate() == now) return time
        // Only the abbreviated weekday is added. A clear time seven or more days out reads like
        // one within the week.
        val weekday = DateTimeFormatter.ofPattern("EEE", locale).format(clearsAt)
        return "$weekday $time"
    }
}

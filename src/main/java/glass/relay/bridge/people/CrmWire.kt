package glass.relay.bridge.people

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Frame names and small shared helpers for the CRM and Instagram wire types (blank → null, date ↔ millis).
 */
object CrmWire {
    /** Frames we accept. */
    val inbound: Set<String> = setOf(
        STATE, DRAFT_STATE, SETTINGS_STATE,
        IG_STATE, IG_CONNECT_LINK, IG_THREAD_STATE,
    )

    /** Frames we send. */
    val outbound: List<String> = listOf(
        REQUEST, LEAD_PUT, LEAD_CONFIRM, DNC_PUT,
        LIST_PUT, LIST_REMOVE, LIST_MEMBERS,
        DRAFT_REQUEST, DRAFT_PUT,
        DRAFT_APPROVE, DRAFT_DISCARD,
        SETTINGS_REQUEST, SETTINGS_PUT,
        IG_REQUEST, IG_CONNECT, IG_DISCONNECT, IG_THREAD_REQUEST,
    )

    /** `"2026-07-04"` → [LocalDate], or null when it isn't one. */
    fun day(s: String?): LocalDate? {
        // Only the ten-character yyyy-MM-dd shape reaches the parser, which keeps out signed or
        // five-digit years.
        if (s == null || s.length != 10) return null
        return try {
            // A well-shaped but impossible day such as "2026-02-30" fails here and returns null.
            LocalDate.parse(s)
        } catch (_: Exception) {
            null
        }
    }

    /** [LocalDate] → `"2026-07-04"`. */
    fun day(d: LocalDate): String = d.toString()

    /** The day an epoch-ms instant falls on, in UTC. */
    fun dayOf(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

    /** The day in the locale's medium date format, or the input unchanged when it isn't a day. */
    fun spelled(day: String, locale: Locale = Locale.getDefault()): String =
        day(day)?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)) ?: day

    /** Null for a null or blank string. */
    internal fun nonEmpty(s: String?): String? = s?.takeIf { it.isNotBlank() }

    /**
     * These are const, so inbound and outbound above use the inlined strings even though they are
     * declared earlier. A new frame must also be added to one of those two collections.
     */
    const val STATE = "crm.state"
    const val REQUEST = "crm.request"
    const val LEAD_PUT = "crm.lead.put"
    const val LEAD_CONFIRM = "crm.lead.confirm"
    const val DNC_PUT = "crm.dnc.put"
    const val LIST_PUT = "crm.list.put"
    const val LIST_REMOVE = "crm.list.remove"
    const val LIST_MEMBERS = "crm.list.members"
    const val DRAFT_STATE = "crm.draft.state"
    const val DRAFT_REQUEST = "crm.draft.request"
    const val DRAFT_PUT = "crm.draft.put"
    const val DRAFT_APPROVE = "crm.draft.approve"
    const val DRAFT_DISCARD = "crm.draft.discard"
    const val SETTINGS_STATE = "crm.settings.state"
    const val SETTINGS_REQUEST = "crm.settings.request"
    const val SETTINGS_PUT = "crm.settings.put"

    // --- Instagram frames ---
    const val IG_REQUEST = "ig.request"
    /**
     * The link arrives from the server while ig.connect goes out, so the two sit in different
     * collections.
     */
    const val IG_CONNECT_LINK = "ig.connect.link"
    const val IG_CONNECT = "ig.connect"
    const val IG_DISCONNECT = "ig.disconnect"
    const val IG_STATE = "ig.state"
    const val IG_THREAD_REQUEST = "ig.thread.request"
    const val IG_THREAD_STATE = "ig.thread.state"
}

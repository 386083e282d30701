/*
 * Turns one calendar screen payload into a card whose constructor removes duplicate ids from the
 * agenda and offers. Equality and hashing use those de-duplicated lists. In decode, entries whose
 * own decoder returns null are dropped, and the zone comes from the first wire key that yields
 * text.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.day.CalendarWeek
import java.time.ZoneId
import org.json.JSONObject

// Decoded form of one calendar screen: the agenda, the offers, and the calendar's own time zone.
class MeetCalendarCard(
    agenda: List<MeetAgendaItem> = emptyList(),
    offers: List<MeetOffer> = emptyList(),
    val weekStartMs: Long? = null,
    val zone: String? = null,
) {
    // Repeated ids collapse onto their last occurrence, keeping the agenda's order.
    val agenda: List<MeetAgendaItem> = agenda.asReversed().distinctBy { it.id }.asReversed()
    /**
     * Unlike the agenda, offers keep the first occurrence of each id, so offers a, b, a become a,
     * b.
     */
    val offers: List<MeetOffer> = offers.distinctBy { it.id }

    /**
     * A missing zone is passed to CalendarWeek.zone as an empty string.
     */
    val timeZone: ZoneId get() = CalendarWeek.zone(zone.orEmpty())

    /**
     * Cards built from inputs that differ only by repeated ids compare equal.
     */
    private val parts: List<Any?> get() = listOf(agenda, offers, weekStartMs, zone)

    override fun equals(other: Any?): Boolean =
        other is MeetCalendarCard && other.parts == parts

    override fun hashCode(): Int = parts.hashCode()

    override fun toString(): String =
        "MeetCalendarCard(agenda=${agenda.size}, offers=${offers.map { it.id }}, weekStart=$weekStartMs, zone=$zone)"

    companion object {
        fun decode(payload: JSONObject): MeetCalendarCard {
            val agenda = payload.objects("agenda").mapNotNull(MeetAgendaItem::decode)
            val offers = payload.objects("offers").mapNotNull(MeetOffer::decode)
            val weekStartMs = MeetAgendaItem.millis(payload.opt("week_start"))
            // Keys are tried in ZONE_KEYS order, and the first non-null text wins.
            val zone = MeetCalendarWire.ZONE_KEYS.firstNotNullOfOrNull(payload::text)
            return MeetCalendarCard(
                agenda = agenda,
                offers = offers,
                weekStartMs = weekStartMs,
                zone = zone,
            )
        }
    }
}

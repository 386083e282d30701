/*
 * Models one meeting agenda entry and decodes it from a calendar wire JSON object. decode gives up
 * when the title or start is missing, then fills id, end, kind, all-day, source, colour and the
 * new flag, passing both timestamps through millis. The constructor drops an end that is not after
 * the start, and equality compares every field through one list.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.day.CalendarColor
import org.json.JSONObject

class MeetAgendaItem(
    val id: String,
    val title: String,
    val startMs: Long,
    endMs: Long? = null,
    val kind: Kind = Kind.EVENT,
    val isNew: Boolean = false,
    val allDay: Boolean = false,
    val source: String? = null,
    val color: CalendarColor? = null,
) {
    /** Null when unknown or invalid (`end <= start`). */
    val endMs: Long? = endMs?.takeIf { it > startMs }

    /**
     * Rebuilt on each access. Because endMs is already normalized, two items built with different
     * invalid ends still compare equal.
     */
    private val parts: List<Any?>
        get() = listOf(id, title, startMs, endMs, kind, isNew, allDay, source, color)

    override fun equals(other: Any?): Boolean = other is MeetAgendaItem && other.parts == parts

    override fun hashCode(): Int = parts.hashCode()

    override fun toString(): String = "MeetAgendaItem($id, $title, $startMs\u2013$endMs, $kind, new=$isNew)"

    enum class Kind(val wire: String) {
        EVENT("event"),
        ROUTINE("routine"),
        BLOCK("block");

        companion object {
            /**
             * The raw value is lowercased before matching, so "Routine" gives ROUTINE. Null or
             * unknown text gives null, which decode turns into EVENT.
             */
            fun of(raw: String?): Kind? = entries.firstOrNull { it.wire == raw?.lowercase() }
        }
    }

    companion object {
        /**
         * Decodes one `{title, start, end?}` wire object; a missing title or an
         * unparseable start yields null.
         */
        fun decode(raw: JSONObject?): MeetAgendaItem? {
            raw ?: return null
            val title = raw.text("title") ?: return null
            val start = millis(raw.opt("start")) ?: return null
            return MeetAgendaItem(
                id = raw.text("id") ?: "$title@$start",
                title = title,
                startMs = start,
                endMs = millis(raw.opt("end")),
                kind = (raw.opt("kind") as? String)?.let(Kind::of) ?: Kind.EVENT,
                allDay = MeetCalendarWire.ALL_DAY_KEYS.any { raw.opt(it) == true },
                source = MeetCalendarWire.SOURCE_KEYS.firstNotNullOfOrNull { raw.text(it) },
                color = raw.text("color")?.let { CalendarColor.named(it) },
                isNew = raw.opt("new") as? Boolean ?: false,
            )
        }

        /** A positive number as epoch millis; values below 1e11 are taken as seconds. */
        fun millis(raw: Any?): Long? {
            val number = (raw as? Number)?.toDouble() ?: return null
            if (!number.isFinite() || number <= 0) return null
            // For example, 1.7e9 is below 1e11, so it becomes 1.7e12 ms. Fractional values are
            // truncated.
            return if (number < 1e11) (number * 1000).toLong() else number.toLong()
        }
    }
}

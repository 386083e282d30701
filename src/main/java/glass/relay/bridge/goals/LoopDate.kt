package glass.relay.bridge.goals

import java.time.LocalDate

object LoopDate {
    /// A calendar-date key ("yyyy-MM-dd").
    ///
    /// Returns the trimmed key when it IS a canonical calendar date, null otherwise. So "2026-07-20" keeps its key;
    /// "2026-7-20" (non-canonical) and "2026-07-20T10:00:00Z" (an instant) have none.
    fun normalised(text: String?): String? {
        // Surrounding spaces are accepted, so " 2026-07-20 " keeps "2026-07-20".
        val trimmed = text?.trim() ?: return null
        return try {
            // The date must print back exactly as written, so only the canonical key is kept.
            // Parse failures also give null.
            if (LocalDate.parse(trimmed).toString() == trimmed) trimmed else null
        } catch (e: Exception) {
            null
        }
    }

    /// The calendar date under a stored day key — exactly [normalised] — or null when it carries none.
    fun parse(day: String): LocalDate? = normalised(day)?.let(LocalDate::parse)

    /// The day [days] after a stored day key, as the same durable form. Null when it carries none.
    fun plus(day: String, days: Int): String? = parse(day)?.plusDays(days.toLong())?.toString()
}

package glass.relay.bridge.people

import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * PRIVACY-CRITICAL: pure, framework-free logic behind the per-contact chooser.
 *
 * Turns raw [ContactRecord]s into the rows the screen shows, filters them by a
 * search query (diacritic- and case-insensitive), and — the load-bearing part —
 * builds the upload for the CHOSEN contacts ONLY, gated by a [ContactChoice].
 */
object ContactChooser {
    /** Rows for every contact that has a display name and for which
     *  [ContactImport.card] builds a card, sorted by name. The display name is
     *  the full name, else the org, else the first phone or e-mail. */
    fun rows(records: List<ContactRecord>): List<ContactRow> =
        records.mapNotNull { rec ->
            val name = listOf(rec.given.trim(), rec.family.trim())
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            val firstPhone = rec.phones.firstOrNull { it.value.isNotBlank() }?.value?.trim()
            val firstEmail = rec.emails.firstOrNull { it.value.isNotBlank() }?.value?.trim()
            // The fallback order is full name, then org, then first phone, then first e-mail.
            // Example: no names, org "  ", phone " 555 " gives "555".
            val display = name.ifEmpty { rec.org.trim().ifEmpty { firstPhone ?: firstEmail.orEmpty() } }
            if (display.isEmpty()) return@mapNotNull null
            // Drop any contact ContactImport cannot turn into a card, so every
            // offered row can actually be uploaded.
            if (ContactImport.card(rec, null) == null) return@mapNotNull null
            // The org is shown as detail only when a name is displayed; otherwise the org or a
            // phone is already the display.
            val detail = when {
                name.isNotEmpty() && rec.org.trim().isNotEmpty() -> rec.org.trim()
                else -> ""
            }
            ContactRow(rec.identifier, display, detail)
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { fold(it.name) })

    /** Rows matching [query] (diacritic/case-insensitive substring on name or
     *  detail; every word of the query must match). A blank/whitespace query
     *  returns [rows] unchanged. Only narrows what is shown, never the selection. */
    fun search(rows: List<ContactRow>, query: String): List<ContactRow> {
        val needle = fold(query)
        // Runs of spaces would yield empty parts, which match everything, so they are filtered
        // out.
        val parts = needle.split(' ').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return rows
        return rows.filter { row ->
            val hay = fold("${row.name} ${row.detail}")
            parts.all { hay.contains(it) }
        }
    }

    /** Fold case + diacritics so "ana" matches "Ána". */
    internal fun fold(s: String): String {
        // NFD splits "Á" into "A" plus a combining accent, and the regex removes the accent.
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Locale.ROOT keeps lowercasing the same on every device locale.
        return nfd.replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT).trim()
    }

    /**
     * PRIVACY-CRITICAL: the chosen-only upload. Returns [ContactImport] batches
     * built from ONLY the records whose identifier is in [choice] — or null when
     * no choice has been made ([ContactChoice.NONE]).
     */
    fun upload(
        records: List<ContactRecord>,
        choice: ContactChoice,
        region: String?,
        snapshot: String,
    ): List<JSONObject>? {
        // NONE yields null rather than an empty list, so callers can tell "undecided" from "zero
        // chosen".
        if (!choice.isMade) return null
        // Chosen identifiers that match no record are ignored, so the upload never exceeds the
        // records given.
        val chosen = records.filter { choice.has(it.identifier) }
        // Records that yield no card are dropped here, the same way count does.
        val cards = chosen.mapNotNull { ContactImport.card(it, region) }
        return ContactImport.batches(cards, snapshot)
    }

    /** How many of [records] the choice actually shares (0 for a not-made or
     *  chosen-empty choice). Counts only contacts that yield a card, matching
     *  the cards [upload] builds. */
    fun count(records: List<ContactRecord>, choice: ContactChoice, region: String?): Int =
        records.count { choice.has(it.identifier) && ContactImport.card(it, region) != null }
}

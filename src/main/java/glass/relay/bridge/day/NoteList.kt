package glass.relay.bridge.day

import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's notes, as they arrive on [STATE].
 */
data class NoteList(
    val timezone: String = "",
    val notes: List<Note> = emptyList(),
    val kinds: List<String> = emptyList()
) {
    val isEmpty: Boolean get() = notes.isEmpty()

    /** The note with this id, if the list holds it. */
    fun note(id: String): Note? = notes.firstOrNull { it.id == id }

    /** A copy without this id. */
    fun removing(id: String): NoteList = copy(notes = notes.filterNot { it.id == id })

    /**
     * A copy with that note made whatever [change] says.
     */
    fun replacing(id: String, change: (Note) -> Note): NoteList =
        copy(notes = notes.map { if (it.id == id) change(it) else it })

    /** Pinned notes, newest pin first. */
    val pinned: List<Note> get() = notes.filter { it.isPinned }.sortedByDescending { it.pinnedAt ?: Long.MIN_VALUE }

    /** The rest. */
    val unpinned: NoteList get() = copy(notes = notes.filterNot { it.isPinned })

    /** A copy with this note pinned, or unpinned. */
    fun pinning(id: String, pinned: Boolean, at: Long = System.currentTimeMillis()): NoteList =
        replacing(id) { it.copy(pinnedAt = if (pinned) at else null) }

    /**
     * The notes of [kind], if one is given, that contain every word of [query].
     */
    fun matching(query: String, kind: String? = null): NoteList {
        // Runs of whitespace and a leading or trailing blank split into empty strings, which are
        // dropped. A blank query leaves no words, and all() on an empty list is true, so every
        // note of the kind is kept.
        val words = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return copy(
            notes = notes.filter { note ->
                (kind == null || note.kind == kind) && words.all(note::contains)
            }
        )
    }

    /** Newest change first. */
    val ordered: List<Note> get() = notes.sortedByDescending { it.changedAt }

    /** The [Note.Kind] wire names that have notes, in the sent order, unknown ones sorted behind. */
    val kindsPresent: List<String>
        get() {
            val present = notes.map { it.kind }.toSet()
            // Sent order first, then the app's own order as a fallback.
            val ordered = (kinds.ifEmpty { Note.Kind.every.map { it.wire } }).filter { it in present }
            // Kinds with notes that the order list lacks are appended alphabetically, so no note's
            // kind is dropped.
            val unknown = (present - ordered.toSet()).sorted()
            return ordered + unknown
        }

    /** The notes split by kind, in the sent order, each newest change first; empty kinds are left out. */
    val sections: List<Section>
        get() {
            val order = kinds.ifEmpty { Note.Kind.every.map { it.wire } }
            // As in kindsPresent: sent or built-in order first, then unlisted kinds sorted, so
            // every note lands in some section.
            val unknown = (notes.map { it.kind }.toSet() - order.toSet()).sorted()
            return (order + unknown).mapNotNull { kind ->
                val kept = notes.filter { it.kind == kind }.sortedByDescending { it.changedAt }
                if (kept.isEmpty()) null else Section(kind, kept)
            }
        }

    /** One entry on the kind screen. */
    data class Section(val kind: String, val notes: List<Note>) {
        /** Its name on the glasses. */
        fun title(words: NoteWords): String {
            // A known kind with no heading also falls through to the capitalized wire name.
            Note.Kind.of(kind)?.let(words::heading)?.let { return it }

            // A kind this build does not know: its wire name, capitalized.
            return capitalized(kind)
        }
    }

    /** One entry on the days screen: the day itself, and everything kept under it. */
    data class Day(
        val date: String,
        val title: String,
        val sections: List<Section>
    ) {
        /** How many notes it holds, across all its sections. */
        val count: Int get() = sections.sumOf { it.notes.size }
    }

    /** Newest day first, and an undated note on the end rather than the top. */
    fun days(now: Long, locale: Locale, words: NoteWords): List<Day> {
        // groupBy keeps the order of ordered, and the copy below keeps timezone and kinds, so each
        // day's sections use the same zone and kind order as the whole list.
        val grouped = ordered.groupBy { it.date }
        return grouped.keys
            .sortedWith(Comparator { a, b ->
                when {
                    // Undated notes sort after every dated one. Dated keys go in descending text
                    // order, which is newest first only while dates compare as text, as
                    // fixed-width year-month-day strings do.
                    a.isEmpty() && b.isEmpty() -> 0
                    a.isEmpty() -> 1
                    b.isEmpty() -> -1
                    else -> b.compareTo(a)
                }
            })
            .map { date ->
                Day(date, dayHeading(date, now, locale, words), copy(notes = grouped[date].orEmpty()).sections)
            }
    }

    /** A note's date as a heading on the glasses, the first letter upper-cased. */
    fun dayHeading(date: String, now: Long, locale: Locale, words: NoteWords): String {
        if (date.isEmpty()) return words.noDay

        // When the date cannot be labeled, the raw date string is shown as it is.
        val label = NoteDay.label(date, zone, now, locale, words) ?: return date
        return label.substring(0, 1).uppercase(locale) + label.substring(1)
    }

    /** One row per subject, named subjects first and notes without one under one last row. */
    data class Subject(
        val name: String,
        val title: String,
        val notes: List<Note>
    ) {
        val count: Int get() = notes.size

        /** Notes filed under no subject. */
        val isUnfiled: Boolean get() = name.isEmpty()
    }

    /** The named subjects, in order of their newest change. */
    val subjectsPresent: List<String>
        get() {
            // distinct keeps each subject's first appearance, which in ordered is its newest
            // change.
            val present = ordered.map { it.subject }.filter { it.isNotEmpty() }.distinct()
            return present
        }

    /** The subjects to show, named ones first, each with its notes newest change first. */
    fun subjects(words: NoteWords): List<Subject> {
        val grouped = ordered.groupBy { it.subject }

        val byName: (String) -> List<Note> = { name -> grouped[name].orEmpty() }

        // groupBy keys come in first-seen order over ordered, so named subjects run by their
        // newest change; the one empty-subject group, if any, goes last.
        val names = grouped.keys.filter { it.isNotEmpty() } + grouped.keys.filter { it.isEmpty() }
        return names.map { name ->
            Subject(name, if (name.isEmpty()) words.everythingElse else name, byName(name))
        }
    }

    /** A note's day on the glasses, or null when there is none to show. */
    fun dayLabel(note: Note, now: Long, locale: Locale, words: NoteWords): String? =
        NoteDay.label(note.date, zone, now, locale, words)

    /** The line saying where a note came from, or null when there is nothing to say. */
    fun sourceLabel(note: Note, clock: DayClock, words: NoteWords): String? = when (note.by) {
        Note.Author.RECORDING ->
            note.saidAt?.let { words.heardAt(clock.clock(it, zone)) } ?: words.heard

        Note.Author.AGENT -> words.writtenByYourAI
        Note.Author.APP -> note.app.takeIf { it.isNotEmpty() }?.let(words::savedBy)
        Note.Author.PHONE, Note.Author.UNKNOWN -> null
    }

    /**
     * One stamp for a note, what a row and a lone note's own screen both lead with, or nothing.
     */
    fun caption(note: Note, now: Long, locale: Locale, words: NoteWords): RowCaption? {
        val day = dayLabel(note, now, locale, words)
        // An edit outranks the author: an edited note always gets the edit glyph, with or without
        // a day.
        if (note.isEdited) {
            return day
                ?.let { RowCaption(CaptionGlyph.EDIT, words.joined(it, words.corrected)) }
                ?: RowCaption(CaptionGlyph.EDIT, words.youCorrectedThis)
        }

        return when (note.by) {
            // A recording always gets a caption, even when there is no day to show.
            Note.Author.RECORDING -> RowCaption(CaptionGlyph.HEARD, RowCaption.words(day, words.heard, words))
            Note.Author.AGENT -> RowCaption(CaptionGlyph.AI, words.byYourAI)
            // The app's name wins over the day; with neither, the note has no caption.
            Note.Author.APP -> note.app
                .takeIf { it.isNotEmpty() }
                ?.let { RowCaption(CaptionGlyph.APP, words.savedBy(it)) }
                ?: day?.let { RowCaption(CaptionGlyph.APP, it) }

            Note.Author.PHONE -> RowCaption(CaptionGlyph.WRITE, RowCaption.words(day, words.typed, words))
            Note.Author.UNKNOWN -> day?.let { RowCaption(CaptionGlyph.DAY, it) }
        }
    }

    /** The sent time zone, or the system's when it is missing or unknown. */
    private val zone: ZoneId
        get() = zoneOrNull(timezone) ?: ZoneId.systemDefault()

    /** A title and a body typed on the keyboard. */
    data class Typed(val title: String, val body: String)

    companion object {
        const val STATE = "notes.state"
        const val PUT = "note.put"
        const val REMOVE = "note.remove"
        const val PIN = "note.pin"

        // Any failure while decoding a field drops the whole list rather than returning part of
        // it.
        fun decode(payload: Any?): NoteList? = try {
            // Anything other than a JSONObject, including null, is not a list.
            val json = payload as? JSONObject ?: return null
            NoteList(
                timezone = json.text("timezone").orEmpty(),
                notes = json.list("notes") { Note.decode(it) },
                kinds = json.strings("kinds"),
            )
        } catch (e: Exception) {
            null
        }

        /** Payload for [REMOVE]. */
        fun remove(id: String): JSONObject = JSONObject().put("id", id)

        /** Payload for [PIN]: the id, and whether it should be pinned. */
        fun pin(id: String, pinned: Boolean): JSONObject = JSONObject().put("id", id).put("pinned", pinned)

        /**
         * Payload for [PUT].
         *
         * Empty ids, kinds and dates are left out; other fields are sent whenever given.
         */
        fun put(
            id: String? = null,
            kind: String? = null,
            date: String? = null,
            title: String? = null,
            body: String? = null,
            tags: List<String>? = null,
            subject: String? = null,
            attachments: List<String>? = null
        ): JSONObject = JSONObject().apply {
            id?.takeIf { it.isNotEmpty() }?.let { put("id", it) }
            kind?.takeIf { it.isNotEmpty() }?.let { put("kind", it) }
            date?.takeIf { it.isNotEmpty() }?.let { put("date", it) }
            title?.let { put("title", it) }
            body?.let { put("body", it) }
            subject?.let { put("subject", it) }
            tags?.let { put("tags", JSONArray(it)) }
            attachments?.let { put("attachments", JSONArray(it)) }
        }

        /**
         * A title and a body, out of what the keyboard came up with.
         *
         * Text without a line break is all title; otherwise the title is the first line and
         * the body the rest. Blank text gives nothing.
         */
        fun typed(text: String): Typed? {
            // Trimming first means a leading line break cannot leave an empty title.
            val collapsed = text.trim()
            if (collapsed.isEmpty()) return null

            // Only the first line break splits; later ones stay in the body. For "Milk\r\n eggs
            // \n", the title is "Milk" with the trailing carriage return trimmed, and the body is
            // "eggs".
            val end = collapsed.indexOf('\n')
            if (end < 0) return Typed(title = collapsed, body = "")

            val title = collapsed.substring(0, end).trim()
            val body = collapsed.substring(end + 1).trim()
            return Typed(title = title, body = body)
        }

        /**
         * Each space-separated word lowercased, with its first letter in title case.
         */
        internal fun capitalized(s: String): String =
            s.split(' ').joinToString(" ") { word ->
                word.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) }
            }
    }
}

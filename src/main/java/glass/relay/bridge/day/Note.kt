package glass.relay.bridge.day

import org.json.JSONObject

/**
 * One note, as decoded from its JSON row.
 */
data class Note(
    val id: String,
    /** A [Kind]'s wire name, or whatever else was written — see [Kind.of]. */
    val kind: String = Kind.NOTE.wire,
    /** The lane this note is filed under. */
    val app: String = "",
    val title: String,
    val body: String = "",
    val tags: List<String> = listOf(),
    val subject: String = "",
    /** This note's photos. */
    val attachments: List<String> = listOf(),
    /** The calendar day this note belongs to, `yyyy-MM-dd`; may be empty. */
    val date: String = "",
    /** Who wrote this. */
    val by: Author = Author.UNKNOWN,
    val quote: String = "",
    /** When the note was read aloud, if ever. */
    val saidAt: Long? = null,
    val moment: String = "",
    /** When the note was first taken, epoch-millis. */
    val createdAt: Long = 0,
    /** The last time the note changed, epoch-millis. */
    val updatedAt: Long? = null,
    /** When the note was last edited. */
    val editedAt: Long? = null,
    val pinnedAt: Long? = null,
) {
    /** Who wrote this. */
    enum class Author(val wire: String) {
        /**
         * The wire names are matched exactly, with no trimming or case folding.
         */
        RECORDING("recording"), AGENT("agent"), PHONE("phone"), APP("app"), UNKNOWN("unknown");

        companion object {
            /** Unknown reads as unknown, never as any one of the others. */
            fun of(raw: String?): Author = entries.firstOrNull { it.wire == raw } ?: UNKNOWN
        }
    }

    /** The last update, or the creation time when there is none. */
    val changedAt: Long get() = updatedAt ?: createdAt

    val isPinned: Boolean get() = pinnedAt != null

    /** True for a recording that has been read aloud. */
    val isHeard: Boolean get() = by == Author.RECORDING && saidAt != null

    /**
     * Only editedAt counts, so a note with updatedAt alone is not edited.
     */
    val isEdited: Boolean get() = editedAt != null

    /** True when there is anything beyond the title. */
    val hasBody: Boolean
        get() = body.isNotEmpty() || quote.isNotEmpty() || tags.isNotEmpty() || attachments.isNotEmpty()

    /** Title, then body, each trimmed, skipping whichever is empty. */
    val forCopying: String
        get() {
            // With both title and body empty the result is the empty string.
            val head = title.trim()
            val tail = body.trim()
            return when {
                head.isEmpty() -> tail
                tail.isEmpty() -> head
                else -> "$head\n\n$tail"
            }
        }

    /**
     * The body cut into trimmed lines, with a leading "- " or "• " marking a bullet.
     * Blank lines are dropped.
     */
    val blocks: List<Block>
        get() = body.split('\n').mapNotNull { line ->
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> null
                // Both markers are two characters, so substring(2) removes exactly the marker. A
                // lone "-" or "•" trims to one character and stays a paragraph.
                trimmed.startsWith("- ") || trimmed.startsWith("\u2022 ") ->
                    Block.Bullet(trimmed.substring(2).trim())
                else -> Block.Paragraph(trimmed)
            }
        }

    /** A bullet, or a line that flows on. */
    sealed class Block {
        abstract val text: String

        data class Paragraph(override val text: String) : Block()
        data class Bullet(override val text: String) : Block()
    }

    /**
     * A match in any of these fields is enough. App, date, moment and attachments are never
     * searched.
     */
    fun contains(word: String): Boolean =
        Fold.contains(title, word) || Fold.contains(body, word) ||
            Fold.contains(subject, word) || Fold.contains(quote, word) ||
            tags.any { Fold.contains(it, word) }

    /** The caption for this note's photos. */
    fun photos(words: NoteWords): RowCaption? = RowCaption.photos(attachments, words)

    /** The things a note can be about. [of] gives null for a wire name it does not know. */
    enum class Kind(val wire: String) {
        LESSON("lesson"),
        FACT("fact"),
        PERSON("person"),
        DECISION("decision"),
        NOTE("note"),
        ;

        companion object {
            /**
             * Lists the same kinds in declaration order.
             */
            val every: List<Kind> = listOf(LESSON, FACT, PERSON, DECISION, NOTE)

            /**
             * An exact, case-sensitive match. Note.kind keeps the raw text even when this gives
             * null.
             */
            fun of(raw: String): Kind? = entries.firstOrNull { it.wire == raw }
        }
    }

    companion object {
        /**
         * Only id is read with need. Every other field falls back to its constructor default, so a
         * missing createdAt becomes 0 and changedAt then reads 0 too.
         */
        fun decode(o: JSONObject) = Note(
            id = o.need("id"),
            kind = o.text("kind") ?: Kind.NOTE.wire,
            app = o.text("app") ?: "",
            title = o.text("title") ?: "",
            body = o.text("body") ?: "",
            tags = o.strings("tags"),
            subject = o.text("subject") ?: "",
            attachments = o.strings("attachments"),
            date = o.text("date") ?: "",
            by = Author.of(o.text("by")),
            quote = o.text("quote") ?: "",
            saidAt = o.instantOrNull("saidAt"),
            moment = o.text("moment") ?: "",
            createdAt = o.instantOrNull("createdAt") ?: 0,
            updatedAt = o.instantOrNull("updatedAt"),
            editedAt = o.instantOrNull("editedAt"),
            pinnedAt = o.instantOrNull("pinnedAt"),
        )
    }
}

package glass.relay.bridge.day

import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * One reminder, with any approach, steps, links and quote attached to it. [by] and [moment]
 * name who created it and when.
 */
data class Reminder(
    val id: String,
    val text: String,
    val approach: String = "",
    val steps: List<String> = emptyList(),
    val links: List<Link> = emptyList(),
    val dueAt: Long? = null,
    val dueClock: Boolean = false,
    val date: String = "",
    val by: Author = Author.UNKNOWN,
    val moment: String = "",
    val quote: String = "",
    val saidAt: Long? = null,
    val createdAt: Long = 0,
    val doneAt: Long? = null,
) {
    /**
     * Done state lives only in doneAt, so ticked(false) makes the reminder open again.
     */
    val isDone: Boolean get() = doneAt != null

    /** True when there is something past the one line to show. */
    val hasBody get() = approach.isNotEmpty() || steps.isNotEmpty() || links.isNotEmpty() || quote.isNotEmpty()

    /**
     * Whether [word] appears, folded by [Fold], in the text, approach, quote, any step or any
     * link label.
     */
    fun contains(word: String): Boolean =
        Fold.contains(text, word) ||
            Fold.contains(approach, word) ||
            Fold.contains(quote, word) ||
            steps.any { Fold.contains(it, word) } ||
            links.any { Fold.contains(it.label, word) }

    /** Marks the reminder done at [at], or clears the done time. */
    fun ticked(done: Boolean, at: Long = System.currentTimeMillis()): Reminder =
        copy(doneAt = if (done) at else null)

    /** Who or what created it; unknown wire values map to [UNKNOWN]. */
    enum class Author(val wire: String) {
        RECORDING("recording"),
        AGENT("agent"),
        PHONE("phone"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matches on the wire string, not the enum name; null or unrecognised values give
             * UNKNOWN rather than failing.
             */
            fun of(raw: String?): Author = entries.firstOrNull { it.wire == raw } ?: UNKNOWN
        }
    }

    /** A labelled link. */
    data class Link(val label: String, val url: String) {
        /**
         * [url] when its scheme is one of [SCHEMES], or `null` when it has no openable scheme or
         * cannot be parsed.
         */
        val destination: String?
            get() = runCatching { URI(url).scheme?.lowercase(Locale.ROOT) }
                .getOrNull()
                ?.takeIf { it in SCHEMES }
                ?.let { url }

        /**
         * The scheme is lowercased with Locale.ROOT before this check, so "HTTPS" passes, while a
         * relative URL has no scheme and is refused.
         */
        companion object {
            /** The only schemes a link may open. */
            private val SCHEMES = setOf("http", "https", "mailto", "tel", "sms", "maps")

            fun decode(o: JSONObject) = o.run {
                // The url is required; when there is no label, the url stands in for it, so a link
                // always has text to show.
                val url = need("url")
                Link(text("label") ?: url, url)
            }
        }
    }

    companion object {
        /**
         * Absent optional fields become empty strings, an empty list, false, or 0 for createdAt;
         * dueAt, saidAt and doneAt stay null.
         */
        fun decode(o: JSONObject) = o.run {
            Reminder(
                id = need("id"),
                text = need("text"),
                approach = text("approach") ?: "",
                steps = strings("steps"),
                links = list("links") { Link.decode(it) },
                dueAt = instantOrNull("dueAt"),
                dueClock = flag("dueClock") ?: false,
                date = text("date") ?: "",
                by = Author.of(text("by")),
                moment = text("moment") ?: "",
                quote = text("quote") ?: "",
                saidAt = instantOrNull("saidAt"),
                createdAt = instantOrNull("createdAt") ?: 0,
                doneAt = instantOrNull("doneAt"),
            )
        }
    }
}

package glass.relay.app.viewer

import glass.relay.bridge.viewer.ViewerFolder
import glass.relay.bridge.viewer.ViewerKind
import java.io.File

/**
 * Whether an output's bytes are safe to put in front of the model as words.
 *
 * Refuse anything large or binary-looking rather than read it into a string.
 */
object FileWords {
    /** The largest file, in bytes, that is read as text. */
    const val MAX_BYTES: Long = 512 * 1024

    /** The text extensions we trust regardless of what the server labelled the file. */
    private val TEXT: Set<String> = setOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "xml", "yaml", "yml", "log",
    ) + ViewerFolder.BY_EXTENSION.filterValues { it == ViewerKind.Code }.keys.map { it.removePrefix(".") }

    /** Whether [name]/[mime] is content we will read into the prompt. */
    fun readable(name: String, mime: String?, bytes: Long): Boolean {
        // Checked before anything is read, so an oversized file is refused on its size alone,
        // whatever its type or name.
        if (bytes > MAX_BYTES) return false
        // Parameters are dropped and case folded, so "Text/Plain; charset=utf-8" matches as
        // "text/plain". A null mime becomes empty and matches no type.
        val type = mime?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        if (type.startsWith("text/") || type == "application/json") return true
        // A name with no dot gives an empty extension, which is never in the set.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in TEXT
    }

    /**
     * The file as UTF-8, or null if it is not text — binary files decode without
     * throwing, so look for the NUL a text file almost never has rather than trust the
     * label alone.
     */
    fun read(file: File): String? {
        // A read that throws counts as not text, so the caller gets null.
        val text = runCatching { file.readText() }.getOrNull() ?: return null
        return text.takeIf { '\u0000' !in it }
    }
}

package glass.relay.bridge.day

import java.text.Normalizer
import java.util.Locale

/** Accent-and-case folding ‚Äî the comparison behind every search here. */
object Fold {
    private val marks = Regex("\\p{M}+")

    /**
     * NFKD splits "é" into "e" plus a mark, which is dropped, so "Café" folds to "cafe".
     */
    fun fold(s: String): String = marks.replace(Normalizer.normalize(s, Normalizer.Form.NFKD), "")
        .lowercase(Locale.ROOT)

    /** Case- and accent-insensitive containment. */
    fun contains(haystack: String, needle: String): Boolean =
        needle.isNotEmpty() && fold(haystack).contains(fold(needle))
}

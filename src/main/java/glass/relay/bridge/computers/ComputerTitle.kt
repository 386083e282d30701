package glass.relay.bridge.computers

/**
 * A computer's display title straight from its slug, proper nouns kept: `iMac` and `MacBook` have mid-word capitals no title
 * case rule can recover, so the known ones are spelled out, and the rest are title cased part by part.
 */
object ComputerTitle {
    /** Spellings a slug cannot carry, keyed by their lowercase form. */
    private val apple: Map<String, String> = mapOf(
        "macbook" to "MacBook", "imac" to "iMac", "mac" to "Mac", "pro" to "Pro", "air" to "Air",
        "mini" to "mini", "studio" to "Studio", "ipad" to "iPad",
    )

    /** Connectives kept lowercase inside a name, the way a title keeps them. */
    private val small: Set<String> = setOf("de", "du", "des", "d", "of", "la", "le", "et", "and")

    /** [slug] as a title: words split on the separators, a trailing number dropped, each word cased without mangling
     * the proper noun it contains. */
    fun of(slug: String): String {
        val words = slug.split('_', '-', ' ').filter { it.isNotEmpty() }.toMutableList()

        // A trailing number goes only when another word remains. "macbook-pro-2" gives "MacBook
        // Pro", while "42" stays "42".
        if (words.size > 1 && words.last().all(Char::isDigit)) {
            words.removeAt(words.lastIndex)
        }

        // A slug made only of separators comes back trimmed.
        if (words.isEmpty()) return slug.trim()

        return words.mapIndexed { index, word ->
            val lower = word.lowercase()

            when {
                // Known spellings win at any position, so a leading "mini" stays lowercase.
                lower in apple -> apple.getValue(lower)
                // The first word is never kept lowercase, so "de-la-cruz" gives "De la Cruz".
                index > 0 && lower in small -> lower
                else -> word.replaceFirstChar { it.uppercase() }
            }
        }.joinToString(" ")
    }
}

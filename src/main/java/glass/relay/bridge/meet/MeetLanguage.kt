package glass.relay.bridge.meet

import java.util.Locale

/**
 * Which language we speak to the box, as a bare two-letter code.
 */
object MeetLanguage {
    /** The key the language travels under. */
    const val KEY = "language"

    /** The languages this app speaks. */
    val APP_LANGUAGES = listOf("en", "fr")

    /** "en"/"fr" from a BCP-47 tag like "en-US" / "fr-FR" / "fr", or null. */
    fun of(tag: String?): String? =
        tag?.trim()
            ?.replace('_', '-')
            ?.substringBefore('-')
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.length == 2 && it.all { c -> c in 'a'..'z' } }

    /**
     * toLanguageTag gives the hyphen form, e.g. "fr-FR". A null locale gives null.
     */
    fun of(locale: Locale?): String? = of(locale?.toLanguageTag())

    /**
     * What the box should speak, from the preferred locales: the first entry
     * that is one of ours, else the first entry's language.
     */
    fun of(preferred: List<Locale>): String? {
        // Unparseable entries stay as null. [de-DE, fr-FR] gives "fr", [de-DE] gives "de", and an
        // empty list gives null.
        val all = preferred.map { of(it) }
        return all.firstOrNull { it != null && it in APP_LANGUAGES } ?: all.firstOrNull()
    }
}

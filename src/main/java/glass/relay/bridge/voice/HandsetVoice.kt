package glass.relay.bridge.voice

/**
 * Which of the phone's installed text-to-speech voices says a line. Pure Kotlin: the app lists the
 * engine's voices as [Installed] and sets the one picked here.
 */
object HandsetVoice {

    enum class Gender { Female, Male }

    /** One voice the phone's engine offers. */
    data class Installed(
        val name: String,
        /** The voice's locale as a BCP 47 tag, e.g. `en-GB`. */
        val locale: String,
        val gender: Gender?,
        /** The engine's quality score: higher is better. */
        val quality: Int,
        val needsNetwork: Boolean,
        /** Listed, but its data is not on the phone yet. */
        val notInstalled: Boolean,
    )

    /** A name that says which voice it is, as some engines' names do (`…#female_2-local`). */
    fun genderNamed(name: String): Gender? {
        val lower = name.lowercase()
        return when {
            // "female" holds "male", so it is checked first.
            "female" in lower -> Gender.Female
            "male" in lower -> Gender.Male
            else -> null
        }
    }

    /**
     * The name of the voice to use for [language] (a tag or a bare language; null means English),
     * or null when none is usable. A voice for the [preferred] locale wins, then any voice in the
     * language; among those, one that works offline, then the best quality, then the name.
     */
    fun pick(voices: List<Installed>, language: String?, preferred: String?): String? {
        val wanted = base(language ?: "en")
        val usable = voices.filter { !it.notInstalled && base(it.locale) == wanted }
        if (usable.isEmpty()) return null
        val exact = preferred?.let { p -> usable.filter { it.locale.equals(p, ignoreCase = true) } }.orEmpty()
        val region = language?.takeIf { '-' in it }?.let { l -> usable.filter { it.locale.equals(l, ignoreCase = true) } }.orEmpty()
        val pool = exact.ifEmpty { region }.ifEmpty { usable }
        return pool.sortedWith(
            compareBy<Installed> { it.needsNetwork }
                .thenByDescending { it.quality }
                .thenBy { it.name },
        ).first().name
    }

    /** The locale tags to try for [language] when no voice was picked: the tag itself, then its bare language. */
    fun candidates(language: String?): List<String> {
        val tag = language?.trim()?.takeIf { it.isNotEmpty() }?.replace('_', '-') ?: "en"
        return listOf(tag, base(tag)).distinct()
    }

    private fun base(tag: String): String = tag.replace('_', '-').substringBefore('-').lowercase()
}

/*
 * Maps each tour clip to its caption key and to asset filenames built from the clip id, palette
 * and narration language. A caller-supplied existence check decides which clips can play.
 * recording tries the requested language and then English, and needs both the video and the
 * poster. bundled keeps, in declaration order, the clips for which recording finds a file.
 */
package glass.relay.bridge.onboarding

/**
 * The six tour clips, and which of them have a recording to play.
 */
enum class TourClip(val id: String) {
    Voice("voice"),
    Ask("ask"),
    Work("work"),
    Asks("asks"),
    Day("day"),
    Apps("apps");

    /** Its caption on the tour sheet. */
    val lineKey: String get() = "setup_tour_$id"

    /**
     * Its recording's filename.
     *
     * [language] names the narration the file carries; English files have no language suffix.
     */
    fun file(appearance: Appearance, language: Narration.Language = Narration.Language.EN): String {
        // For example, Ask in Dark with English gives "tour-ask-dark"; any other language appends
        // a hyphen and its raw value.
        val base = "tour-$id-${appearance.raw}"
        return if (language == Narration.Language.EN) base else "$base-${language.raw}"
    }

    /**
     * The [file] to play for this appearance in [language] — with both its video and its poster
     * present — or null when there is none. Falls back to English when [language] has none.
     */
    fun recording(
        appearance: Appearance,
        language: Narration.Language = Narration.Language.EN,
        has: (filename: String, extension: String) -> Boolean,
    ): String? {
        // English is tried once. For other languages, English is the second candidate.
        val languages = if (language == Narration.Language.EN) listOf(language)
        else listOf(language, Narration.Language.EN)
        for (candidate in languages.map { file(appearance, it) }) {
            // A file counts only if both its video and its poster exist; a video without a poster
            // is skipped.
            if (has(candidate, VIDEO_EXTENSION) && has(candidate, POSTER_EXTENSION)) return candidate
        }
        return null
    }

    /** Which palette a clip is recorded in. */
    enum class Appearance(val raw: String) {
        Light("light"), Dark("dark");

        companion object {
            /**
             * Turns a dark-mode flag into the palette used in filenames.
             */
            fun of(dark: Boolean): Appearance = if (dark) Dark else Light
        }
    }

    companion object {
        /** The asset folder the clips live in. */
        const val ASSET_DIRECTORY = "tour"
        /**
         * Passed to has as a separate argument, because filenames carry no extension.
         */
        const val VIDEO_EXTENSION = "mp4"
        /** The extension of a clip's poster image. */
        const val POSTER_EXTENSION = "jpg"

        /** String key for the tour's continue button. */
        const val CONTINUE_KEY = "setup_continue"
        /**
         * String key for the tour's next hint, formed like lineKey under the same setup prefix.
         */
        const val NEXT_HINT_KEY = "setup_tour_next"

        /**
         * Every clip that has a [recording] for [appearance] in [language], in the tour's order.
         * [has] checks whether a file with the given name and extension exists.
         */
        fun bundled(
            appearance: Appearance,
            language: Narration.Language = Narration.Language.EN,
            has: (filename: String, extension: String) -> Boolean,
        ): List<TourClip> = entries.filter { it.recording(appearance, language, has) != null }

        /** Whether motion is turned off: an animator duration scale of zero. */
        fun reducesMotion(animatorDurationScale: Float): Boolean = animatorDurationScale == 0f
    }
}

package glass.relay.bridge.glasses

import glass.relay.bridge.meet.MeetLanguage

/** The filming line: the elapsed clock, plus the title and stop hint. */
data class FilmingLine(val seconds: Int) {
    /** The clock: "0:07". */
    val clock: String get() = String.format("%d:%02d", seconds / 60, seconds % 60)

    companion object {
        // Any language other than "fr" gets the English text, here and in stop().
        fun title(language: String? = null): String = when (MeetLanguage.of(language)) {
            "fr" -> "Vous filmez"
            else -> "Filming"
        }

        /** How to stop filming; mentions saying stop when [hears] is true. */
        fun stop(hears: Boolean, language: String? = null): String =
            when (MeetLanguage.of(language)) {
                "fr" -> if (hears) {
                    "Appuyez sur le bouton de la branche droite pour arrêter, ou dites stop."
                } else {
                    "Appuyez sur le bouton de la branche droite pour arrêter."
                }
                else -> if (hears) {
                    "Press the button on the right temple to stop, or say stop."
                } else {
                    "Press the button on the right temple to stop."
                }
            }
    }
}

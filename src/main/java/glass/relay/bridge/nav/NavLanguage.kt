package glass.relay.bridge.nav

import java.util.Locale

/**
 * The language navigation answers are worded in, from the answer-language preference. Anything not
 * starting with "fr" falls back to English.
 */
enum class NavLanguage {
    English,
    French,
    ;

    companion object {
        /**
         * Null, empty or any other code gives English; "FR-ca" gives French.
         */
        fun of(answerLanguage: String?): NavLanguage =
            if ((answerLanguage ?: "").lowercase(Locale.ROOT).startsWith("fr")) French else English
    }
}

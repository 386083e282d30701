package glass.relay.bridge.nav

import java.util.Locale

/** The travel mode a navigation request asks for, as named on the wire. */
enum class NavMode(
    val wire: String,
) {
    Cycling("cycling"),
    Walking("walking"),
    ;

    companion object {
        /**
         * The mode for [wire], case-insensitively, defaulting to [Cycling] when it is absent or
         * unknown.
         */
        fun of(wire: String?): NavMode {
            // Lowercased, so "Walking" matches; the wire values must therefore stay lowercase.
            // Null or "driving" gives Cycling.
            val word = (wire ?: "").lowercase(Locale.ROOT)
            return entries.firstOrNull { it.wire == word } ?: Cycling
        }
    }
}

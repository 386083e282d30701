/*
 * Classifies a raw deletion-source string as a person, a card line or unknown.
 */
package glass.relay.bridge.goals

// Parsed from "person" or "card:<card>/<line>"; anything else is Unknown.

sealed class LoopDeletionSource {
    data object Person : LoopDeletionSource()

    /** Deleted from a specific card line. */
    data class Card(val card: String, val line: String) : LoopDeletionSource()

    data object Unknown : LoopDeletionSource()

    companion object {
        fun of(raw: String?): LoopDeletionSource {
            val s = raw ?: return Unknown
            if (s == "person") return Person
            if (!s.startsWith("card:")) return Unknown
            val rest = s.removePrefix("card:")
            val split = rest.indexOf('/')
            // Both parts must be non-empty: "card:a/b" gives Card(a, b), while "card:/b" or
            // "card:a/" give Unknown; the line keeps any later slashes.
            if (split <= 0 || split == rest.length - 1) return Unknown
            return Card(rest.substring(0, split), rest.substring(split + 1))
        }
    }
}

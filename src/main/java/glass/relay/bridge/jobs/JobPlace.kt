package glass.relay.bridge.jobs

/**
 * Where a send goes, derived from the brief's `computer`: a named [Computer], or [YourAI] when
 * the name is blank or "unknown".
 */
sealed class JobPlace {
    /** A named computer. */
    data class Computer(val name: String) : JobPlace()

    /** The computer couldn't be named. */
    data object YourAI : JobPlace()

    companion object {
        /** @param computer the brief's `computer`. The name's first letter is capitalized. */
        fun of(computer: String?): JobPlace {
            val name = words(computer)
            return if (name != null) Computer(named(name)) else YourAI
        }

        /**
         * Needs a non-empty name, since substring(0, 1) throws on an empty string; of passes only
         * trimmed, non-empty names.
         */
        internal fun named(name: String): String =
            name.substring(0, 1).uppercase() + name.substring(1)

        // trim (spaces AND newlines) so a "\n" from the bridge can't name a computer.
        fun words(s: String?): String? {
            val t = s?.trim() ?: return null
            // The "unknown" check is exact and case-sensitive after trimming, so " unknown " also
            // gives YourAI.
            return if (t.isEmpty() || t == "unknown") null else t
        }
    }
}

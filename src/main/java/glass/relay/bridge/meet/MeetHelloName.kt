package glass.relay.bridge.meet

import glass.relay.bridge.wake.AgentName

/**
 * Resolution of the name settled in the HELLO chapter, whether by tap, voice
 * or the box.
 */
class MeetHelloName {
    var name: String? = null
        private set

    /** How many times a name was settled. */
    var choices = 0
        private set

    /** The name last settled since the last [reopened]. */
    var told: String? = null
        private set

    /** Whether a name was ever settled by something other than the box. */
    var touched = false
        private set

    val settled: Boolean
        get() = name != null

    /** Whether [chip] is the settled name (case-insensitive, after normalizing). */
    fun shows(chip: String): Boolean {
        val live = name ?: return false
        val c = AgentName.normalized(chip) ?: return false
        return live.equals(c, true)
    }

    /**
     * Settle [raw]. Returns null when it does not normalize to a name. A tap
     * tells the box unless it repeats the name last told.
     */
    fun settle(raw: String, by: By): Settle? {
        val n = AgentName.normalized(raw) ?: return null
        // Name is never cleared, so this is true only on the first settle ever.
        val re = name == null
        // Compared against the previous told name before it is overwritten.
        val recognized = told?.equals(n, true) == true
        name = n
        choices++
        told = n
        // Voice counts as touched too; only the box does not.
        if (by != By.BOX) touched = true
        // Only a tap tells the box, and a repeated tap of the told name does not tell it again.
        return Settle(name = n, tellsBox = by == By.TAP && !recognized, first = re)
    }

    /** Forgets the told name so the next tap tells the box again. */
    fun reopened() {
        // The settled name stays; only the repeat check is reset.
        told = null
    }

    data class Settle(val name: String, val tellsBox: Boolean, val first: Boolean)

    enum class By { TAP, VOICE, BOX }

    companion object {
        /** The box's name when it normalizes, else the stored one. */
        fun doneByBox(boxName: String?, stored: String?): String? =
            AgentName.normalized(boxName) ?: AgentName.normalized(stored)

        /** The name adopted from voice, else the stored name when it matches
         *  what was seen. */
        fun saidByVoice(adoption: BoxGivenName.Adoption, stored: String?): String? =
            adoption.name
                ?: AgentName.normalized(stored)?.takeIf { it.equals(adoption.seen, true) }

        /**
         * For a HELLO proof: the only offered name whose words all appear in
         * the proof's line or reveal; otherwise [doneByBox].
         */
        fun provenByBox(
            proof: MeetProof,
            offered: List<String>,
            boxName: String?,
            stored: String?,
        ): String? {
            // Other chapters get null, not the fallback.
            if (proof.chapter != MeetChapter.HELLO) return null
            // Splits on anything but letters and digits, lowercased: "Hi, Nova-7" gives hi, nova
            // and 7.
            val said = (listOf(proof.line) + listOfNotNull(proof.reveal)).flatMap { words(it) }.toSet()
            // An offered name with no words never matches.
            val candidates = offered.filter { words(it).let { w -> w.isNotEmpty() && w.all(said::contains) } }
            // No match or several matches fall back to the box or stored name.
            return if (candidates.size == 1) candidates[0] else doneByBox(boxName, stored)
        }

        private fun words(line: String): List<String> = line.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter(String::isNotEmpty).map { it.lowercase() }
    }
}

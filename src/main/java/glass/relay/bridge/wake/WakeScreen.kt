package glass.relay.bridge.wake

/**
 * What the wake screen shows, as data rather than as widgets.
 */
object WakeScreen {

    sealed class Line {
        /** Listening: the phrase to say before talking. */
        data class SayAndTalk(val phrase: String) : Line()

        data object StartsWithGlasses : Line()

        data object Quiet : Line()

        /** A block that is to be spoken about. */
        data class Blocked(val block: WakeWordBlock) : Line()
    }

    /** Listening comes first, then silence, then a block that speaks. */
    fun line(listening: Boolean, silent: Boolean, decision: WakeWordDecision, phrase: String): Line {
        // Read once so the null check and the use see the same value.
        val block = decision.block
        return when {
            // Branch order is the priority: listening wins over silent, and a block that does not
            // speak falls through to StartsWithGlasses.
            listening -> Line.SayAndTalk(phrase)
            silent -> Line.Quiet
            block != null && block.speaks -> Line.Blocked(block)
            else -> Line.StartsWithGlasses
        }
    }

    /** The phrase shown while listening: the enrolled name's wake word, else the proposal. */
    fun listeningFor(enrolled: String?, proposal: String): String =
        AgentName.spokenWakeWord(enrolled) ?: proposal

    /** Whether there is an enrolled name to record again. */
    fun recordsAgain(enrolled: String?): Boolean = enrolled != null

    /** Whether the status line is shown at all. */
    fun showsLine(listeningOn: Boolean, enrolled: String?): Boolean = listeningOn && enrolled != null
}

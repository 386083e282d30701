package glass.relay.bridge.meet

/**
 * The double-tap stop of a meet: when it came, and whether the meet may go on after it.
 *
 * A pure machine, one stop per meet.
 */
class MeetStopStep private constructor(
    // Exposed read-only: every change goes through stopped, and copy() rebuilds from it.
    stoppedAtMs: Long?,
    private var closedSince: Boolean,
    private var wentOn: Boolean,
) {
    var stoppedAtMs: Long? = stoppedAtMs
        private set

    /**
     * A fresh machine is in ASK, with no closed turn seen and no go-on spent.
     */
    constructor() : this(null, false, false)

    /** ASK until the double tap lands, STOPPED after. */
    val phase: Phase
        get() = if (stoppedAtMs == null) Phase.ASK else Phase.STOPPED

    /** The double tap. Only the first one counts. */
    fun stopped(atMs: Long): Boolean {
        // A later tap keeps the first time and leaves the go-on state as it was.
        if (stoppedAtMs != null) return false
        stoppedAtMs = atMs
        return true
    }

    /**
     * A fresh turn. True the one time the meet may go on: an open turn after at least one closed
     * turn since the stop.
     */
    fun movesOn(turnOpen: Boolean): Boolean = when {
        // Before the stop, and after the one go-on, every turn gives false. Example: stop, closed
        // turn, open turn gives true, and any later open turn gives false.
        stoppedAtMs == null || wentOn -> false
        // A closed turn after the stop arms the go-on.
        !turnOpen -> { closedSince = true; false }
        // No closed turn yet since the stop.
        !closedSince -> false
        else -> { wentOn = true; true }
    }

    /**
     * All three fields are carried over, so the copy equals its source until one of them changes.
     */
    fun copy(): MeetStopStep = MeetStopStep(stoppedAtMs, closedSince, wentOn)

    override fun equals(other: Any?): Boolean =
        other is MeetStopStep && other.stoppedAtMs == stoppedAtMs &&
            other.closedSince == closedSince && other.wentOn == wentOn

    /**
     * Hashes the same three fields that equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int = listOf(stoppedAtMs, closedSince, wentOn).hashCode()

    override fun toString(): String =
        "MeetStopStep(stoppedAtMs=$stoppedAtMs, closedSince=$closedSince, wentOn=$wentOn)"

    enum class Phase { ASK, STOPPED }

    companion object {
        const val NET_MS = 20_000L

        /** Chimes come first only when the device stops by double tap and the meet is in voice mode. */
        fun chimesFirst(facts: MeetFacts, mode: MeetMode): Boolean =
            facts.stopsByDoubleTap && mode == MeetMode.VOICE

        /**
         * The stop reaches only when it was proven, the last chime played alone, and no other sound
         * is playing.
         */
        fun reaches(proven: Boolean, lastChimeAlone: Boolean?, otherSoundPlaying: Boolean): Boolean =
            proven && lastChimeAlone == true && !otherSoundPlaying

        /** The line asking for a double tap, in French or English. */
        fun askLine(language: String? = null): String = when (MeetLanguage.of(language)) {
            "fr" -> "Touchez deux fois le côté de vos lunettes, pas le bouton."
            else -> "Double tap the side of your glasses, not the button."
        }

        /** The line that tells how to go on after the stop. */
        fun goOnLine(name: String, language: String? = null): String = when (MeetLanguage.of(language)) {
            "fr" -> "Dites « Hey $name » pour continuer."
            else -> "Say “Hey $name” to go on."
        }
    }
}

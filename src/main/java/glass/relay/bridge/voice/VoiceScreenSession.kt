package glass.relay.bridge.voice

/**
 * What the voice screen is showing the wearer about itself.
 *
 * @param shown Whether the session owns the panel at all.
 * @param active Whether the desk is presently listening: set when a turn is asked for,
 *   cleared when the session fails or the turn ends.
 * @param opening Whether the phone has asked and the desk has yet to prove it heard.
 */
data class VoiceScreenSession(
    val shown: Boolean = false,
    val active: Boolean = false,
    val opening: Boolean = false,
    val fault: VoiceFault? = null,
    val after: String? = null,
) {
    /**
     * A turn was asked for: the panel comes up, active and opening.
     *
     * [after] remembers what was being read when they asked.
     */
    fun asked(after: String?): VoiceScreenSession =
        VoiceScreenSession(shown = true, active = true, opening = true, after = after)

    /** The session could not continue, as distinct from one which has merely ended. */
    fun failed(fault: VoiceFault): VoiceScreenSession =
        copy(shown = true, active = false, opening = false, fault = fault)

    /**
     * Shut, without deciding whether the session is over too.
     *
     * A fault survives this while the session is active.
     */
    fun minimised(): VoiceScreenSession =
        copy(shown = false, fault = if (active) fault else null)

    /** Bring the session back up, only while it is active. */
    fun raised(): VoiceScreenSession =
        if (active) copy(shown = true) else this

    /**
     * Follow the turn: an opening session stops opening once the turn is open, and an
     * active session ends once the turn closes.
     */
    fun follow(turnOpen: Boolean): VoiceScreenSession = when {
        // While opening, a closed turn changes nothing: the session keeps waiting rather than
        // ending, and the branch below is not reached.
        opening -> if (turnOpen) copy(opening = false) else this
        // A failed session is already inactive, so it falls to the else branch and keeps its
        // fault; only a turn ending on a live session clears it.
        active && !turnOpen -> copy(shown = false, active = false, fault = null)
        else -> this
    }
}

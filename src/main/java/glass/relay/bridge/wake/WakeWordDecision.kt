package glass.relay.bridge.wake

/**
 * Listen and Hold both keep the audio stream; only Off releases it and carries a block.
 */
sealed class WakeWordDecision {
    /** True unless the decision is [Off]. */
    val holdsStream: Boolean get() = this !is Off

    /** The reason when the decision is [Off], else null. */
    val block: WakeWordBlock? get() = (this as? Off)?.reason

    /**
     * Listen and Hold print as lowercase names; Off supplies its own form.
     */
    override fun toString(): String = when (this) {
        Listen -> "listen"
        Hold -> "hold"
        is Off -> "off(${reason::class.simpleName})"
    }

    /** The spotter may run. */
    object Listen : WakeWordDecision()

    /** Wake word is off for [reason]. */
    data class Off(val reason: WakeWordBlock) : WakeWordDecision() {
        override fun toString(): String = "Off(reason=$reason)"
    }

    /** The stream is kept, but nothing is spotted. */
    object Hold : WakeWordDecision()
}

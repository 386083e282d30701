package glass.relay.bridge.onboarding

/**
 * Whether the person has been met: before, or by answering the welcome by text or
 * by voice.
 */
object FirstHello {
    /**
     * Any one of the three is enough.
     */
    fun met(
        alreadyMet: Boolean,
        conversationAnswered: Boolean,
        voiceAnswered: Boolean,
    ): Boolean = alreadyMet || conversationAnswered || voiceAnswered
}

package glass.relay.bridge.sound

/**
 * Decides what sound should do based on the conversation.
 */
object SoundGate {

    /**
     * What should sound do now? Null when there is nothing to do.
     *
     * While the conversation has the floor, playing sound is paused;
     * once it no longer has the floor, sound paused for talking resumes.
     */
    fun decide(c: SoundConditions): SoundAction? = when {
        // The floor is checked first, so sound paused for talking never resumes while listening or
        // answering continues.
        c.conversationHasTheFloor -> if (c.playing) SoundAction.PauseForTalking else null
        c.pausedForTalking -> SoundAction.Resume
        else -> null
    }
}

package glass.relay.bridge.sound

/** What the floor is doing, as sound cares about it. */
data class SoundConditions(
    /** We are playing now. */
    val playing: Boolean = false,
    /** Playback is paused for talking and has not been resumed. */
    val pausedForTalking: Boolean = false,
    val listening: Boolean = false,
    val answering: Boolean = false,
) {
    /** The conversation wants the floor for itself. */
    val conversationHasTheFloor: Boolean get() = listening || answering
}

package glass.relay.bridge.sound

/** What the floor demands of sound right now. */
enum class SoundAction {
    /** Listening or answering wants the speaker: pause our playback. */
    PauseForTalking,

    /** The conversation is done. Resume what was paused for talking. */
    Resume,
}

package glass.relay.bridge.voice

/** Plays the desk's spoken reply. */
interface VoiceSpeaker {
    /** Play one slice of the reply. */
    fun play(slice: VoiceReplySlice)

    /** Cut playback immediately. */
    fun flush()

    /** Play a short cue. Does nothing by default. */
    fun cue() {}

    /** Where sound from this goes; [PlaybackRoute.Other] by default. */
    val route: PlaybackRoute
        get() = PlaybackRoute.Other

    /**
     * Unlike cue and route, release has no default; every speaker must implement it.
     */
    fun release()
}

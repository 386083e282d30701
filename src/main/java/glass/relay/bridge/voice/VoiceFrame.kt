package glass.relay.bridge.voice

/**
 * The frame types of the voice layer on the relay's wire.
 */
object VoiceFrame {

    /** Audio from us. */
    const val AUDIO = "voice.audio"

    /** Cutting in on a reply. */
    const val BARGE = "voice.barge"

    /** A reply. */
    const val REPLY = "voice.reply"

    /** The state of the other side. */
    const val STATE = "voice.state"

    /** The session. */
    const val SESSION = "voice.session"

    /** The call is over. */
    const val STOP = "voice.stop"

    /** A reply has been played. */
    const val PLAYED = "voice.played"

    /**
     * The frame types that come from the server.
     */
    val SERVER = setOf(REPLY, STATE, SESSION, STOP)
}

package glass.relay.bridge.voice

/** Which consumers want the mic right now — the claim set [MicOwner] reduces. */
data class MicDemand(
    val voiceTurnOpen: Boolean = false,
    val handsFreeMicrophone: Boolean = false,
    val phoneMicrophone: Boolean = false,
    val mediaPlaying: Boolean = false,
    val dictating: Boolean = false,
)

package glass.relay.bridge.voice

/** An audio device that can capture. */
data class AudioInputPort(
    val id: String,
    val name: String,                  // what a person sees
    val kind: MicPortKind,
    val address: String? = null,
)

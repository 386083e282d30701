package glass.relay.bridge.voice

/**
 * The listening mode the bridge asks of the phone.
 */
enum class VoiceMode {
    Transcribe,

    Stream,
}

package glass.relay.bridge.voice

/** Which link a microphone's audio arrives over. */
enum class MicUplink { Ble, HandsFree }

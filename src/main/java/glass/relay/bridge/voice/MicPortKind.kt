package glass.relay.bridge.voice

/** Coarse classification of a microphone route. */
enum class MicPortKind { BuiltIn, HandsFree, Wired, Car, Other }

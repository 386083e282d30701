package glass.relay.bridge.voice

/**
 * Playback route override. [None] keeps the default route.
 */
enum class OutputOverride { None, Speaker }

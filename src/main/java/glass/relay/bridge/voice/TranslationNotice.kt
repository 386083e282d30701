package glass.relay.bridge.voice

/**
 * What a planned translation cannot do.
 */
enum class TranslationNotice {
  /**
   * Each entry names one thing a planned translation cannot do.
   */
  CannotReachTheRoom,
  CannotHearTheRoom,

  /** The microphone translation needs is closed. */
  MicrophoneClosed,
}

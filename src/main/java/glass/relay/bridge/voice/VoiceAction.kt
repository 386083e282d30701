package glass.relay.bridge.voice

/** One thing the recovery means, so a button that is drawn can always be pressed. */
enum class VoiceAction {
  /**
   * Each entry is one action a drawn recovery button performs.
   */
  OpenSettings,
  TryAgain,
}

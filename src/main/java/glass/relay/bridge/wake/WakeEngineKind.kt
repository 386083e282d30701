package glass.relay.bridge.wake

/**
 * What the loop can actually listen for: a trained phrase, or an
 * open-vocabulary reading.
 */
sealed class WakeEngineKind {
  /**
   * A trained engine always answers with its own phrase, whatever the utterance was.
   */
  data class Trained(val phrase: WakeTrainedPhrase) : WakeEngineKind()
  object OpenVocabulary : WakeEngineKind()

  /** What a trace should say. */
  val logName: String
    get() = when (this) {
      is Trained -> phrase.id
      // The open-vocabulary engine has no trained phrase to name, so traces get a fixed label.
      OpenVocabulary -> "open-vocabulary"
    }

  /** Only the open-vocabulary engine keeps the audio. */
  val needsRecording: Boolean get() = this is OpenVocabulary

  /** What to answer after a wake, given what the utterance turned out to be. */
  fun answersTo(heard: String): String =
    when (this) {
      is Trained -> phrase.spoken
      is OpenVocabulary -> heard
    }
}

package glass.relay.bridge.voice

/**
 * Envelope types for translate.
 */
object TranslateFrame {
  /**
   * decode accepts only STATE envelopes; SET carries what payload builds.
   */
  const val STATE = "translate.state"
  const val SET = "translate.set"
}

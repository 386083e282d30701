package glass.relay.bridge.voice

/**
 * Which way translate speech is headed.
 */
object TranslationOutput {
  /**
   * Which output a translation would like.
   */
  fun wanted(state: TranslateState, wearerWantsSpeaker: Boolean): OutputOverride {
    // The wearer asked for the speaker, and that outranks the session.
    if (wearerWantsSpeaker) {
      return OutputOverride.Speaker
    }
    // Without the wearer's request, only an on, two-way, non-degraded session asks for the
    // speaker.
    if (!state.isOn || !state.isTwoWay) return OutputOverride.None
    if (state.isDegraded) return OutputOverride.None
    return OutputOverride.Speaker
  }
}

package glass.relay.bridge.voice

/**
 * Uses this phone's own microphone as the voice-command source instead of the glasses'.
 */
object TalkOnThisPhone {

  /** The preference key that stores the choice. */
  const val KEY = "relay.phoneMicrophone"

  /** The value the choice takes after pairing. */
  const val AFTER_PAIRING = false

  /** Which microphone opens when the wearer presses talk. */
  fun wakeDoor(onThisPhone: Boolean): MicrophoneAccepted =
    if (onThisPhone) MicrophoneAccepted.ThisPhone else MicrophoneAccepted.Glasses

  /** Whether the glasses' microphone is held, which is whenever this phone's is not used. */
  fun holdsGlasses(onThisPhone: Boolean): Boolean {
    // Exactly one microphone is in use: the glasses' is held whenever wakeDoor picks Glasses.
    return !onThisPhone
  }

  /** Whether this phone's microphone is live: chosen and in an active conversation. */
  fun live(onThisPhone: Boolean, conversationActive: Boolean): Boolean {
    // Choosing this phone alone never makes it live while no conversation is active.
    return onThisPhone && conversationActive
  }
}

package glass.relay.bridge.voice

/**
 * WHICH device the microphone lives on. Exactly one of them, never both.
 */
enum class ConversationDevice {
  /** The glasses mic. */
  Glasses,

  /** The phone's mic, on the phone route. */
  PhoneRoute,

  /** The phone's mic, answered on the phone itself. */
  PhoneItself,
  ;

  /**
   * Both phone variants count as on the phone; only Glasses does not.
   */
  val isOnPhone get() = this != Glasses

  /** The phone sort of phone conversation; null on the glasses. */
  val phoneMicrophone
    get() =
      when (this) {
        Glasses -> null
        PhoneRoute -> MicrophoneAccepted.ThisPhone
        PhoneItself -> MicrophoneAccepted.PhoneItself
      }
}

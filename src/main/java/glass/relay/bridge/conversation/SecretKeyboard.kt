package glass.relay.bridge.conversation

import android.text.InputType

/**
 * The autofill hints and input/IME flags for request fields.
 */
object SecretKeyboard {
  /** No extract UI · no personalized learning. */
  const val IME = 0x11000000

  /**
   * How to raise the right keyboard for [name].
   *
   * - [masked] raises a password edit.
   * - Otherwise a name containing "email" gets an email keyboard, anything else a username one, so
   *   autofill can offer the saved account.
   */
  fun of(name: String, masked: Boolean): Keys {
    // Masked wins over the name, so a masked email field still gets a password edit.
    if (masked) return Keys(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, IME, listOf("password"))
    // Same case-sensitive test as SecretField's masked default.
    return if (name.contains("email")) {
      Keys(
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        IME,
        listOf("emailAddress"),
      )
    } else {
      Keys(
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        IME,
        listOf("username"),
      )
    }
  }

  /**
   * Every variant carries the same IME flags; only the input type and hint differ.
   */
  data class Keys(
    // The `input_type` bitmask (android.text.InputType).
    val inputType: Int,
    val imeOptions: Int,
    val autofillHints: List<String>,
  )
}

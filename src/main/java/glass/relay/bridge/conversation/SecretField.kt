package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * One named secret the sheet may ask for.
 *
 * - [kind] `"stored"` (the default).
 * - [kind] `"ephemeral"`.
 * - [kind] `"choose"` → pick one of [options].
 * - [kind] `"picture"`.
 *
 * [masked] picks the keyboard the sheet raises for it: a secret edit when on, plain text when off.
 */
data class SecretField(
  val name: String,
  val label: String,
  val kind: String = "stored",
  val options: List<SecretOption> = listOf(),
  val masked: Boolean = false,
) {
  val isEphemeral get() = kind == "ephemeral"
  /**
   * A "choose" field whose options all failed to decode is not treated as a choice.
   */
  val isChoice get() = kind == "choose" && options.isNotEmpty()
  val isPicture get() = kind == "picture"

  companion object {
    /** A field is a name plus how to ask for it. An unnamed field has nothing to key the reply by. */
    fun decode(v: Any?): SecretField? {
      val o = v as? JSONObject ?: return null
      // The "email" test on this trimmed name is case-sensitive.
      val name = o.optString("name").trim()
      if (name.isEmpty()) return null
      // A non-array options value counts as none, and options without a value are skipped.
      val opts =
        (o.opt("options") as? JSONArray)?.let { array -> (0 until array.length()).mapNotNull { i -> SecretOption.decode(array.opt(i)) } }
          ?: listOf()
      // Without an explicit flag, an email field is typeable text; everything else is a masked secret.
      val masked = o.opt("masked") as? Boolean ?: !name.contains("email")
      // The label falls back to the name; an unknown kind is kept as is, so none of the kind
      // checks match it.
      return SecretField(
        name = name,
        label = o.optString("label").trim().ifEmpty { name },
        kind = o.opt("kind") as? String ?: "stored",
        options = opts,
        masked = masked,
      )
    }
  }
}

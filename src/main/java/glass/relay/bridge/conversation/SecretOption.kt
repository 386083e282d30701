package glass.relay.bridge.conversation

import org.json.JSONObject

/** One choice of a secret field: what to send ([value]) and what to show ([label]). */
data class SecretOption(val value: String, val label: String) {
  companion object {
    fun decode(v: Any?): SecretOption? {
      val o = v as? JSONObject ?: return null
      val value = o.optString("value").trim()
      // An option with a blank value has nothing to send; its label falls back to the value.
      if (value.isEmpty()) return null
      return SecretOption(value, o.optString("label").trim().ifEmpty { value })
    }
  }
}

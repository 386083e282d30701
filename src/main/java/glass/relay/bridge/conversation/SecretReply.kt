package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * The sheet's answer back onto the link: the submitted values keyed by field name, or a cancel,
 * both carrying the request id.
 */
object SecretReply {
  fun values(id: String, values: Map<String, SecretText>): JSONObject {
    val obj = JSONObject()
    // Each text is revealed as plain json string.
    for ((name, text) in values) obj.put(name, text.reveal())
    // The values are nested under "values", leaving the id at the top level.
    return JSONObject().put("id", id).put("values", obj)
  }

  /** The user stepped away from the sheet. */
  fun cancelled(id: String): JSONObject = JSONObject().put("id", id).put("cancelled", true)
}

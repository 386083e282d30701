package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * The pending-sheet holder: the request being shown and the ids already settled.
 */
class SecretInbox {
  var shown: SecretRequest? = null
    private set

  //  The ids the user already answered or canceled. A re-ask carries the same id and must not open the sheet again.
  private val answered = LinkedHashSet<String>()

  /**
   * Consume an inbound payload, raising a sheet if it is a request. Frames without a sheet intent
   * are left alone. Returns true when a sheet was raised.
   */
  fun receive(payload: Any?, now: Long): Boolean {
    if (!BoxAsk.raisesSheet(payload)) return false
    val request = SecretRequest.decode(payload) ?: return false
    // A settled or lapsed request never reopens the sheet.
    if (request.id in answered || request.expired(now)) return false
    // Already showing it? Don't reset a half-entered sheet on a replayed frame.
    if (shown == request) return false
    shown = request
    return true
  }

  /**
   * The answer the user produced on the sheet, as the wire reply, or null when there is nothing to
   * send: the request is no longer the one being shown (a replayed submit must not answer the live
   * one with values typed for the old one), it had already lapsed, or the values are not ready yet,
   * in which case the request stays shown.
   */
  fun provide(id: String, values: Map<String, SecretText>, now: Long): JSONObject? {
    try {
      val active = take(id, now) ?: return null
      // A link request is answered without values.
      return if (active.isLink) {
        SecretReply.values(id, mapOf())
      } else {
        if (!active.ready(values)) {
          // take already cleared the sheet and recorded the id; undo both so the same request can
          // still be submitted.
          shown = active
          answered.remove(id)
          return null
        }
        // Only the request's own fields are sent; extra entries in values are left out.
        SecretReply.values(id, active.fields.associate { it.name to values.getValue(it.name) })
      }
    } finally {
      // The holder takes the texts by reference; wipe them on every path, sent or abandoned.
      SecretText.clearAll(values)
    }
  }

  /** The sheet was abandoned: the cancel reply, or null if it was already settled. */
  fun decline(id: String, now: Long): JSONObject? = if (take(id, now) == null) null else SecretReply.cancelled(id)

  /** Settle [id] exactly once. A lapsed or replayed request frees the sheet without sending. */
  private fun take(id: String, now: Long): SecretRequest? {
    val active = shown ?: return null
    if (active.id != id || id in answered) return null
    // Cleared before the expiry check, so a lapsed request still frees the sheet.
    shown = null
    // A lapsed request only leaves the sheet; nothing is sent for it.
    if (active.expired(now)) return null
    answered.add(id)
    // Evicts in insertion order, keeping the 64 most recent ids; an evicted id can raise a sheet
    // again.
    while (answered.size > 64) answered.remove(answered.first())
    return active
  }
}

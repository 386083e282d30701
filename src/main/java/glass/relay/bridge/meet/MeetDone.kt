package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * A chapter that ended, with its outcome and an optional reason.
 */
data class MeetDone(
  val chapter: MeetChapter,
  val outcome: MeetOutcome,
  val reason: String? = null,
) {
  companion object {
    /** Reads a [MeetDone] from [payload]; null when the payload, chapter or outcome is missing or unknown. */
    fun decode(payload: JSONObject?): MeetDone? {
      if (payload == null) return null
      // The returns inside the arguments leave decode itself. An unknown chapter or outcome drops
      // the whole payload.
      return MeetDone(
        chapter = MeetChapter.of(payload.str("chapter")) ?: return null,
        outcome = MeetOutcome.of(payload.str("outcome")) ?: return null,
        reason = payload.text("reason"),
      )
    }
  }
}

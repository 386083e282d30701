package glass.relay.bridge.voice

import glass.relay.bridge.link.RelayEnvelope
import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONObject

/**
 * Translate mode as the box presents it, and what the phone sets.
 */
data class TranslateState(
  val isOn: Boolean = false,
  /** The wearer's language. */
  val yours: String = "",
  /** The other side's language. */
  val theirs: String = "",
  val isTwoWay: Boolean = false,
  val canTwoWay: Boolean = false,
  /** When the session ends, parsed from the payload's `until`. */
  val untilMs: Long? = null,
  val isDegraded: Boolean = false,
  /** The words that go with [isDegraded]. */
  val why: String = "",
) {
  /**
   * Only yours decides availability; theirs may still be empty.
   */
  val isAvailable: Boolean
    get() = yours.isNotEmpty()

  companion object {
    fun decode(envelope: RelayEnvelope): TranslateState? {
      if (envelope.type != TranslateFrame.STATE) {
        return null
      }
      // A missing payload decodes to all defaults rather than returning null.
      val data = envelope.payloadObject() ?: JSONObject()
      return TranslateState(
        isOn = data.boolOrNull("on") ?: false,
        yours = data.stringOr("yours"),
        theirs = data.stringOr("theirs"),
        isTwoWay = data.boolOrNull("two_way") ?: false,
        canTwoWay = data.boolOrNull("can_two_way") ?: false,
        untilMs = data.stringOr("until").takeIf { it.isNotEmpty() }?.let {
          try {
            Instant.parse(it).toEpochMilli()
          } catch (ignored: DateTimeParseException) {
            null
          }
        },
        isDegraded = data.boolOrNull("degraded") ?: false,
        why = data.stringOr("why"),
      )
    }

    /** `theirs` is only sent with on. */
    fun payload(on: Boolean, theirs: String): JSONObject {
      val data = JSONObject().put("on", on)
      val language = theirs.trim()
      // For example, payload(true, " fr ") gives on true with theirs "fr", while payload(false,
      // "fr") or a blank language sends only on.
      if (on && language.isNotEmpty()) {
        data.put("theirs", language)
      }
      return data
    }
  }
}

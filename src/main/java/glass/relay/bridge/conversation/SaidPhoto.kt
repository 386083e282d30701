package glass.relay.bridge.conversation

import java.net.URLEncoder
import org.json.JSONObject

/**
 * One photo on a said turn: the relay's photo envelope ( `{ id, mime, bytes, capture }`) plus the
 * locator ( [path]) derived here from the id.
 *
 * A fresh capture has an empty id until a server id is assigned ([isProvisional]).
 */
data class SaidPhoto(
  val id: String,
  val mime: String = "image/jpeg",
  val bytes: Long = 0,
  val capture: String = "",
) {
  /** The relative path serving these bytes; the id is URL-encoded with spaces as `%20`. */
  val path: String
    get() = "/v1/photos/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20") + "/bytes"

  /** A fresh capture whose id is not back yet. */
  val isProvisional: Boolean get() = id.isEmpty()

  /** The json this renders from and commits to, one key shape for both. */
  fun toJson(): JSONObject =
    JSONObject()
      .put("id", id)
      .put("mime", mime)
      .put("bytes", bytes)
      .also { if (capture.isNotEmpty()) it.put("capture", capture) }

  companion object {
    /** Decode one photo from a turn record; a photo without an id is dropped. */
    fun decode(value: Any?): SaidPhoto? {
      val obj = value as? JSONObject ?: return null
      val id = obj.opt("id") as? String ?: ""
      // A photo with no id is dropped here, so a decoded photo is never provisional.
      if (id.isEmpty()) return null
      // A present but empty mime falls back to the same default the constructor uses.
      val mime = (obj.opt("mime") as? String ?: "").ifEmpty { "image/jpeg" }
      // When no whole number comes back, the size reads as 0.
      val bytes = wholeNumber(obj.opt("bytes")) ?: 0L
      // A missing capture stays empty, so toJson leaves the key out again on the way back.
      val capture = obj.opt("capture") as? String ?: ""
      return SaidPhoto(id, mime, bytes, capture)
    }
  }
}

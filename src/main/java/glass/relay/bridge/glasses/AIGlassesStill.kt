package glass.relay.bridge.glasses

/**
 * The AI glasses still's acceptance rules, as data the tests hold.
 *
 * Takes whatever the SDK delivered and answers with one whole frame, or a
 * refusal that says what came in.
 */
object AIGlassesStill {
  /** The transfer waits at most this long. */
  const val TIMEOUT_MS = 30_000L

  /** The refusal when the connected glasses have no AI shutter. */
  val noCamera: GlassesRefusal
    get() = GlassesRefusal(
      GlassesRefusal.Kind.Unsupported,
      "These glasses can't take a picture for the AI.",
      "the connected pair offers no AI shutter",
    )

  /** The refusal for a second take while the first is still waiting on the glasses. */
  val alreadyTaking: GlassesRefusal
    get() = GlassesRefusal(
      GlassesRefusal.Kind.DeviceBusy,
      "Already taking a picture.",
      "a look is already waiting on the glasses",
      code = "already_taking",
    )

  /** The refusal when no pair is connected. */
  val notConnected: GlassesRefusal
    get() = GlassesRefusal(
      GlassesRefusal.Kind.NotConnected,
      "The glasses are not connected.",
      "no pair is connected through the SDK",
    )

  /**
   * Classify a take's delivery. [enhanced] is tried before [original]; the
   * first that is a whole JPEG or PNG wins. Otherwise the failure lists why
   * each non-empty slot was rejected.
   */
  fun photo(original: ByteArray?, enhanced: ByteArray?): Result<GlassesPhoto> {
    val rejections = mutableListOf<String>()
    // Enhanced is tried first, so a whole enhanced picture wins even when the original is whole
    // too.
    for ((name, bytes) in listOf("enhanced" to enhanced, "original" to original)) {
      // Null and empty slots add no rejection, so two empty slots give the no_bytes failure.
      if (bytes == null || bytes.isEmpty()) continue
      val mime = imageType(bytes)
      if (mime == null) {
        // The first 8 bytes in hex let the log show what arrived instead.
        rejections += "$name not a JPEG or PNG: ${bytes.size} bytes, starting ${hex(bytes.take(8))}"
        continue
      }
      val whole = whole(bytes, mime)
      if (whole == null) {
        rejections += "$name $mime cut short: ${bytes.size} bytes, ending ${hex(bytes.takeLast(8))}"
        continue
      }
      return Result.success(GlassesPhoto(whole, mime))
    }
    return Result.failure(
      if (rejections.isEmpty()) didNotComeThrough("the glasses sent no picture bytes", code = "no_bytes")
      else didNotComeThrough(rejections.joinToString("; "), code = "not_whole"),
    )
  }

  /** The format from the first bytes; null when nothing is recognizably picture. */
  fun imageType(data: ByteArray): String? = when {
    data.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
    // The full 8-byte PNG signature, while a JPEG is recognized by its first three bytes.
    data.startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
    else -> null
  }

  /**
   * The whole file of the claimed format, or null for one cut short.
   *
   * A JPEG is whole when it ends with EOI, either followed by a 4-byte
   * little-endian trailer holding the image length (the trailer is cut off)
   * or by zero padding (the data is returned as it is). A PNG is whole when
   * its last 12 bytes are an empty IEND chunk.
   */
  fun whole(data: ByteArray, mime: String): ByteArray? {
    return when (mime) {
      "image/jpeg" -> {
        // Kotlin bytes are signed, so masking gives 0..255 for the comparisons below.
        fun b(index: Int): Int = data[index].toInt() and 0xFF
        var end = data.size
        // Data shorter than 8 bytes skips the trailer check and goes straight to the padding
        // check.
        if (end >= 8) {
          val imageEnd = end - 4
          // The last 4 bytes are read as a little-endian length. For example, take 1000 bytes
          // whose trailer holds 996 and whose bytes 994..995 are FF D9: the first 996 bytes are
          // returned.
          val declared = b(end - 4) or (b(end - 3) shl 8) or (b(end - 2) shl 16) or (b(end - 1) shl 24)
          if (declared == imageEnd && b(end - 6) == 0xFF && b(end - 5) == 0xD9) return data.copyOfRange(0, imageEnd)
        }
        // zero padding after EOI is allowed
        while (end > 0 && b(end - 1) == 0x00) end -= 1
        // After the zeros are stripped, at least 4 bytes must remain, ending in EOI (FF D9).
        if (end >= 4 && b(end - 2) == 0xFF && b(end - 1) == 0xD9) return data
        null
      }
      // a PNG ends with IEND: 12 bytes, zero length
      "image/png" -> if (data.takeLast(12).toByteArray().startsWith(0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44)) data else null
      else -> null
    }
  }

  /** Map the SDK's error codes (null when none was given) to refusals the relay can state. */
  fun refusal(code: Int?, detail: String): GlassesRefusal = when (code ?: -1) {
    // A null code becomes -1, which matches no listed code and falls to the generic else refusal.
    1 -> GlassesRefusal(GlassesRefusal.Kind.Unsupported, noCamera.message ?: "", detail)
    2, 3, 2001, 2002 ->
      GlassesRefusal(GlassesRefusal.Kind.NotConnected, "The glasses are not connected.", detail)
    4, 3002 ->
      GlassesRefusal(GlassesRefusal.Kind.DeviceBusy, "The glasses are busy. Try again in a moment.", detail)
    in 2003..2009, 5001, 5002, 5004 -> didNotComeThrough(detail)
    else ->
      GlassesRefusal(GlassesRefusal.Kind.TransferFailed, "The glasses couldn't take the picture.", detail)
  }

  /** The one sentence for a transfer that did not arrive whole. */
  fun didNotComeThrough(detail: String, code: String? = null, status: Int? = null): GlassesRefusal =
    GlassesRefusal(GlassesRefusal.Kind.TransferFailed, "That photo didn't come through. Try again.", detail, code, status)

  /**
   * Compares unsigned byte values against the Int magic. Data shorter than the magic never
   * matches.
   */
  private fun ByteArray.startsWith(vararg magic: Int): Boolean =
    size >= magic.size && magic.indices.all { this[it].toInt() and 0xFF == magic[it] }

  /**
   * Two lowercase hex digits per byte, so FF D8 becomes "ffd8".
   */
  private fun hex(bytes: List<Byte>): String =
    bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

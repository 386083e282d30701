/*
 * Decides whether a file picked for a planner can be shared, and as what: an attachment kind, a
 * MIME type and a purpose string. Shape runs the checks in a fixed order. Empty data or an offer
 * with no media purpose is refused first. After that, image header bytes win, then calendar text
 * at the start of the file, and only then the name's extension. Because the bytes are checked
 * before the name, a renamed file is classed by what it contains.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.attach.AttachmentKind

/** What it takes to share a file with a planner. */
object MeetCalendarUpload {

  const val CALENDAR_MIME = "text/calendar"

  /** Document-picker filters. */
  val PICKER_MIMES: List<String> =
    listOf(
      CALENDAR_MIME,
      "application/pdf", "text/plain", "text/markdown", "text/csv", "application/json", "",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "application/vnd.openxmlformats-officedocument.presentationml.presentation",
      "image/jpeg", "image/png", "image/gif", "image/heic", "image/heif",
      "",
    )

  /**
   * Purpose is MeetCalendar.media's value for the offer, except for an image sent through a
   * non-photo offer, which carries PHOTO's wire instead.
   */
  data class Shape(val kind: AttachmentKind, val mime: String, val media: String)

  /** The file's kind, defensible MIME and purpose, or null for nothing shareable. Image file
   *  magic outranks a forged extension so the preview is real. */
  fun shape(name: String, data: ByteArray, offer: MeetOffer.Kind): Shape? {
    if (data.isEmpty()) return null
    val purpose = MeetCalendar.media(offer) ?: return null
    val picture = imageMime(data)
    return when (offer) {
      // Photo and camera offers accept only bytes with a recognised image header; anything else,
      // even a calendar, gives null.
      MeetOffer.Kind.PHOTO, MeetOffer.Kind.CAMERA ->
        picture?.let { Shape(AttachmentKind.Photo, it, purpose) }
      else -> when {
        // For other offers, real image bytes still become a Photo, and the purpose switches to
        // PHOTO's wire.
        picture != null -> Shape(AttachmentKind.Photo, picture, MeetOffer.Kind.PHOTO.wire)
        // A body that opens as iCalendar is a calendar file whatever its name says.
        isCalendar(data) -> Shape(AttachmentKind.File, CALENDAR_MIME, purpose)
        else -> {
          // An unknown or missing extension refuses the file; for example, "notes.PDF" gives "pdf"
          // and so "application/pdf".
          val mime = mimeForExtension(extension(name)) ?: return null
          // An image extension on bytes that failed the image sniff is refused rather than sent as
          // a plain file.
          if (mime.startsWith("image/")) null else Shape(AttachmentKind.File, mime, purpose)
        }
      }
    }
  }

  /**
   * Matching ignores case; unknown extensions give null.
   */
  fun mimeForExtension(ext: String): String? =
    when (ext.lowercase()) {
      "ics", "ical", "icalendar", "ifb" -> CALENDAR_MIME
      "pdf" -> "application/pdf"
      "txt", "text" -> "text/plain"
      "md", "markdown" -> "text/markdown"
      "csv" -> "text/csv"
      "json" -> "application/json"
      "rtf" -> ""
      "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
      "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
      "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
      "jpg", "jpeg" -> "image/jpeg"
      "png" -> "image/png"
      "webp" -> ""
      "gif" -> "image/gif"
      "heic", "heif" -> "image/heic"
      else -> null
    }

  fun imageMime(data: ByteArray): String? {
    // Only the first 16 bytes are examined; minOf keeps short inputs from throwing.
    val h = data.copyOfRange(0, minOf(16, data.size))
    // Checks the magic at offset at, and is false when the header is too short to hold it.
    fun starts(magic: ByteArray, at: Int = 0): Boolean {
      if (h.size < at + magic.size) return false
      for (i in magic.indices) if (h[at + i] != magic[i]) return false
      return true
    }
    return when {
      starts(byteArrayOf()) -> "image/jpeg"
      starts(byteArrayOf()) -> "image/png"
      starts("GIF8".toByteArray()) -> "image/gif"
      starts("RIFF".toByteArray()) && starts("".toByteArray(), 8) -> ""
      // An "ftyp" box at offset 4 puts a four-byte brand at offsets 8 to 11, so 12 bytes are
      // needed before reading it.
      starts("ftyp".toByteArray(), 4) && h.size >= 12 -> {
        val brand = String(h.copyOfRange(8, 12))
        if (brand in setOf("heic", "heix", "heim", "heis", "hevc", "", "", "", "heif")) "image/heic" else null
      }
      else -> null
    }
  }

  fun isCalendar(data: ByteArray): Boolean {
    // Only up to 64 bytes are decoded, which is enough for the marker.
    var start = String(data.copyOfRange(0, minOf(64, data.size)), Charsets.UTF_8)
    if (start.startsWith("")) start = start.substring(1)
    // Leading whitespace and case are ignored, so "  begin:vcalendar" matches.
    return start.trim().uppercase().startsWith("BEGIN:VCALENDAR")
  }

  /**
   * Returns the text after the last dot of the final path segment, or "" for dotless names, names
   * starting with their only dot, and a trailing dot; for example, "a/b.tar.gz" gives "gz".
   */
  private fun extension(name: String): String {
    val file = name.substringAfterLast('/')
    val dot = file.lastIndexOf('.')
    return if (dot <= 0 || dot == file.length - 1) "" else file.substring(dot + 1)
  }
}

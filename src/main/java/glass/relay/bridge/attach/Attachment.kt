package glass.relay.bridge.attach

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** An attachment's metadata. */
data class Attachment(
    val id: String,
    val kind: AttachmentKind,
    /** The filename. */
    val name: String,
    val mime: String,
    /** The full size in bytes. */
    val bytes: Long,
    val width: Int? = null,
    val height: Int? = null,
) {
    /** The type label shown under a chip: "PDF", "MP4", "ZIP". */
    val extensionLabel: String
        get() {
            val dot = name.lastIndexOf('.')
            // No dot or a trailing dot gives "". Otherwise up to four characters: "a.tar.gz" gives
            // "GZ", "b.jpeg" gives "JPEG", ".bashrc" gives "BASH".
            if (dot < 0 || dot == name.length - 1) return ""
            return name.substring(dot + 1).take(4).uppercase()
        }

    /** True for every kind but text. */
    val isVisible: Boolean get() = kind != AttachmentKind.Text

    /** Whether the mime type is a video one. */
    val isVideo: Boolean get() = AttachmentKinds.isVideo(mime)

    /** Metadata as JSON. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind.wire)
        .put("name", name)
        .put("mime", mime)
        .put("bytes", bytes)
        .also {
            // Dimensions are written only as a pair; a lone width or height is dropped.
            if (width != null && height != null) {
                it.put("width", width).put("height", height)
            }
        }

    /** The full declaration (sha256, chunk size and pin included).
     *  [sidecarOf] is added when given. */
    fun declarePayload(sha256: String, chunkBytes: Int, sidecarOf: String? = null, pinned: Boolean = false): JSONObject =
        JSONObject()
            .put("id", id)
            .put("kind", kind.wire)
            .put("name", name)
            .put("mime", mime)
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("chunkBytes", chunkBytes)
            .put("pinned", pinned)
        .also {
            if (width != null && height != null) {
                it.put("width", width).put("height", height)
            }
            if (sidecarOf != null) it.put("sidecarOf", sidecarOf)
        }

    companion object {
        fun fromJson(o: JSONObject?): Attachment? {
            if (o == null) return null
            // A missing or empty id rejects the whole record, while the other fields fall back to
            // defaults.
            val id = o.optString("id", "").takeIf { it.isNotEmpty() } ?: return null
            val kind = AttachmentKind.wire(o.optString("kind", "file"))
            val name = o.optString("name", "")
            val mime = o.optString("mime", "").ifEmpty { "application/octet-stream" }
            val bytes = o.optLong("bytes", 0L)
            // Read only when the key exists; a non-numeric value reads as 0.
            val width = if (o.has("width")) o.optInt("width") else null
            val height = if (o.has("height")) o.optInt("height") else null
            return Attachment(id, kind, name, mime, bytes, width, height)
        }

        /** The original filename, made safe to save and to show:
         *  reshape-only, never reject. Path separators, colons and line
         *  separators become "-"; surrounding spaces/tabs go; an empty
         *  result is "file". */
        fun safeName(raw: String): String {
            // Separators are replaced before trimming, so a name like "/x" keeps its leading "-".
            // Only spaces and tabs are trimmed.
            val reshaped = raw.map { c ->
                when (c) {
                    '/', '\\', ':', '\n', '\r',
                    '\u0085', '\u2028', '\u2029' -> '-'
                    else -> c
                }
            }.joinToString("").trim { it == ' ' || it == '\t' }
            val nonEmpty = reshaped.ifEmpty { "file" }
            // Capped at 128 UTF-16 units.
            return if (nonEmpty.length <= 128) nonEmpty else nonEmpty.substring(0, 128)
        }

        /** The content id:
         *  "att_" + UTC time slug (yyyyMMdd'T'HHmmss) + "_" + up to 8
         *  characters of [salt] ("0000" when it is empty). */
        fun mintId(atMs: Long, salt: String): String {
            // A fresh formatter per call, since SimpleDateFormat is not thread-safe. For example
            // atMs 0 with an empty salt gives "att_19700101T000000_0000".
            val slug = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(atMs))
            // A salt from salt() is 4 hex characters; take(8) caps longer ones.
            return "att_${slug}_${salt.ifEmpty { "0000" }.take(8)}"
        }

        /** Lowercase hex of the two bytes requested from [random]. */
        fun salt(random: (Int) -> ByteArray): String =
            random(2).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

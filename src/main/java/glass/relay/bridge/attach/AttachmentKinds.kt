package glass.relay.bridge.attach

import java.util.Locale

/** The types a pick may be, by mime type and by file extension. */
object AttachmentKinds {
    private const val CALENDAR = "text/calendar"
    private const val OCTET = "application/octet-stream"

    /** Every type sent, with the extension a file of it is saved under first. */
    private val TYPES: List<Pair<String, List<String>>> = listOf(
        "image/jpeg" to listOf("jpg", "jpeg"),
        "image/png" to listOf("png"),
        "image/gif" to listOf("gif"),
        "image/heic" to listOf("heic", "heif"),
        "video/mp4" to listOf("mp4", "m4v"),
        "video/quicktime" to listOf("mov"),
        "video/webm" to listOf("webm"),
        "application/pdf" to listOf("pdf"),
        "text/plain" to listOf("txt", "text"),
        "text/markdown" to listOf("md", "markdown"),
        "text/csv" to listOf("csv"),
        CALENDAR to listOf("ics"),
        "application/json" to listOf("json"),
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to listOf("docx"),
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to listOf("xlsx"),
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to listOf("pptx"),
    )

    /** The mime types a file picker offers. */
    val all: List<String> = TYPES.map { it.first }

    /**
     * The mime type a pick is sent as: the one it reports when that is sent, else the one its
     * name's extension stands for. Null when neither is sent.
     */
    fun resolve(mime: String?, name: String): String? {
        val reported = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        if (reported != null && reported != OCTET && all.contains(reported)) return reported
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext.isEmpty()) return null
        return TYPES.firstOrNull { ext in it.second }?.first
    }

    /** [AttachmentRefusal.BadKind] for a pick that is not sent, else null. */
    fun refusal(mime: String?, name: String): AttachmentRefusal? =
        if (resolve(mime, name) == null) AttachmentRefusal.BadKind else null

    fun isImage(mime: String): Boolean = mime.lowercase(Locale.ROOT).startsWith("image/")

    fun isVideo(mime: String): Boolean = mime.lowercase(Locale.ROOT).startsWith("video/")

    fun isPdf(mime: String): Boolean = mime.lowercase(Locale.ROOT) == "application/pdf"

    /** The extension a file of [mime] is saved under; `bin` for a type not listed. */
    fun extension(mime: String): String =
        TYPES.firstOrNull { it.first == mime.lowercase(Locale.ROOT) }?.second?.first() ?: "bin"
}

package glass.relay.bridge.people

import org.json.JSONObject
import kotlin.random.Random

/**
 * The platforms with known export formats, sniffed from an export's head (and
 * tail for archives) and its file name.
 *
 * [wire] is stamped as the `kind` of an import declaration.
 */
enum class ExportKind(val wire: String, val title: String) {
    INSTAGRAM("instagram", "Instagram"),
    LINKEDIN("linkedin", "LinkedIn"),
    FACEBOOK("facebook", "Facebook");

    /**
     * The import declaration: whole-file sha256, `pinned: false`, chunk size.
     */
    fun declaration(id: String, fileName: String, bytes: Int, sha256: String, chunkBytes: Int): JSONObject =
        JSONObject()
            .put("id", id)
            .put("kind", wire)
            .put("name", fileName)
            .put("mime", mime(fileName))
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("chunkBytes", chunkBytes)
            .put("pinned", false)

    companion object {
        // 200 MiB, which is 209,715,200 bytes.
        const val MAX_BYTES = 200 * 1024 * 1024
        const val HEAD_BYTES = 4096
        const val TAIL_BYTES = 65536
        private val ZIP = byteArrayOf(0x50, 0x4B, 0x03, 0x04) // PK\x03\x04

        /**
         * Sniff a known export. A zip (by magic or `.zip` name) is matched on the
         * entry names found in its head and tail (Instagram, then LinkedIn, then
         * Facebook). Anything else is matched on markers in its head.
         */
        fun detect(fileName: String, head: ByteArray, tail: ByteArray = byteArrayOf()): ExportKind? {
            val name = fileName.lowercase()
            // Malformed UTF-8 becomes replacement characters, so the ASCII markers are still found
            // in binary data.
            val text = String(head, Charsets.UTF_8)
            // A zip is recognised by its four-byte magic or by a `.zip` name alone. A head shorter
            // than four bytes is judged only by its name.
            val isZip = (head.size >= ZIP.size && head.copyOfRange(0, ZIP.size).contentEquals(ZIP)) || name.endsWith(".zip")
            if (isZip) {
                // Zip entry names sit in local headers near the start and in the central directory
                // at the end, so head and tail are searched together. With the default empty tail,
                // only the head is searched.
                val whole = String(head + tail, Charsets.UTF_8)
                return when {
                    // Order decides ties: an archive holding both Instagram and Facebook names is
                    // reported as Instagram.
                    whole.contains("followers_and_following") || whole.contains("relationships_following") || whole.contains("followers_1.json") -> INSTAGRAM
                    whole.contains("Connections.csv") -> LINKEDIN
                    whole.contains("your_friends") || whole.contains("friends_v2") -> FACEBOOK
                    else -> null
                }
            }
            return when {
                text.contains("relationships_following") || text.contains("string_list_data") -> INSTAGRAM
                text.contains("friends_v2") -> FACEBOOK
                // Leading BOM and whitespace are skipped before the "Notes:" check.
                text.trimStart { it == '\uFEFF' || it.isWhitespace() }.startsWith("Notes:") || text.contains("First Name,Last Name,URL") -> LINKEDIN
                else -> null
            }
        }

        /** MIME from extension; octet-stream default. */
        fun mime(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase()) {
            "zip" -> "application/zip"
            "json" -> "application/json"
            "csv" -> "text/csv"
            else -> "application/octet-stream"
        }

        /** Fresh import-id per export, built by [ContactImport.importId] from [random] bytes. */
        fun importId(random: () -> Int = { Random.nextInt(256) }): String = ContactImport.importId(random)
    }
}

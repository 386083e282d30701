package glass.relay.bridge.conversation

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * One saved version of a widget: its name, the title it went up with, its
 * revision, and the files it contains.
 */
data class WidgetVersion(
    val name: String,
    val title: String,
    val rev: Long,
    val files: List<WidgetFile>,
) {
    /**
     * The version as UTF-8 JSON: name, title, rev and the files, each file's
     * bytes in base64.
     */
    fun encoded(): ByteArray {
        val arr = JSONArray()
        for (f in files) {
            // JSON cannot carry raw bytes, so file contents go through base64 and `decode`
            // reverses it.
            arr.put(JSONObject().put("path", f.path).put("type", f.type)
                .put("data", Base64.getEncoder().encodeToString(f.data)))
        }
        val o = JSONObject()
            .put("name", name).put("title", title).put("rev", rev)
            .put("files", arr)
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Resolve a frame request path to a file: empty and directory requests
     * load the tree's index.html. Returns null when the version lacks the file.
     */
    fun file(requestPath: String): WidgetFile? {
        // Stored paths are matched without leading slashes. "/" and "" become "index.html", and
        // "/docs/" becomes "docs/index.html".
        var path = requestPath.trimStart('/')
        if (path.isEmpty() || path.endsWith("/")) path += "index.html"
        return files.firstOrNull { it.path == path }
    }

    val key: String get() = WidgetPage.key(name, rev)

    companion object {
        /**
         * Reads what `encoded` writes. `name`, `rev` and `files` are required,
         * `rev` must be a whole number of at least one, every file needs a
         * path and base64 data, and one file must be index.html. Any failure
         * yields null rather than a partial version.
         */
        fun decode(bytes: ByteArray): WidgetVersion? {
            val o = try {
                JSONObject(String(bytes, Charsets.UTF_8))
            } catch (e: Throwable) {
                return null
            }
            val name = o.opt("name") as? String ?: return null
            val rev = o.opt("rev") as? Number ?: return null
            val revL = rev.toDouble()
            // The rev must be whole and at least 1, so 0 and 1.5 both yield null.
            if (revL < 1 || revL != glass.relay.bridge.conversation.CardExpr.roundHalfAway(revL)) return null
            val filesA = o.opt("files") as? JSONArray ?: return null
            val files = mutableListOf<WidgetFile>()
            for (i in 0 until filesA.length()) {
                val f = filesA.opt(i) as? JSONObject ?: return null
                val fpath = f.opt("path") as? String ?: return null
                val b64 = f.opt("data") as? String ?: return null
                val bytes2 = try {
                    Base64.getDecoder().decode(b64)
                } catch (e: IllegalArgumentException) {
                    return null
                }
                // A file with no type falls back to application/octet-stream rather than failing
                // the decode.
                files += WidgetFile(fpath, f.opt("type") as? String ?: "application/octet-stream", bytes2)
            }
            // Requiring index.html means `file("")` always resolves on a decoded version.
            if (files.none { it.path == "index.html" }) return null
            // A missing title falls back to the widget's name.
            return WidgetVersion(name, o.opt("title") as? String ?: name,
                revL.toLong(), files)
        }
    }
}

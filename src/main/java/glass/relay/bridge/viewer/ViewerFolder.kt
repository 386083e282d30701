package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkAnchor

import java.net.URI
import java.text.Normalizer

/**
 * Pure decisions behind the output folder and the viewer. [Viewer] answers how
 * one file draws; these answer the folder questions:
 *
 *  - which files the folder shows (dot-named components never appear)
 *  - which kind a file is for the folder's glyph
 *  - where a file's page draws, derived from the preview base by URL string math.
 */
object ViewerFolder {

    /**
     * The part of the folder the operator is meant to see, in the given order.
     * A path with no components, or with any component that starts with a dot,
     * is left out.
     */
    fun shown(files: List<OutputFile>): List<OutputFile> =
        files.filter { components(it.path).let { parts -> parts.isNotEmpty() && parts.none { c -> c.startsWith(".") } } }

    /**
     * Makes one level of the folder: the sub-folders directly under [folder]
     * first, then the files that rest directly in [folder], each in [order].
     * [folder] is a relative path ("" = the root).
     */
    fun rows(files: List<OutputFile>, folder: String = ""): List<FolderRow> {
        val here = components(folder)
        val subs = mutableMapOf<String, Int>()  // sub-folder path → files under it, anywhere deeper
        val ats = mutableListOf<OutputFile>()
        for (file in shown(files)) {
            val parts = components(file.path)
            if (parts.size <= here.size || parts.take(here.size) != here) continue
            if (parts.size == here.size + 1) ats += file
            else {
                val name = (here + parts[here.size]).joinToString("/")
                subs[name] = (subs[name] ?: 0) + 1
            }
        }
        val folders = subs.keys.sortedWith { a, b -> order(name(a), name(b)) }
            .map { FolderRow(FolderRow.What.Folder(it), name(it), FolderRow.Line.Files(subs[it] ?: 0), ViewerGlyph.Folder) }
        val leaves = ats.sortedWith { a, b -> order(name(a.path), name(b.path)) }
            .map { FolderRow(FolderRow.What.File(it), name(it.path), line(it), kind(it).glyph) }
        return folders + leaves
    }

    /** The line under a leaf row's name: what it is and how big it is. */
    fun line(file: OutputFile): FolderRow.Line.Kind {
        val size = file.size?.takeIf { it >= 0L }
        return FolderRow.Line.Kind(kind(file), size)
    }

    /** The leaf name — what the row shows on its own line. */
    fun name(path: String): String = components(path).lastOrNull() ?: ""

    /** The folder [path] rests in, relative, empty for one at the root. */
    fun parent(path: String): String = components(path).dropLast(1).joinToString("/")

    /** The path's chunks: no empties, no `.`. */
    internal fun components(path: String): List<String> =
        path.split(*charArrayOf()).filter { it.isNotEmpty() && it != "." }

    /**
     * The folder's listing order: a number's VALUE, not its spelling, orders the
     * digits — `part2` before `part10` — and letters compare without case; case
     * only breaks a final tie.
     */
    internal fun order(a: String, b: String): Int {
        val left = Normalizer.normalize(a, Normalizer.Form.NFKC)
        val right = Normalizer.normalize(b, Normalizer.Form.NFKC)
        var i = 0
        var j = 0
        while (i < left.length && j < right.length) {
            val ca = left[i]
            val cb = right[j]
            if (ca.isDigit() && cb.isDigit()) {
                val ea = run { var k = i; while (k < left.length && left[k].isDigit()) k++; k }
                val eb = run { var k = j; while (k < right.length && right[k].isDigit()) k++; k }
                val da = left.substring(i, ea).trimStart('0')
                val db = right.substring(j, eb).trimStart('0')
                if (da.length != db.length) return da.length.compareTo(db.length)
                if (da != db) return da.compareTo(db)
                i = ea; j = eb
            } else {
                val d = ca.lowercaseChar().compareTo(cb.lowercaseChar())
                if (d != 0) return d
                i += 1; j += 1
            }
        }
        val rest = (left.length - i).compareTo(right.length - j)
        return if (rest != 0) rest else a.compareTo(b)
    }

    /**
     * What the folder calls this file: the mapped extension first, then the
     * mime's exact type, then its family; anything else is a plain file.
     */
    fun kind(file: OutputFile): ViewerKind {
        val ext = Viewer.extension(file.path)
        if (ext.isNotEmpty()) BY_EXTENSION[".$ext"]?.let { return it }
        val mime = (file.mime ?: "").split(*charArrayOf()).first().trim().lowercase()
        BY_MIME[mime]?.let { return it }
        return when {
            mime.startsWith("image/") -> ViewerKind.Picture
            mime.startsWith("video/") -> ViewerKind.Video
            mime.startsWith("audio/") -> ViewerKind.Audio
            else -> ViewerKind.File
        }
    }

    /** The by-extension map, built once. */
    val BY_EXTENSION: Map<String, ViewerKind> = buildMap {
        fun add(kind: ViewerKind, vararg exts: String) { exts.forEach { put(it, kind) } }
        add(ViewerKind.Site, ".html", "")
        add(ViewerKind.Document, ".pdf", ".doc", "", "", "", ".pages", "", ".markdown", ".txt")
        add(ViewerKind.Slides, "", "", "", "")
        add(ViewerKind.Sheet, "", "", "", "", "", "")
        add(ViewerKind.Picture, ".png", ".jpg", ".jpeg", ".gif", "", ".heic", ".heif", ".svg", ".bmp", "", ".tiff", ".avif")
        add(ViewerKind.Video, "", "", "", "", "", "")
        add(ViewerKind.Audio, "", "", "", "", "", "", "", "", "", "", "")
        add(ViewerKind.Code, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    }

    val BY_MIME: Map<String, ViewerKind> = mapOf(
        "text/html" to ViewerKind.Site,
        "application/pdf" to ViewerKind.Document,
        "text/csv" to ViewerKind.Sheet,
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to ViewerKind.Document,
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to ViewerKind.Sheet,
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to ViewerKind.Slides,
    )

    /** What draws [file] full-screen, chosen by its [kind]. */
    fun player(file: OutputFile): ViewerPlayer = when (kind(file)) {
        ViewerKind.Site -> ViewerPlayer.Web(false)
        ViewerKind.Document ->
            // A PDF draws in the PDF reader; everything else in the family goes
            // to Quick Look.
            if (Viewer.isPDF(file.path, file.mime)) ViewerPlayer.Pdf else ViewerPlayer.QuickLook
        ViewerKind.Picture -> ViewerPlayer.Picture
        ViewerKind.Video -> ViewerPlayer.Video
        ViewerKind.Audio -> ViewerPlayer.Audio
        ViewerKind.Sheet -> ViewerPlayer.Sheet
        else -> ViewerPlayer.QuickLook
    }

    /**
     * The viewer's full-screen page for a file, derived from the preview base:
     * the preview's scheme and authority, the file's path components as the
     * path, and the preview's query kept. Null when the preview base does not
     * parse or lacks a scheme or authority.
     */
    fun page(preview: String, path: String): String? {
        val base = try { URI(preview) } catch (_: Exception) { return null }
        if (base.scheme == null || base.rawAuthority == null) return null
        return try {
            val joined = URI(base.scheme, base.rawAuthority,
                "/" + components(path).joinToString("/"), null, null).toASCIIString()
            if (base.rawQuery != null) "$joined?${base.rawQuery}" else joined
        } catch (_: Exception) { null }
    }

    /**
     * The position [anchor] with the file inside the page set to [inFile]; a
     * line position, or a missing [inFile], leaves it unchanged.
     */
    fun anchor(anchor: WorkAnchor, inFile: String?): WorkAnchor = when {
        inFile.isNullOrEmpty() -> anchor
        anchor.kind == "line" -> anchor
        else -> anchor.copy(file = inFile)
    }

    /**
     * The position to remember once the page is on screen: with a [file], a
     * missing [anchor] becomes a "screen" position carrying it.
     */
    fun viewing(anchor: WorkAnchor?, file: String?): WorkAnchor? =
        if (file.isNullOrEmpty()) anchor else anchor(anchor ?: WorkAnchor("screen"), file)
}

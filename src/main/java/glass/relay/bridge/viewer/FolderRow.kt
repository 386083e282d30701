package glass.relay.bridge.viewer

/**
 * One row of the folder browser: what it stands for, its label, its right-hand
 * column and its glyph.  The `line` is that column: a folder's summary
 * (`12 files`) or a file's kind, with its size when known.
 */
data class FolderRow(
    val what: What,
    val name: String,
    val line: Line,
    val glyph: ViewerGlyph,
) {

    /** What the row stands for: a place in the folder, or one of its files. */
    sealed class What {
        /**
         * The path has no trailing slash; id adds one.
         */
        data class Folder(val path: String) : What()
        data class File(val file: OutputFile) : What()
    }

    /** The right-hand column of the row: a folder's file count, or the file's kind
     *  and, when known, its size. */
    sealed class Line {
        data class Files(val count: Int) : Line()
        /**
         * size is null when the size is not known, and the column then shows the kind alone.
         */
        data class Kind(val kind: ViewerKind, val size: Long?) : Line()
    }

    /** What the row is, structurally: a folder's id ends in `/`, so it never
     *  collides with a file's. */
    val id: String
        get() = when (val w = what) {
            is What.Folder -> "${w.path}/"
            is What.File -> w.file.path
        }
}

package glass.relay.bridge.viewer

/** Where the folder browser is standing: which folder, or which file it has opened. */
data class FolderPlace(val at: String = "", val file: OutputFile? = null) {

    /**
     * Opening a folder drops any open file; opening a file keeps the current folder.
     */
    fun open(row: FolderRow): FolderPlace = when (val what = row.what) {
        is FolderRow.What.Folder -> FolderPlace(at = what.path)
        is FolderRow.What.File -> copy(file = what.file)
    }

    /** One step back toward all files; a file first falls back to its own folder. */
    fun up(): FolderPlace =
        if (file != null) copy(file = null) else FolderPlace(at = ViewerFolder.parent(at))

    /** Whether there is anywhere to go back to. */
    val canGoUp: Boolean get() = file != null || at.isNotEmpty()

    /** What the back control steps back to: the file's folder or the parent folder, or — at the top — everything. */
    val back: Back
        get() {
            // With a file open, back leads to that file's own folder, just as up() does.
            val base = if (file != null) at else ViewerFolder.parent(at)
            // An empty base means the top, so back leads to everything.
            return if (base.isEmpty()) Back.AllFiles else Back.Folder(ViewerFolder.name(base))
        }

    /** The name of the opened file or folder; empty at the top. */
    val name: String
        get() = when {
            file != null -> ViewerFolder.name(file.path)
            at.isEmpty() -> ""
            else -> ViewerFolder.name(at)
        }

    /** Where the back control leads, named. */
    sealed class Back {
        data object AllFiles : Back()
        data class Folder(val name: String) : Back()
    }
}

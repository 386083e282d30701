package glass.relay.app.ui

import glass.relay.app.RelayApplication
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The album's files in filename order.
 *
 * @param app The application, supplying the album directory
 *
 * @return The files, empty while there is no album
 */
internal suspend fun albumFiles(app: RelayApplication?): List<File> {
    val album = app?.imports?.album ?: return emptyList()
    // listFiles gives null when the album is not a readable directory, so that also counts as no
    // album.
    val files = album.listFiles() ?: return emptyList()

    // Subdirectories are dropped, and sorting by name keeps the order steady.
    return files.filter { it.isFile }.sortedBy { it.name }
}

/** The visible files in the photo folder, or none when there is no folder. */
internal suspend fun albumFiles(folder: File?): List<File> = withContext(Dispatchers.IO) {
    // A missing or unreadable folder gives an empty list; subfolders and dot-files are excluded.
    folder?.listFiles()?.filter { it.isFile && !it.name.startsWith(".") } ?: emptyList()
}

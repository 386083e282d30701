package glass.relay.app.ui

import glass.relay.app.RelayApplication
import java.io.File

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

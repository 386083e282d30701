package glass.relay.app.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The visible files in the photo folder, or none when there is no folder. */
internal suspend fun albumFiles(folder: File?): List<File> = withContext(Dispatchers.IO) {
    // A missing or unreadable folder gives an empty list; subfolders and dot-files are excluded.
    folder?.listFiles()?.filter { it.isFile && !it.name.startsWith(".") } ?: emptyList()
}

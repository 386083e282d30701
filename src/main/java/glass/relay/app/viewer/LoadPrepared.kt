/*
 * Prepares viewer content for one version: a chosen folder file is downloaded and handed to
 * csvOrFile, otherwise the reader's table is tried, falling back to the downloaded entry file when
 * it is missing.
 */
package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputFault
import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.work.WorkOutput
import java.io.File

internal suspend fun loadPrepared(
    folderFile: OutputFile?,
    reader: OutputReader,
    made: WorkOutput,
    version: Int,
    cache: File,
): ViewerPrepared {
    val file = when {
        folderFile != null -> reader.download(made.id, version, folderFile.path, folderFile.path, cache)
        else ->
            try {
                return ViewerPrepared.Table(reader.table(made.id, version))
            } catch (_: OutputFault.Missing) {
                // Only OutputFault.Missing is caught; other failures reach the caller.
                val fallback = reader.download(made.id, version, null, made.open?.entry, cache)
                return csvOrFile(fallback, made.open?.entry, made.mime)
            }
    }

    // Only the folder-file branch reaches here, because the else branch always returns.
    return csvOrFile(file, folderFile.path, folderFile.mime)
}

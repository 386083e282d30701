/*
 * Downloads one version's file into the cache: the chosen folder file, or the output's entry file
 * when none is chosen.
 */
package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.work.WorkOutput
import java.io.File

internal suspend fun downloadOutput(
    reader: OutputReader,
    made: WorkOutput,
    version: Int,
    folderFile: OutputFile?,
    cache: File,
): File {
    val path = folderFile?.path ?: made.open?.entry
    return reader.download(made.id, version, folderFile?.path, path, cache)
}

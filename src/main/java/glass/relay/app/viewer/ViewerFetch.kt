package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.work.WorkOutput

import java.io.File

/**
 * Fetch one file of an output version into [cache].
 *
 * The folder file's path is used as the entry when given, otherwise the output's open entry.
 * Any failure is swallowed and comes back as `null`.
 */
internal fun fetchFile(
    reader: OutputReader,
    output: WorkOutput,
    version: Int,
    folderFile: OutputFile?,
    cache: File,
): File? =
    runCatching {
        // The third argument stays null without a folder file; the fourth falls back to the open
        // entry, which may also be null.
        reader.download(
            output.id,
            version,
            folderFile?.path,
            folderFile?.path ?: output.open?.entry,
            cache,
        )
    }.getOrNull()

package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.work.WorkOutput

/** The download URL of the version's file, or of the output itself when no folder file is chosen. */
internal suspend fun fileUrl(
    reader: OutputReader,
    made: WorkOutput,
    version: Int,
    folderFile: OutputFile?,
): String = reader.fileURL(made.id, version, folderFile?.path)

package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.work.WorkOutput

/** The version's named-file manifest. */
internal suspend fun listFiles(
    reader: OutputReader,
    made: WorkOutput,
    version: Int,
): List<OutputFile> = reader.files(made.id, version)

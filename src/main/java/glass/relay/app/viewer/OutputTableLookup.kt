package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.OutputTable
import glass.relay.bridge.work.WorkOutput

/** Fetch b's table, or null when the read fails. */
internal fun tableOrNull(reader: OutputReader, output: WorkOutput, b: Int): OutputTable? =
    runCatching { reader.table(output.id, b) }.getOrNull()

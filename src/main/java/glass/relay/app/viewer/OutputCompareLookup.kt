package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputCompare
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.work.WorkOutput

/** Fetch the comparison, or null when the read fails. */
internal fun compareOrNull(
    reader: OutputReader,
    output: WorkOutput,
    a: Int,
    b: Int,
): OutputCompare? =
    runCatching { reader.compare(output.id, a, b) }.getOrNull()

package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.OutputTranscriptLine

/**
 * Reads the output's transcript, or null when reading fails.
 */
internal fun transcriptOrNull(reader: OutputReader, output: String, version: Int): List<OutputTranscriptLine>? =
    runCatching { reader.transcript(output, version) }.getOrNull()

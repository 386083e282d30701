package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.Viewer
import glass.relay.bridge.work.WorkOutput
import java.io.File

/** The deck's PDF when the viewer finds one among the version's files, else the output's entry file. */
internal suspend fun deckPdfFile(
    made: WorkOutput,
    reader: OutputReader,
    version: Int,
    cache: File,
): File {
    // A failed listing is treated as an empty list rather than aborting.
    val files = runCatching { reader.files(made.id, version) }.getOrDefault(emptyList())
    // An empty deck entry is passed as a null path.
    return Viewer.deckPDF(made.open?.entry, made.mime, files)?.let { entry ->
        reader.download(made.id, version, entry.ifEmpty { null }, entry, cache)
    } ?: reader.download(made.id, version, null, made.open?.entry, cache)
}

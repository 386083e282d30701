package glass.relay.app.ui

import glass.relay.bridge.people.ExportKind

/**
 * The outcome of reading an export.
 */
internal sealed class ExportReading {

    /** An export that was read: its file name, its bytes and, if known, its kind. */
    class Read(
        val name: String,
        val data: ByteArray,
        val kind: ExportKind?,
    ) : ExportReading()

    /** An export that was refused, with a sentence for the reader. */
    class Refused(val sentence: String) : ExportReading()
}

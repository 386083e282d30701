package glass.relay.app.viewer

import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputTable
import java.io.File

/**
 * Result of preparing something for the viewer.
 */
sealed class ViewerPrepared {

    /**
     * Singleton with no payload, so callers match it with is or == rather than reading fields.
     */
    data object Waiting : ViewerPrepared()

    /** A page to open by its URL. */
    data class Page(val url: String) : ViewerPrepared()

    /** A stream to open by its URL. */
    data class Stream(val url: String) : ViewerPrepared()

    /** A file available locally. */
    data class Local(val file: File) : ViewerPrepared()

    /** Several output files. */
    data class Folder(val files: List<OutputFile>) : ViewerPrepared()

    /**
     * Carries one output table, unlike Folder's file list.
     */
    data class Table(val table: OutputTable) : ViewerPrepared()

    /** Preparation failed; [why] gives the reason. */
    data class Failed(val why: ViewerWhy) : ViewerPrepared()

    /**
     * Singleton with no URL, file or table attached.
     */
    data object Ready : ViewerPrepared()
}

package glass.relay.bridge.glasses

import java.io.File

/**
 * The glasses-side mechanism the import runs over, behind a seam so the mechanics stay replaceable
 * while [GlassesImport]'s loop does not.
 */
interface GlassesMediaSource {
    /** Paired and connected? */
    fun available(): Boolean

    /** True for devices that keep answering busy once they have; plain retries are skipped there. */
    val asksBusyAgain: Boolean get() = false

    /** What the glasses say they are doing right this instant, null when they are free. */
    fun busyWith(): GlassesWork? = null

    /** Copies the glasses' media into [dir]. Calls [events] for progress and landings; THROWS on a
     *  transport failure. */
    fun pull(dir: File, events: (PullEvent) -> Unit)

    /** Stops the transfer in progress. */
    fun cancel()
}

package glass.relay.app.glasses

import glass.relay.bridge.glasses.GlassesMediaSource
import glass.relay.bridge.glasses.PullEvent

import java.io.File

/** The importer without a glasses SDK: there is nothing to pull from, so a pull fails. */
object NoGlassesImporter : GlassesMediaSource {
    /**
     * Always false, so callers can skip pull.
     */
    override fun available() = false
    /**
     * Nothing because error always throws IllegalStateException.
     */
    override fun pull(dir: File, events: (PullEvent) -> Unit): Nothing {
        error("no glasses SDK")
    }

    override fun cancel() {}
}

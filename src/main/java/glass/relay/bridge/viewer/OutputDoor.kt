package glass.relay.bridge.viewer

import java.io.File

/**
 * Access to an output's bytes for the viewer.
 */
interface OutputDoor {

    /** The address the viewer draws for [path]. */
    fun url(path: String): String?

    /** Fetches [path] whole. */
    @Throws(OutputFault.Unreachable::class)
    fun get(path: String, timeoutMs: Long): DoorAnswer

    /** Streams [path] into the file [into]. */
    fun stream(path: String, into: File, timeoutMs: Long): DoorAnswer
}

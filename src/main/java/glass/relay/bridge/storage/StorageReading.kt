package glass.relay.bridge.storage

import glass.relay.bridge.DiskProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** A point-in-time [StoragePolicy.Assessment], or the fact that there is none to give. */
sealed interface StorageReading {

    data class Read(val assessment: StoragePolicy.Assessment) : StorageReading

    data object Reading : StorageReading

    /** No assessment could be taken: there is no probe, the read failed, or it timed out. */
    data object Unknown : StorageReading

    /** Read a snapshot, bounded so a slow read renders [Unknown] rather than waiting forever. */
    companion object {
        /** Per-read deadline, in milliseconds. */
        const val TIMEOUT_MS = 10_000L

        suspend fun read(probe: DiskProbe?, timeoutMs: Long = TIMEOUT_MS): StorageReading {
            if (probe == null) return Unknown
            val assessment =
                try {
                    withTimeoutOrNull(timeoutMs) {
                        // Both probe calls run inside the one deadline, so a slow inventory uses
                        // up the same budget as disk info.
                        StoragePolicy.assess(probe.diskInfo(), probe.inventory())
                    }
                } catch (e: CancellationException) {
                    // Rethrow so the caller's cancellation still propagates; the catch below would
                    // otherwise swallow it and report Unknown.
                    throw e
                } catch (e: Exception) {
                    // A failed read, like a timeout, leaves no assessment and so renders Unknown.
                    null
                }
            return if (assessment != null) Read(assessment) else Unknown
        }
    }
}

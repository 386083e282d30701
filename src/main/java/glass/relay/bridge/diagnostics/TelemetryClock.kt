/*
 * Bundles wall time, monotonic milliseconds, a suspending sleep and a random double as injectable
 * functions, and system wires each one to the JVM, clamping negative sleeps to zero.
 */
package glass.relay.bridge.diagnostics

import kotlinx.coroutines.delay

class TelemetryClock(
    val wallMs: () -> Long,
    val monoMs: () -> Long,
    val sleep: suspend (Long) -> Unit,
    val random: () -> Double,
) {
    companion object {
        val system: TelemetryClock =
            TelemetryClock(
                wallMs = System::currentTimeMillis,
                monoMs = { System.nanoTime() / 1_000_000L },
                sleep = { ms -> delay(ms.coerceAtLeast(0)) },
                random = { Math.random() },
            )
    }
}

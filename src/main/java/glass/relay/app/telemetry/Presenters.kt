package glass.relay.app.telemetry

import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Tracks anything that opens over our window as a screen of its own.
 *
 * One slot: opening a second presenter ends the first as if it had closed.
 * The ten-minute limit keeps a presenter that never reported closing from
 * counting as in flight forever.
 */
object Presenters {
    /**
     * 600_000 ms.
     */
    private const val TEN_MINUTES = 10 * 60_000L

    /**
     * Screen name and the uptimeMillis at opening. Uptime does not advance in deep sleep, so time
     * asleep does not count toward the limit.
     */
    private var up: Pair<String, Long>? = null

    /** Whether a presenter opened less than ten minutes ago is still up. */
    val inFlight: Boolean
        get() = up?.let { (SystemClock.uptimeMillis() - it.second) < TEN_MINUTES } ?: false

    /** Opens a presenter, closing the one before it. */
    fun opened(screen: String) {
        // The previous presenter leaves before the new one appears, so Screens never sees two up
        // at once.
        up?.let { Screens.left(it.first) }
        up = screen to SystemClock.uptimeMillis()
        Screens.appeared(screen)
    }

    /** The presenter is gone. No-op when nothing is in flight. */
    fun closed() {
        val (screen, _) = up ?: return
        // Cleared before reporting, so a repeated call leaves nothing twice.
        up = null
        Screens.left(screen)
    }

    /** Back in front while a presenter was up. */
    fun backInFront() = closed()

    /** Opens [intent] as presenter [screen]. */
    fun share(screen: String, context: Context, intent: Intent) {
        opened(screen)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // The activity never came up, so the presenter is not in flight.
            closed()
            // Rethrown so the caller still sees the failed start.
            throw e
        }
    }
}

package glass.relay.app

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.meet.SetupBeatClock

/**
 * The [androidx.compose.runtime.DisposableEffect] result for the setup-beat clock.
 *
 * When the effect leaves the composition, this tells the clock the beat was left and records
 * the resulting action, if any, to [AppJournal].
 */
internal class SetupBeatClockEffect(
    private val beatClock: SetupBeatClock,
) : DisposableEffectResult {
    override fun dispose() {
        // The leave time is in wall-clock milliseconds; a null result means nothing is recorded to
        // the journal.
        beatClock.leave(System.currentTimeMillis())?.let { AppJournal.shared.record(it) }
    }
}

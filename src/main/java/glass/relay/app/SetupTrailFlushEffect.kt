package glass.relay.app

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.telemetry.ViewTrailRecorder

/**
 * The [androidx.compose.runtime.DisposableEffect] result for the setup-beat
 * view-trail recorder's lifecycle.
 *
 * When the effect leaves the composition, this flushes the [ViewTrailRecorder].
 */
internal class SetupTrailFlushEffect(
    private val setupTrail: ViewTrailRecorder<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Compose also calls this when the effect's keys change, so the recorder is flushed then
        // as well.
        setupTrail.flush()
    }
}

package glass.relay.app.viewer

import androidx.compose.runtime.DisposableEffectResult

/** The viewer's own freeze frame goes away with the viewer. */
internal class SnapshotClearer(private val stage: ViewerStage) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, so no snapshot outlives the viewer.
        stage.snapshot = null
    }
}

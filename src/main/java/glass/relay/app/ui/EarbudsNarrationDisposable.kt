package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.sound.NarrationPlayer
import glass.relay.bridge.onboarding.Narration

/** Silences the Earbuds line when the stage leaves the composition. */
class EarbudsNarrationDisposable : DisposableEffectResult {
    /**
     * Runs as the stage leaves composition, so the Earbuds line stops even if the wearer moves on
     * mid-line.
     */
    override fun dispose() {
        NarrationPlayer.left(Narration.Earbuds)
    }
}

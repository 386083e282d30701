package glass.relay.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import glass.relay.app.voice.GlassesFinder

/**
 * The [DisposableEffect] result for connect-glasses lifecycle.
 *
 * When the beat screen leaves the composition, this removes the lifecycle observer and stops
 * the glasses finder.
 */
internal class ConnectGlassesBeatEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val finder: GlassesFinder,
) : DisposableEffectResult {
    /**
     * The observer is removed before the finder stops, so lifecycle events from an owner that
     * outlives this screen no longer reach it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        finder.stop()
    }
}

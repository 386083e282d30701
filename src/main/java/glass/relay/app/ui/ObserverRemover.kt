package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** [DisposableEffect] result that detaches the lifecycle watcher when the
 * sheet leaves composition. */
class ObserverRemover(
    private val lifecycle: Lifecycle,
    private val watch: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this the lifecycle would keep calling the watcher after the sheet is gone.
     */
    override fun dispose() = lifecycle.removeObserver(watch)
}

package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Pulls the observer back off the lifecycle so re-keying or leaving never stacks a listener. */
private class ObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the same observer instance that was added, so re-keying or leaving never leaves a
     * listener behind.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}

package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the resume observer from the owner's lifecycle when the effect is disposed.
 */
class ResumeTickDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the lifecycle would keep the observer and keep sending it events after
        // disposal.
        owner.lifecycle.removeObserver(observer)
    }
}

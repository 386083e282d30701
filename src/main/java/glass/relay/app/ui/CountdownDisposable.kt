package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.Job

/** Teardown of the timed capture: removes the lifecycle watch, cancels any running
 *  countdown and closes the camera. */
class CountdownDisposable(
    private val owner: LifecycleOwner,
    private val watch: LifecycleEventObserver,
    private val camera: ScanCamera,
    private val countdown: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The watch goes first so no lifecycle event can restart the camera after close.
        owner.lifecycle.removeObserver(watch)
        // Null when no countdown runs; cancelled before close so it cannot shoot on a closed
        // camera.
        countdown.value?.cancel()
        camera.close()
    }
}

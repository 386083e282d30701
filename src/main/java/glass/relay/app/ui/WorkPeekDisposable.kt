package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.bridge.work.WorkPeek

/**
 * Sends the peek's close for [jobID] when the surface is disposed. The send goes through [WorkActions.act]
 * and its result is ignored.
 */
internal class WorkPeekDisposable(
    private val actions: WorkActions,
    private val jobID: String,
) : DisposableEffectResult {
    override fun dispose() {
        // The close is stamped with wall-clock time at disposal, not at composition.
        actions.act(WorkPeek.closed(jobID, System.currentTimeMillis()), null, WorkPeekNoOp)
    }
}

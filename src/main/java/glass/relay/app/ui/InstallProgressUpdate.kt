package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.bridge.glasses.SdkUpdate
import glass.relay.bridge.glasses.UpdateState

/**
 * One progress report from the transfer: while an update is running, its percentage is
 * replaced by the value [SdkUpdate.percent] derives from the current and the reported one.
 */
class InstallProgressUpdate(private val reported: Int, private val update: MutableState<UpdateState>) {
    operator fun invoke() {
        val state = update.value
        // Reports arriving after the update has left Running are dropped, so a finished or failed
        // state is never overwritten.
        if (state !is UpdateState.Running) return
        update.value = state.copy(percent = SdkUpdate.percent(state.percent, reported))
    }
}

package glass.relay.app.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.viewer.Viewer
import glass.relay.bridge.viewer.ViewerNotes
import kotlinx.coroutines.Job

/** On leaving the screen: cancels the held viewing and the dictation, and sends a viewing
 *  note with viewing off. */
internal class HeldViewingDisposable(
    private val dictation: HeldDictation,
    private val hub: ConversationHub,
    private val heldViewing: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null when no viewing is held; nothing to cancel then.
        heldViewing.value?.cancel()
        dictation.cancel()
        // Sent on every dispose, even when nothing was held. It is stamped with the wall-clock
        // time of leaving.
        hub.workAct(ViewerNotes.viewing(Viewer.viewing(false, null, null, false, at = System.currentTimeMillis())), null)
    }
}

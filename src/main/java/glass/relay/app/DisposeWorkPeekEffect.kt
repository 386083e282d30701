package glass.relay.app

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.work.WorkPeek

/** On dispose, sends a closed work peek for the given id. */
class DisposeWorkPeekEffect(
  private val hub: ConversationHub,
  private val peekId: String,
) : DisposableEffectResult {
  override fun dispose() {
    // Stamped with wall-clock time at dispose; a null label and no onDone are passed.
    hub.workAct(WorkPeek.closed(peekId, System.currentTimeMillis()), null)
  }
}

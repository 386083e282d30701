package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkLinkFailure
import glass.relay.bridge.work.WorkResult

/** Sends a work act through the hub and reports its result to onDone. */
class WorkActRef(private val hub: ConversationHub) {
  /**
   * failureLabel may be null; onDone gets both the result and a WorkLinkFailure.
   */
  operator fun invoke(
    act: WorkAct,
    failureLabel: String?,
    onDone: (WorkResult, WorkLinkFailure) -> Unit,
  ) = hub.workAct(act, failureLabel, onDone)
}

package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Sends text on a job from the work actions. */
class SendWorkToJobRef(private val hub: ConversationHub) {
  /**
   * Event fills the file argument of hub.sendToJob, as in SendToJobRef.
   */
  operator fun invoke(event: String, text: String) = hub.sendToJob(event, text)
}

package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Sends text on a job. */
class SendToJobRef(private val hub: ConversationHub) {
  /**
   * Both the job file and the text are forwarded without validation.
   */
  operator fun invoke(file: String, text: String) = hub.sendToJob(file, text)
}

package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Turns a job's supervision on or off. */
class SuperviseJobRef(private val hub: ConversationHub) {
  /**
   * The same call turns supervision on or off, depending on enabled.
   */
  operator fun invoke(file: String, enabled: Boolean) = hub.superviseJob(file, enabled)
}

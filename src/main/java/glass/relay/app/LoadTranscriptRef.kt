package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Opens one past conversation's transcript. */
class LoadTranscriptRef(private val hub: ConversationHub) {
  /**
   * The transcript id is forwarded unchanged; an empty id is not rejected.
   */
  operator fun invoke(id: String) = hub.loadTranscript(id)
}

package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Hands a written screen note to the hub. */
class PutScreenNoteRef(private val hub: ConversationHub) {
  /**
   * The written note text goes to the hub without any checks.
   */
  operator fun invoke(write: String) = hub.putScreenNote(write)
}

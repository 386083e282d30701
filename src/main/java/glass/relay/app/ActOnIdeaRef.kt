package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Acts on one idea through the hub. */
class ActOnIdeaRef(private val hub: ConversationHub) {
  /**
   * text may be null; ideaId and promote go to the hub unchanged.
   */
  operator fun invoke(
    ideaId: String,
    promote: Boolean,
    text: String?,
  ) = hub.actOnIdea(ideaId, promote, text)
}

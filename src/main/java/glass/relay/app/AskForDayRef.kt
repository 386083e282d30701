package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/**
 * Bare `(String) -> Unit` delegate that bridges to [ConversationHub.askForDay].
 */
internal class AskForDayRef(private val hub: ConversationHub) : (String) -> Unit {
    /**
     * The question text reaches the hub exactly as given, empty text included.
     */
    override fun invoke(q: String) { hub.askForDay(q) }
}
